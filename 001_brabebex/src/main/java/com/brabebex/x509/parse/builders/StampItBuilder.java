/*
 * Fills this issuer's fields from ST and STREET attributes of the subject and issuer DNs,
 * stripping labels from matched IDs. Both subject addresses are forced to empty strings, and the
 * issuer name is a fixed literal.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertBuilder;

public class StampItBuilder extends X509CertBuilder {
    @Override
    protected void buildCompanyId(X509Cert result) {
        // Company and person IDs both come from ST. Example: "B:123456789" gives "123456789", and
        // "EGN8001011234" gives "8001011234" because the colon is optional.
        result.setCompanyId(ifEmpty(
                extract(result.getSubjectDN().get("ST"), "B[:]\\d+"),
                ""
        ).replaceAll("B[:]", ""));
    }

    @Override
    protected void buildPersonId(X509Cert result) {
        result.setPersonId(ifEmpty(
                extract(result.getSubjectDN().get("ST"), "(EGN|PID)[:]?\\d+"),
                ""
        ).replaceAll("(EGN|PID)[:]?", ""));
    }

    @Override
    protected void buildIssuerCompanyId(X509Cert result) {
        result.setIssuerCompanyId(ifEmpty(
                extract(result.getIssuerDN().get("ST"), "B[:]\\d+"),
                ""
        ).replaceAll("B[:]", ""));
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
        // Stores an empty string instead of leaving the field to the base builder's lookup.
        result.setCompanyAddress("");
    }

    @Override
    protected void buildPersonAddress(X509Cert result) {
        result.setPersonAddress("");
    }

    @Override
    protected void buildIssuerName(X509Cert result) {
        result.setIssuerName("StampIT");
    }
}
