/*
 * Produces mostly fixed placeholder values: the names, company name and issuer name are constant
 * literals, and the issuer company ID is empty. Only the company ID, person ID and mail are read
 * from the subject CN.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertBuilder;

public class TsankoBuilder extends X509CertBuilder {
    @Override
    protected void buildCompanyId(X509Cert result) {
        result.setCompanyId(ifEmpty(
                extract(result.getSubjectDN().get("CN"), "B[:]\\d+"),
                ""
        ).replaceAll("B[:]", ""));
    }

    @Override
    protected void buildPersonId(X509Cert result) {
        // Example: a CN containing "EGN:8001011234" gives "8001011234".
        result.setPersonId(ifEmpty(
                extract(result.getSubjectDN().get("CN"), "EGN[:]\\d+"),
                ""
        ).replaceAll("EGN[:]", ""));
    }

    @Override
    protected void buildIssuerCompanyId(X509Cert result) {
        result.setIssuerCompanyId("");
    }

    @Override
    protected void buildPersonMail(X509Cert result) {
        // The person ID is recomputed here rather than read from the result, so the mail does not
        // depend on the order in which the hooks run.
        String personId = ifEmpty(
                extract(result.getSubjectDN().get("CN"), "EGN[:]\\d+"),
                ""
        ).replaceAll("EGN[:]", "");
        // Without a match the literal "null" becomes the local part, so a mail value is still set.
        if (personId.isEmpty()) personId = "null";

        result.setPersonMail(personId + "@sampleca.example");
    }

    @Override
    protected void buildPersonLastName(X509Cert result) {
        result.setPersonLastName("lname");
    }

    @Override
    protected void buildPersonFirstName(X509Cert result) {
        result.setPersonFirstName("fname");
    }

    @Override
    protected void buildPersonFullName(X509Cert result) {
        result.setPersonFullName("fname lname");
    }

    @Override
    protected void buildCompanyName(X509Cert result) {
        result.setCompanyName("sampleca");
    }

    @Override
    protected void buildIssuerName(X509Cert result) {
        result.setIssuerName("sampleca");
    }
}
