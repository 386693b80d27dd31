/*
 * Round-trips XML encryption. XmlEncript encrypts text or a DOM subtree for the holder of a
 * certificate, and XmlDecript opens it with the matching private key entry. The tests rely on CERT
 * carrying the public half of TestCa.KEYS, which SERVER pairs with it, as the plain RSA round trip
 * at the end confirms.
 */
package com.brabebex.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.TestCa;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlEncriptTest {

    static final X509Certificate CERT = TestCa.issue("CN=Server", null);
    static final KeyStore.PrivateKeyEntry SERVER = new KeyStore.PrivateKeyEntry(TestCa.KEYS.getPrivate(), new Certificate[]{CERT});

    @Test
    void encryptsAndDecrypts() {
        String text = "<secret>тайна</secret>";
        // The result is an EncryptedData element whose text no longer holds the plain string.
        Element encrypted = XmlEncript.process(CERT, text);
        assertEquals("EncryptedData", encrypted.getLocalName());
        assertFalse(encrypted.getTextContent().contains("тайна"));
        assertEquals(text, XmlDecript.process(SERVER, encrypted));
        // Decryption must still succeed after the Encoding attribute in the xmlenc namespace is
        // removed.
        encrypted.removeAttributeNS("http://www.w3.org/2001/04/xmlenc#", "Encoding");
        assertEquals(text, XmlDecript.process(SERVER, encrypted));

        KeyPair other = TestCa.keyPair();
        // A second key pair whose private key cannot unwrap a key encrypted to CERT. The error
        // says the RSA-wrapped 3DES key must be made with the server public key.
        X509Certificate otherCert = TestCa.issue(TestCa.caName(), other.getPrivate(), "CN=Other", CERT.getNotBefore(), CERT.getNotAfter(), null);
        KeyStore.PrivateKeyEntry otherEntry = new KeyStore.PrivateKeyEntry(other.getPrivate(), new Certificate[]{otherCert});
        RuntimeException e = assertThrows(RuntimeException.class, () -> XmlDecript.process(otherEntry, XmlEncript.process(CERT, text)));
        assertTrue(e.getMessage().contains("the rsa-encription of the 3des-key must be made with server public key"));
    }

    @Test
    void encryptsSoapBodyInPlace() {
        String soap = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><m:order xmlns:m=\"urn:m\" n=\"1\"><m:line>ред</m:line></m:order></s:Body></s:Envelope>";
        Document document = XmlToolkit.readXml(new StringReader(soap));
        Element body = (Element) document.getDocumentElement().getFirstChild();

        // Encrypting in place replaces the whole Body content with a single EncryptedData child.
        XmlEncript.process1(CERT, body);
        assertEquals("EncryptedData", body.getFirstChild().getLocalName());
        assertEquals(1, body.getChildNodes().getLength());
        // process1 returns true when it decrypted something, and false on a second call with
        // nothing left. The document then serialises back exactly, prefixes and attributes
        // included.
        assertTrue(XmlDecript.process1(SERVER, body));
        assertFalse(XmlDecript.process1(SERVER, body));

        StringWriter writer = new StringWriter();
        XmlToolkit.writeXml(document, writer);
        assertEquals(soap, writer.toString());
    }

    @Test
    void des3AndRsaHelpers() throws Exception {
        // 168 bits is the effective key length of three-key triple DES.
        SecretKey key = XmlEncript.createDES3Key(168);
        assertEquals("текст", XmlDecript.decryptDES3(XmlEncript.encryptDES3("текст", key), key));
        byte[] bytes = "rsa".getBytes(StandardCharsets.UTF_8);
        // Plain RSA round trip with CERT's public key and the private key of TestCa.KEYS.
        assertArrayEquals(bytes, XmlDecript.decryptRSA(XmlEncript.encrypRSA(bytes, CERT.getPublicKey()), TestCa.KEYS.getPrivate()));
    }
}
