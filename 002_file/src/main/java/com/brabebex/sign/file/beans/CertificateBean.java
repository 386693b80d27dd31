/*
 * Pairs a certificate with its source and its parsed common names. The toString that Lombok
 * generates leaves out the certificate.
 */
package com.brabebex.sign.file.beans;

import java.security.cert.X509Certificate;

import lombok.Data;
import lombok.ToString;

@Data
public class CertificateBean {
    @ToString.Exclude
    protected X509Certificate certificate;
    protected SourceBean source;
    protected String issuerCommonName;
    protected String subjectCommonName;
}
