/*
 * Exercises X509Toolkit and Asn12Xml on one certificate issued by the test CA. It reads
 * certificates and CRLs from DER, PEM, base64 text, files and streams, and checks the SHA-1
 * fingerprint and the text summary. It also reads CRL and OCSP addresses from extensions,
 * downloads over HTTP from a loopback server, and checks that an ASN.1 dump as XML has the
 * expected structure through XPath.
 */
package com.brabebex.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.TestCa;
import com.brabebex.xml.XmlToolkit;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class X509ToolkitTest {

    /**
     * The addresses are only read from the extensions in these tests, never fetched.
     */
    static final X509Certificate CERT = TestCa.issue("CN=Reader EGN:8001010000",
            TestCa.crlAndOcsp("http://127.0.0.1:1/a.crl", "http://127.0.0.1:1/ocsp"));

    @Test
    void readsCertificatesInEveryForm(@TempDir Path dir) throws Exception {
        byte[] der = CERT.getEncoded();
        // The MIME encoder breaks lines every 76 characters, so the base64 and PEM inputs contain
        // line breaks that the readers must accept.
        String base64 = Base64.getMimeEncoder().encodeToString(der);
        String pem = "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
        File file = dir.resolve("cert.pem").toFile();
        Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));

        assertEquals(CERT, X509Toolkit.readX509Certificate(der));
        assertEquals(CERT, X509Toolkit.readX509Certificate(pem.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(CERT, X509Toolkit.readX509Certificate(base64));
        assertEquals(CERT, X509Toolkit.readX509Certificate(file));
        assertEquals(CERT, X509Toolkit.readX509Certificate(new ByteArrayInputStream(der)));
        assertEquals(CERT, X509Toolkit.readX509Certificate(X509Toolkit.base64(CERT)));
        // A SHA-1 digest is 20 bytes, and base64 of 20 bytes is 7 groups of 4 characters, 28 in
        // all, with one '=' of padding.
        assertEquals(28, X509Toolkit.sha1(CERT).length());
        assertEquals(20, Base64.getDecoder().decode(X509Toolkit.sha1(CERT)).length);
        // The summary prints the serial in hexadecimal.
        assertTrue(X509Toolkit.toString(CERT).contains("serial = " + CERT.getSerialNumber().toString(16)));

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> X509Toolkit.readX509Certificate("no certificate".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(e.getMessage().startsWith("failed load certificate"));
    }

    @Test
    void readsCrls(@TempDir Path dir) throws Exception {
        X509CRL crl = TestCa.crl(CERT);
        File file = dir.resolve("a.crl").toFile();
        Files.write(file.toPath(), crl.getEncoded());

        assertEquals(crl, X509Toolkit.readX509Crl(crl.getEncoded()));
        assertEquals(crl, X509Toolkit.readX509Crl(file));
        assertEquals(crl, X509Toolkit.readX509Crl(Base64.getMimeEncoder().encodeToString(crl.getEncoded())));
        assertEquals(crl, X509Toolkit.readX509Crl(new ByteArrayInputStream(crl.getEncoded())));
        // The CRL read from the file must list CERT's serial.
        assertTrue(X509Toolkit.readX509Crl(file).isRevoked(CERT));
    }

    @Test
    void findsAddressesAndDownloads() {
        assertEquals(List.of(URI.create("http://127.0.0.1:1/a.crl")), X509Toolkit.findCrlAddresses(CERT));
        assertEquals(List.of(URI.create("http://127.0.0.1:1/ocsp")), X509Toolkit.findOcspAddresses(CERT));
        // The CA certificate has neither extension, so both lookups give empty lists, not null.
        assertTrue(X509Toolkit.findCrlAddresses(TestCa.caCertificate()).isEmpty());
        assertTrue(X509Toolkit.findOcspAddresses(TestCa.caCertificate()).isEmpty());

        byte[] body = "downloaded body".getBytes(StandardCharsets.UTF_8);
        HttpServer server = TestCa.serve(TestCa.answer(body));
        try {
            // The two 5000 ms values are the timeouts passed to download.
            assertArrayEquals(body, X509Toolkit.download(URI.create(TestCa.url(server, "/x")), 5000, 5000));
        } finally {
            server.stop(0);
        }
        // The stopped server's address no longer answers, so download must fail with a message
        // naming the URI.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> X509Toolkit.download(URI.create(TestCa.url(server, "/x")), 2000, 2000));
        assertTrue(e.getMessage().contains("uri = "));
    }

    @Test
    void dumpsAsn1AsXml() throws Exception {
        // The root element of the dump is "root", and the certificate's DER structure lies beneath
        // it.
        Document xml = Asn12Xml.dump(CERT.getEncoded());
        assertEquals("root", xml.getDocumentElement().getNodeName());
        assertNotNull(XmlToolkit.xpathNode(xml, "//objectIdentifier[text() = '1.2.840.113549.1.1.11']"));
        assertNotNull(XmlToolkit.xpathNode(xml, "//objectIdentifier[text() = '2.5.29.31']"));
        // Certificate, then TBSCertificate, then its first INTEGER child, which is the serial; the
        // version sits inside tag [0], not as a direct INTEGER.
        assertEquals(CERT.getSerialNumber().toString(10), XmlToolkit.xpathString(xml, "/root/sequence/sequence/integer[1]"));
        // Tag [3] in TBSCertificate wraps the extensions.
        assertNotNull(XmlToolkit.xpathNode(xml, "//taggedObject[@no = '3']"));
        // The issuer name comes before the subject in TBSCertificate, so the last CN OID belongs
        // to the subject, and its following string sibling is the value.
        assertEquals("Reader EGN:8001010000", XmlToolkit.xpathString(xml, "(//objectIdentifier[text() = '2.5.4.3'])[last()]/following-sibling::string"));
    }
}
