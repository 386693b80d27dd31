/*
 * Reads this issuer's certificate fields from numeric-OID subject and issuer attributes, keeping a
 * labelled match and removing its label. Other fields use the base builder.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertBuilder;

public class EvrotrustBuilder extends X509CertBuilder {
    @Override
    protected void buildCompanyId(X509Cert result) {
        result.setCompanyId(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.97"), "NTRBG[-]\\d+"),
                ""
        ).replaceAll("NTRBG[-]", ""));
    }

    @Override
    public void buildPersonFullName(X509Cert result) {
        // The two name values are joined with one space, and trim removes that space when either
        // part is empty, so a lone surname comes out without padding.
        result.setPersonFullName((
                ifEmpty(extract(result.getSubjectDN().get("2.5.4.42"), ".*"), "")
                + " " +
                ifEmpty(extract(result.getSubjectDN().get("2.5.4.4"), ".*"), "")
        ).trim());
    }

    @Override
    protected void buildPersonId(X509Cert result) {
        // Example: "PNOBG-8001011234" becomes "8001011234".
        result.setPersonId(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.5"), "PNOBG[-]\\d+"),
                ""
        ).replaceAll("PNOBG[-]", ""));
    }

    @Override
    protected void buildIssuerCompanyId(X509Cert result) {
        result.setIssuerCompanyId(ifEmpty(
                extract(result.getIssuerDN().get("2.5.4.97"), "NTRBG[-]\\d+"),
                ""
        ).replaceAll("NTRBG[-]", ""));
    }
}
