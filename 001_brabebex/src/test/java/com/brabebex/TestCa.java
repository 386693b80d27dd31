/*
 * Builds a small PKI for tests. The CA key and certificate come from devone.p12 on the classpath,
 * and one RSA key pair, generated once, is the public key of every issued certificate.
 * Certificates get increasing serials, and Extensions lambdas add CRL and OCSP addresses or a
 * directory name in the subject alternative name. crl and ocsp produce revocation data signed with
 * the CA key. serve, answer and url run handlers on loopback on a free port, so a test can start a
 * server first and then issue a certificate that embeds the server's address.
 */
package com.brabebex;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Test helper: issues certificates, CRLs and OCSP answers under the development CA shipped as
 * test/DevOne, and serves them from HTTP servers on 127.0.0.1.
 */
public class TestCa {

    /**
     * Loaded when the class initializes; if the keystore cannot be read, the class fails to
     * initialize and every use of it fails.
     */
    public static final KeyStore.PrivateKeyEntry CA = load();
    /**
     * One 2048-bit key pair for the whole run. Its public half is in every issued certificate, and
     * its private half signs selfSigned certificates; generating it once keeps tests fast.
     */
    public static final KeyPair KEYS = keyPair();
    /**
     * Starts at the current time in milliseconds and goes up by one on each issue, so certificates
     * within one run never share a serial; the CRL entries and OCSP certificate IDs match on this
     * serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Callback that adds extensions to the builder before it is signed; it may throw, and issue
     * wraps any failure.
     */
    public interface Extensions {
        void add(X509v3CertificateBuilder builder) throws Exception;
    }

    private static KeyStore.PrivateKeyEntry load() {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // The keystore and the entry share the password, and the alias is "devone".
            ks.load(TestCa.class.getResourceAsStream("/devone.p12"), "devone".toCharArray());
            return (KeyStore.PrivateKeyEntry) ks.getEntry("devone", new KeyStore.PasswordProtection("devone".toCharArray()));
        } catch (Exception e) {
            throw new RuntimeException("load devone.p12", e);
        }
    }

    public static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static X509Certificate caCertificate() {
        return (X509Certificate) CA.getCertificate();
    }

    public static X500Name caName() {
        return X500Name.getInstance(caCertificate().getSubjectX500Principal().getEncoded());
    }

    /**
     * Only the issuer name, the signing key, the subject and the dates vary; the public key is
     * always that of KEYS. A null extensions argument gives a certificate with no extensions.
     */
    public static X509Certificate issue(X500Name issuer, PrivateKey issuerKey, String subject, Date from, Date to, Extensions extensions) {
        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                    BigInteger.valueOf(SERIAL.incrementAndGet()), from, to, new X500Name(subject), KEYS.getPublic());
            if (extensions != null) {
                extensions.add(builder);
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (Exception e) {
            throw new RuntimeException("issue " + subject, e);
        }
    }

    /** A certificate issued by the development CA, valid from yesterday for a year. */
    public static X509Certificate issue(String subject, Extensions extensions) {
        Date now = new Date();
        // Called at noon, this gives a validity from noon yesterday to noon 365 days from now.
        return issue(caName(), CA.getPrivateKey(), subject,
                new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY), extensions);
    }

    /** A certificate of an issuer nobody knows. */
    public static X509Certificate selfSigned(String subject) {
        Date now = new Date();
        // Issuer and subject are the same name, and the private key signs its own matching public
        // key; the validity runs one day before and after now.
        return issue(new X500Name(subject), KEYS.getPrivate(), subject, new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), null);
    }

    /**
     * Either address may be null to leave its extension out, so passing two nulls gives a
     * certificate with no revocation addresses; both extensions are non-critical.
     */
    public static Extensions crlAndOcsp(String crl, String ocsp) {
        return builder -> {
            if (crl != null) {
                GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crl));
                builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                    new DistributionPoint(new DistributionPointName(names), null, null)}));
            }
            if (ocsp != null) {
                builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp)));
            }
        };
    }

    /** Directory name in the subject alternative name, holding oid = value pairs. */
    public static Extensions sanDirectoryName(String name) {
        return builder -> builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(new X500Name(name))));
    }

    public static X509CRL crl(X509Certificate... revoked) {
        try {
            // The CRL issuer is the CA certificate's subject, the same name the short issue
            // overload uses as issuer; the next update is one day from now.
            X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(caCertificate()).getSubject(), new Date());
            builder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
            for (X509Certificate cert : revoked) {
                // Entries are keyed by serial only, with a revocation date of now and the reason
                // keyCompromise; no arguments give an empty CRL.
                builder.addCRLEntry(cert.getSerialNumber(), new Date(), CRLReason.keyCompromise);
            }
            return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA.getPrivateKey())));
        } catch (Exception e) {
            throw new RuntimeException("crl", e);
        }
    }

    /** Answers each request as the CA's OCSP responder: revoked or good, signed by the CA key. */
    public static byte[] ocsp(byte[] request, boolean revoked) throws Exception {
        // Every certificate ID in the request gets the same answer. A revoked answer dates the
        // revocation one day back. The responder is identified by the CA's name, and the response
        // is signed with the CA key, with no certificates attached.
        OCSPReq req = new OCSPReq(request);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(caCertificate()).getSubject()));
        for (Req one : req.getRequestList()) {
            builder.addResponse(one.getCertID(), revoked ? new RevokedStatus(new Date(System.currentTimeMillis() - DAY), CRLReason.keyCompromise) : CertificateStatus.GOOD);
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA.getPrivateKey()), null, new Date())).getEncoded();
    }

    /** HTTP server on 127.0.0.1 and an ephemeral port; stop it when done. */
    public static HttpServer serve(HttpHandler handler) {
        try {
            // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses
            // the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", handler);
            server.start();
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HttpHandler answer(byte[] body) {
        return exchange -> {
            // The request body is read to its end before answering. Every path and method gets the
            // same body.
            exchange.getRequestBody().readAllBytes();
            // A non-empty body is sent with its length declared; an empty array passes 0, which
            // HttpServer treats as a chunked response of open length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
