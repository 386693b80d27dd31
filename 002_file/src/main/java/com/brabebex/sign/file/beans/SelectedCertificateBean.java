/*
 * Wraps one chosen X509 certificate with accessors generated by Lombok.
 */
package com.brabebex.sign.file.beans;

import java.security.cert.X509Certificate;

import lombok.Data;

@Data
public class SelectedCertificateBean {
    protected X509Certificate certificate;
}
