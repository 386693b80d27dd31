/*
 * Maps subject and issuer DN attributes for this issuer into certificate fields. It matches
 * labelled digit runs and deletes the label, or copies whole values for addresses; the issuer name
 * is a fixed literal.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertBuilder;

public class SepBuilder extends X509CertBuilder {
    @Override
    protected void buildCompanyId(X509Cert result) {
        // The label is joined to the digits with no separator, so OU "EIK123456789" yields
        // "123456789".
        result.setCompanyId(ifEmpty(
                extract(result.getSubjectDN().get("OU"), "EIK\\d+"),
                ""
        ).replaceAll("EIK", ""));
    }

    @Override
    protected void buildPersonId(X509Cert result) {
        result.setPersonId(ifEmpty(
                extract(result.getSubjectDN().get("0.9.2342.19200300.100.1.1"), "EGN\\d+"),
                ""
        ).replaceAll("EGN", ""));
    }

    @Override
    protected void buildIssuerCompanyId(X509Cert result) {
        // Whitespace after the label is allowed, so issuer O "EIK 123456789" also gives the
        // digits.
        result.setIssuerCompanyId(ifEmpty(
                extract(result.getIssuerDN().get("O"), "((EIK|BULSTAT)\\s*)\\d+"),
                ""
        ).replaceAll("(EIK|BULSTAT)\\s*", ""));
    }

    @Override
    protected void buildIssuerAddress(X509Cert result) {
        result.setIssuerAddress(ifEmpty(
                extract(result.getIssuerDN().get("STREET"), ".*"),
                ""
        ));
    }

    @Override
    protected void buildCompanyAddress(X509Cert result) {
        // For the company, the numeric-OID attribute is preferred over STREET. The person address
        // below reads only that OID, with no STREET fallback.
        result.setCompanyAddress(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.16"), ".*"),
                extract(result.getSubjectDN().get("STREET"), ".*"),
                ""
        ));
    }

    @Override
    protected void buildPersonAddress(X509Cert result) {
        result.setPersonAddress(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.16"), ".*"),
                ""
        ));
    }

    @Override
    protected void buildIssuerName(X509Cert result) {
        result.setIssuerName("SEP Bulgaria");
    }
}
