/*
 * Runs the full certificate check end to end through X509Facade.checkCertificate, both
 * DataBaseFacade.validateX509 overloads (text and Clob) and CertificateValidator. Each test starts
 * a loopback server that answers OCSP or CRL requests, issues a certificate pointing at it, checks
 * the start of the result text and a few message fragments, and stops the server in finally.
 */
package com.brabebex.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.TestCa;
import com.brabebex.x509.db.DataBaseFacade;
import com.sun.net.httpserver.HttpServer;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

/** Issuer, validity window, OCSP and then CRL, against servers on 127.0.0.1 standing in for the CA. */
class ValidationTest {

    /**
     * Each answer is built from the posted request bytes, so it carries the certificate IDs that
     * were asked for; the flag makes every answer good or every answer revoked. Checked exceptions
     * are wrapped because the handler may throw only IOException.
     */
    static HttpServer ocspServer(boolean revoked) {
        return TestCa.serve(exchange -> {
            byte[] body;
            try {
                body = TestCa.ocsp(exchange.getRequestBody().readAllBytes(), revoked);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    void ocspDecides() throws Exception {
        // The good answer goes through validateX509 with base64 text and the revoked answer goes
        // through checkCertificate, so one loop covers both entry points.
        for (boolean revoked : new boolean[]{false, true}) {
            HttpServer ocsp = ocspServer(revoked);
            try {
                X509Certificate cert = TestCa.issue("CN=EGN:8001010000", TestCa.crlAndOcsp(null, TestCa.url(ocsp, "/ocsp")));
                String result = revoked ? X509Facade.checkCertificate(cert) : DataBaseFacade.validateX509(X509Toolkit.base64(cert));
                assertTrue(result.startsWith(revoked ? "NOT_VALID" : "VALID"), result);
                assertTrue(result.contains(revoked ? "REVOKED" : "ocsp-status = Status(status=VALID"), result);
                // These certificates have no CRL address, and the OCSP answer decides the result,
                // so no crl-status part may appear.
                assertTrue(!result.contains("crl-status"), result);
            } finally {
                ocsp.stop(0);
            }
        }
    }

    @Test
    void crlDecidesWithoutOcsp() throws Exception {
        // A one-element array lets the handler see a certificate assigned later; the server must
        // exist first, because the certificate embeds its URL.
        X509Certificate[] listed = new X509Certificate[1];
        HttpServer crl = TestCa.serve(exchange -> {
            try {
                // Each request gets a freshly signed CRL that lists listed[0], whatever path is
                // asked for. The clean certificate therefore passes only because its serial is not
                // on that CRL.
                TestCa.answer(TestCa.crl(listed).getEncoded()).handle(exchange);
            } catch (java.security.cert.CRLException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            listed[0] = TestCa.issue("CN=EGN:8001010001", TestCa.crlAndOcsp(TestCa.url(crl, "/listed.crl"), null));
            X509Certificate clean = TestCa.issue("CN=EGN:8001010002", TestCa.crlAndOcsp(TestCa.url(crl, "/clean.crl"), null));
            // The Clob overload is used here, through a SerialClob of the base64 text.
            String listedResult = DataBaseFacade.validateX509(new SerialClob(X509Toolkit.base64(listed[0]).toCharArray()));
            String cleanResult = X509Facade.checkCertificate(clean);
            assertTrue(listedResult.startsWith("NOT_VALID"), listedResult);
            assertTrue(listedResult.contains("REVOKED"), listedResult);
            assertTrue(cleanResult.startsWith("VALID"), cleanResult);
            assertTrue(cleanResult.contains("crl-status"), cleanResult);
        } finally {
            crl.stop(0);
        }
    }

    @Test
    void expiredAndUnknownIssuer() {
        // The validity window runs from 20 000 000 ms (about 5.6 hours) ago to 10 000 000 ms
        // (about 2.8 hours) ago, so it ended before now.
        X509Certificate expired = TestCa.issue(TestCa.caName(),
                TestCa.CA.getPrivateKey(), "CN=EGN:8001010000", new Date(System.currentTimeMillis() - 20_000_000L),
                new Date(System.currentTimeMillis() - 10_000_000L), null);
        String result = X509Facade.checkCertificate(expired);
        assertTrue(result.startsWith("NOT_VALID"), result);
        assertTrue(result.contains("not active on"), result);

        // The issuer of a self-signed certificate from the test key is not the CA, so no issuer
        // certificate is found.
        result = X509Facade.checkCertificate(TestCa.selfSigned("CN=Nobody"));
        assertTrue(result.startsWith("NOT_VALID"), result);
        assertTrue(result.contains("no issuer-cert"), result);

        // Without CRL or OCSP addresses, nothing can be fetched, and both the overall status and
        // the CRL status must be UNKNOWN rather than VALID.
        X509Certificate noAddresses = TestCa.issue("CN=EGN:8001010000", null);
        CertificateValidator validator = new CertificateValidator(noAddresses);
        validator.validate();
        assertEquals(Status.STATUS.UNKNOWN, validator.getStatus().getStatus());
        assertEquals(Status.STATUS.UNKNOWN, validator.getCrlStatus().getStatus());
    }
}
