/*
 * Checks whether an X.509 certificate has been revoked by asking the OCSP responders listed in the
 * certificate. checkSingle builds a request that identifies the certificate by its issuer and
 * serial number. getOCSPResponse sends that request as an HTTP POST to each responder address.
 * isResponseSignatureValid then lets an answer count only when the issuer, or a delegated
 * responder certificate the issuer signed, signed it. The outcome is collected in a Status of
 * VALID, NOT_VALID or UNKNOWN plus messages, and failures after the argument checks become UNKNOWN
 * instead of exceptions. Instances hold only the two HTTP timeouts, so one checker can serve many
 * calls.
 */
package com.brabebex.x509;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OcspChecker {

    /**
     * Shared by all instances; each checkSingle call tags its lines with its own random id so
     * interleaved checks can be told apart.
     */
    private static final Logger log = Logger.getLogger(OcspChecker.class.getName());

    static {
        // The digest and verifier builders below look the provider up by the name "BC", so it must
        // be installed before any check runs; the test skips the install when another class
        // already added it.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Both defaults are in milliseconds, so connecting and reading may each wait up to 15 seconds.
     */
    public static final long DEFAULT_READ_TIMEOUT = 15_000;
    public static final long DEFAULT_CONNECT_TIMEOUT = 15_000;

    private final long readTimeout;
    private final long connectTimeout;

    /**
     * Timeouts are milliseconds, narrowed to int when applied to the connection; under
     * HttpURLConnection rules zero means waiting without limit.
     */
    public OcspChecker(long readTimeout, long connectTimeout) {
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public OcspChecker() {
        this(DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * Any failure, including the scheme check and a non-2xx reply, is rethrown wrapped in an
     * exception that names the uri, so the caller's log shows which responder failed.
     */
    protected OCSPResp getOCSPResponse(URI uri, OCSPReq request) throws Exception {
        try {
            final byte[] array = request.getEncoded();

            // The comparison is exact and case-sensitive, so https, "HTTP" or any other scheme is
            // rejected, and a URI with no scheme fails on the null; every case ends in the
            // wrapping catch.
            if (!uri.getScheme().equals("http")) {
                throw new Exception("scheme = " + uri.getScheme());
            }

            final HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
            con.setReadTimeout((int) readTimeout);
            con.setConnectTimeout((int) connectTimeout);
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            // Enabling output makes HttpURLConnection send a POST with the DER-encoded request as
            // its body.
            con.setDoOutput(true);
            final OutputStream out = con.getOutputStream();
            // Closing the stream after the flush completes the request body before the response
            // code is read.
            try (DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out))) {
                dataOut.write(array);
                dataOut.flush();
            }
            // Integer division accepts the whole 2xx range: 200 and 204 give 2 and pass, while 302
            // gives 3 and 404 gives 4 and are rejected.
            if (con.getResponseCode() / 100 != 2) {
                throw new Exception("Error getting ocsp response.Response code is " + con.getResponseCode());
            }
            final InputStream in = (InputStream) con.getContent();
            return new OCSPResp(in);
        } catch (Exception e) {
            throw new Exception("uri = " + uri, e);
        }
    }

    /**
     * Uses a fresh checker with the default 15-second timeouts for each call.
     */
    public static Status check(X509Certificate cert, X509Certificate issuer) {
        return new OcspChecker().checkSingle(cert, issuer);
    }

    /**
     * Null arguments throw at once; after that, any failure is logged and reported as UNKNOWN with
     * a message, and only a signed answer that matches the request can set VALID or NOT_VALID.
     */
    public Status checkSingle(X509Certificate x509Certificate, X509Certificate issuer) {
        Objects.requireNonNull(x509Certificate, "x509Certificate is null?!");
        Objects.requireNonNull(issuer, "issuer is null?!");

        final String id = UUID.randomUUID().toString();

        log.log(Level.INFO, "{0} : start", id);
        log.log(Level.INFO, "{0} : x509Certificate = {1}", new Object[]{id, X509Toolkit.base64(x509Certificate)});
        log.log(Level.INFO, "{0} : thumbprint = {1}", new Object[]{id, X509Toolkit.sha1(x509Certificate)});

        final Status result = new Status();
        result.setStatus(Status.STATUS.UNKNOWN);

        try {
            final List<URI> ocspAddress = X509Toolkit.findOcspAddresses(x509Certificate);
            log.log(Level.INFO, "{0} : ocsp-addresses = {1}", new Object[]{id, ocspAddress});

            result.getMessages().add("ocsp = " + ocspAddress);

            // Every responder is queried in order and each one overwrites the status until one
            // reports the certificate revoked; an empty address list returns UNKNOWN with only the
            // address message.
            for (URI ocspUri : ocspAddress) {
                try {
                    // The id carries SHA-1 hashes of the issuer's name and public key plus the
                    // certificate's serial number, so the issuer argument must be the
                    // certificate's actual issuer; the same request is rebuilt for every
                    // responder.
                    final DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
                    final X509CertificateHolder holder = new JcaX509CertificateHolder(issuer);
                    final CertificateID certId = new CertificateID(
                            digCalcProv.get(CertificateID.HASH_SHA1),
                            holder,
                            x509Certificate.getSerialNumber()
                    );
                    final OCSPReqBuilder generator = new OCSPReqBuilder();
                    generator.addRequest(certId);
                    final OCSPReq req = generator.build();

                    final OCSPResp res = getOCSPResponse(ocspUri, req);

                    // Non-SUCCESSFUL statuses such as TRY_LATER only log a warning and leave the
                    // result as the previous responder set it.
                    if (res.getStatus() == OCSPResp.SUCCESSFUL) {
                        // A response body of another type makes this cast throw, and the catch
                        // below then counts the responder as bad.
                        final BasicOCSPResp bocspr = (BasicOCSPResp) res.getResponseObject();
                        if (!isResponseSignatureValid(bocspr, issuer)) {
                            throw new Exception("ocsp response signature is not valid");
                        }
                        // Only the first single response is read, and it must carry exactly the
                        // requested id; an answer for another certificate, or an empty array, ends
                        // in the catch below.
                        final SingleResp sr = bocspr.getResponses()[0];
                        if (!certId.equals(sr.getCertID())) {
                            throw new Exception("ocsp response does not match the requested certificate");
                        }
                        final CertificateStatus status = sr.getCertStatus();
                        // Bouncy Castle reports a good status as null; an UnknownStatus matches
                        // neither branch and leaves the result untouched.
                        if (status == null) {
                            result.setStatus(Status.STATUS.VALID);
                        } else if (status instanceof RevokedStatus) {
                            final RevokedStatus revokedStatus = (RevokedStatus) status;
                            // A revocation dated in the future is ignored and the loop moves on,
                            // e.g. a revocation time one hour ahead keeps an earlier VALID.
                            if (revokedStatus.getRevocationTime().getTime() < System.currentTimeMillis()) {
                                result.setStatus(Status.STATUS.NOT_VALID);
                                result.getMessages().add("ocsp = " + ocspUri + " : REVOKED");
                                // A revocation is final; no later responder may overwrite it.
                                break;
                            }
                        }
                    } else {
                        // decodeOcspResponseStatus throws for codes it does not list, which lands
                        // in the catch below and resets the result to UNKNOWN.
                        log.log(Level.WARNING, "{0} : ocsp-response-status = {1}", new Object[]{id, decodeOcspResponseStatus(res.getStatus())});
                    }
                } catch (Exception e) {
                    // A failing responder resets the result to UNKNOWN even if an earlier
                    // responder already reported VALID, so the last responder tried wins.
                    log.log(Level.WARNING, "{" + id + "} : bad ocsp = " + ocspUri, e);
                    result.setStatus(Status.STATUS.UNKNOWN);
                    result.getMessages().add("bad ocsp = " + ocspUri);
                }
            }
            // Returning inside the try still runs the finally block, so the result is logged on
            // both paths.
            return result;
        } catch (Exception e) {
            // Reached when something outside the per-responder try fails, such as reading the OCSP
            // addresses from the certificate.
            log.log(Level.WARNING, "{" + id + "} : error", e);
            result.setStatus(Status.STATUS.UNKNOWN);
            result.getMessages().add("error = " + e.getMessage());
        } finally {
            log.log(Level.INFO, "{0} : result = {1}", new Object[]{id, result});
            log.log(Level.INFO, "{0} : end", id);
        }
        return result;
    }

    /**
     * The response passes if the issuer's own key verifies it. Otherwise a delegated responder
     * certificate embedded in the response is needed: it must have the OCSP-signing extended key
     * usage and be valid now. The issuer's key must verify that certificate, and the certificate's
     * key must verify the response. With no embedded certificates, or none passing all four
     * checks, the result is false.
     */
    private static boolean isResponseSignatureValid(BasicOCSPResp resp, X509Certificate issuer) throws Exception {
        final JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder().setProvider("BC");
        if (resp.isSignatureValid(verifierBuilder.build(issuer.getPublicKey()))) {
            return true;
        }
        final X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
        final X509CertificateHolder[] certs = resp.getCerts();
        if (certs == null) {
            return false;
        }
        for (X509CertificateHolder responder : certs) {
            final ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
            // The conditions stop at the first failure, so a certificate without the extended key
            // usage is skipped before any signature work.
            if (eku != null
                    && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && responder.isValidOn(new Date())
                    && responder.isSignatureValid(verifierBuilder.build(issuerHolder))
                    && resp.isSignatureValid(verifierBuilder.build(responder))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the warning log a readable label for each status listed here; SUCCESSFUL is listed
     * although the caller only passes other codes, and any unlisted code, such as 4 or 7, throws.
     */
    private static String decodeOcspResponseStatus(int status) {
        String result = null;
        switch (status) {
            case OCSPResp.SUCCESSFUL:
                result = "SUCCESSFUL(0)";
                break;

            case OCSPResp.MALFORMED_REQUEST:
                result = "MALFORMED_REQUEST(1)";
                break;

            case OCSPResp.INTERNAL_ERROR:
                result = "INTERNAL_ERROR(2)";
                break;

            case OCSPResp.TRY_LATER:
                result = "TRY_LATER(3)";
                break;

            case OCSPResp.SIG_REQUIRED:
                result = "SIG_REQUIRED(5)";
                break;

            case OCSPResp.UNAUTHORIZED:
                result = "UNAUTHORIZED(6)";
                break;

            default:
                throw new RuntimeException("status = " + status + "?!");
        }
        return result;
    }

}
