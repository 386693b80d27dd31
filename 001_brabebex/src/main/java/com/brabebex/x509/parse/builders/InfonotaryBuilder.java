/*
 * Fills this issuer's fields from OID-keyed attributes, taking each value whole with the pattern
 * ".*" instead of a labelled fragment. Person ID, both addresses and the phone number first read
 * the subject DN. When that leaves the field empty, they fall back to the subject alternative name
 * under the same key. Other fields keep the base builder's behaviour.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertBuilder;

public class InfonotaryBuilder extends X509CertBuilder {
    @Override
    protected void buildCompanyId(X509Cert result) {
        // No prefix is stripped here, so the attribute value is stored as it stands.
        result.setCompanyId(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.10.100.1.1"), ".*"),
                ""
        ));
    }

    @Override
    protected void buildPersonId(X509Cert result) {
        result.setPersonId(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.3.100.1.1"), ".*"),
                ""
        ));

        // The subject DN result is stored first and then read back through the getter, so the
        // alternative-name lookup runs only when the DN gave nothing.
        if (isEmpty(result.getPersonId())) {
            result.setPersonId(ifEmpty(
                    extract(result.getSubjectAlternativeName().get("2.5.4.3.100.1.1"), ".*"),
                    ""
            ));
        }
    }

    @Override
    protected void buildIssuerCompanyId(X509Cert result) {
        result.setIssuerCompanyId(ifEmpty(
                extract(result.getIssuerDN().get("2.5.4.3.100.1.1"), ".*"),
                ""
        ));
    }

    @Override
    protected void buildCompanyAddress(X509Cert result) {
        result.setCompanyAddress(ifEmpty(
                extract(result.getSubjectDN().get("1.2.840.113549.1.9.8"), ".*"),
                ""
        ));

        if (isEmpty(result.getCompanyAddress())) {
            result.setCompanyAddress(ifEmpty(
                    extract(result.getSubjectAlternativeName().get("1.2.840.113549.1.9.8"), ".*"),
                    ""
            ));
        }
    }

    @Override
    protected void buildPersonAddress(X509Cert result) {
        result.setPersonAddress(ifEmpty(
                extract(result.getSubjectDN().get("1.2.840.113549.1.9.8"), ".*"),
                ""
        ));

        if (isEmpty(result.getPersonAddress())) {
            result.setPersonAddress(ifEmpty(
                    extract(result.getSubjectAlternativeName().get("1.2.840.113549.1.9.8"), ".*"),
                    ""
            ));
        }
    }

    @Override
    protected void buildPersonPhoneNumber(X509Cert result) {
        // The base builder's phone lookup runs first, and the alternative name "Phone" entry is
        // used only if that leaves the number empty.
        super.buildPersonPhoneNumber(result);

        if (isEmpty(result.getPersonPhoneNumber())) {
            result.setPersonPhoneNumber(ifEmpty(
                    extract(result.getSubjectAlternativeName().get("Phone"), ".*"),
                    ""
            ));
        }
    }

    @Override
    protected void buildIssuerName(X509Cert result) {
        result.setIssuerName("InfoNotary");
    }
}
