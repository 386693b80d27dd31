/*
 * Derives this issuer's fields from DN attributes. The subject O attribute holds a company name
 * when a company ID exists and the holder's full name otherwise. The company ID and the full name
 * are cached on the result, and the name hooks call each other: first and last names fall back to
 * splitting the full name, which itself depends on the company ID.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertBuilder;

public class SpektarBuilder extends X509CertBuilder {
    @Override
    protected void buildCompanyId(X509Cert result) {
        // The null check turns later calls into no-ops once an ID is stored, even an empty one, so
        // the name hooks can call this freely. Example: OU "B:123456789" gives "123456789".
        if (result.getCompanyId() == null) {
            result.setCompanyId(ifEmpty(
                    extract(result.getSubjectDN().get("OU"), "B[:]\\d+"),
                    extract(result.getSubjectDN().get("O"), "B[:]\\d+"),
                    ""
            ).replaceAll("B[:]", ""));
        }
    }

    @Override
    protected void buildCompanyName(X509Cert result) {
        // The company name is set only when a company ID exists; otherwise O holds the person's
        // name and is consumed by the full-name hook.
        buildCompanyId(result);

        if (!isEmpty(result.getCompanyId())) {
            result.setCompanyName(ifEmpty(
                    extract(result.getSubjectDN().get("O"), "NT[:].*"),
                    ""
            ).replaceAll("NT[:]", ""));
        }
    }

    @Override
    protected void buildPersonId(X509Cert result) {
        result.setPersonId(ifEmpty(
                extract(result.getSubjectDN().get("OU"), "(EGN(T)?|PIN)[:]?\\d+"),
                extract(result.getSubjectDN().get("2.5.4.12"), "(EGN(T)?|PIN)[:]?\\d+"),
                extract(result.getSubjectDN().get("ST"), "(EGN(T)?|PIN)[:]?\\d+"),
                ""
        ).replaceAll("(EGN(T)?|PIN)[:]?", ""));
    }

    @Override
    protected void buildIssuerCompanyId(X509Cert result) {
        result.setIssuerCompanyId(
                ifEmpty(
                        extract(result.getIssuerDN().get("O"), "B[:]\\d+"),
                        ""
                ).replaceAll("B[:]", "")
        );
    }

    @Override
    protected void buildPersonLastName(X509Cert result) {
        result.setPersonLastName(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.4"), ".*"),
                ""
        ));

        if (isEmpty(result.getPersonLastName())) {
            buildPersonFullName(result);

            // Example: the full name "X Y Z" splits into three parts and "Z" becomes the last
            // name, while a one-word name leaves the last name empty.
            String[] names = result.getPersonFullName().split("\\s+");
            if (names.length >= 2) {
                result.setPersonLastName(names[names.length - 1]);
            }
        }
    }

    @Override
    protected void buildPersonFirstName(X509Cert result) {
        result.setPersonFirstName(ifEmpty(
                extract(result.getSubjectDN().get("2.5.4.42"), ".*"),
                ""
        ));

        if (isEmpty(result.getPersonFirstName())) {
            buildPersonFullName(result);

            String[] names = result.getPersonFullName().split("\\s+");
            // names[0] is taken even for a single word, and an empty full name splits into one
            // empty element, giving an empty first name.
            result.setPersonFirstName(names[0]);
        }
    }

    @Override
    protected void buildPersonFullName(X509Cert result) {
        // A stored full name, even an empty one, is reused, so the repeated calls from the first-
        // and last-name hooks compute it only once.
        if (result.getPersonFullName() != null) {
            return;
        }

        buildCompanyId(result);

        if (isEmpty(result.getCompanyId())) {
            result.setPersonFullName(ifEmpty(
                    extract(result.getSubjectDN().get("O"), "NT[:].*"),
                    ""
            ).replaceAll("NT[:]", ""));
        } else {
            super.buildPersonFullName(result);
        }
    }

    @Override
    protected void buildIssuerName(X509Cert result) {
        result.setIssuerName("Spektar");
    }
}
