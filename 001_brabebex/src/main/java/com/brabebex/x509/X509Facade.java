/*
 * Passes a certificate straight to CertificateValidator.check and returns its string result
 * unchanged.
 */
package com.brabebex.x509;

import java.security.cert.X509Certificate;
import java.util.logging.Logger;

public class X509Facade {

    private static final Logger log = Logger.getLogger(X509Facade.class.getName());

    public static String checkCertificate(X509Certificate certificate) {
        return CertificateValidator.check(certificate);
    }
}
