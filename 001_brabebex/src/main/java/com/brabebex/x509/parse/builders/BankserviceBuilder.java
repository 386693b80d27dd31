/*
 * Fills certificate fields for one issuer by overriding the base builder's per-field hooks. Each
 * hook reads a subject or issuer DN attribute, keeps the regex match and strips its label prefix,
 * so only the value is stored. Fields not overridden here keep the base builder's behaviour.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertBuilder;

public class BankserviceBuilder extends X509CertBuilder {
    @Override
    protected void buildCompanyId(X509Cert result) {
        // Example: OU "BULSTAT:123456789" matches, and removing the prefix gives "123456789". With
        // no match the empty fallback stays empty.
        result.setCompanyId(ifEmpty(
                extract(result.getSubjectDN().get("OU"), "BULSTAT[:]\\d+"),
                ""
        ).replaceAll("BULSTAT[:]", ""));
    }
    
    @Override
    protected void buildPersonId(X509Cert result) {
        // OU is tried before ST, and the colon is optional, so both "EGN:8001011234" and
        // "PID8001011234" yield the digits alone.
        result.setPersonId(ifEmpty(
                extract(result.getSubjectDN().get("OU"), "(EGN|PID)[:]?\\d+"),
                extract(result.getSubjectDN().get("ST"), "(EGN|PID)[:]?\\d+"),
                ""
        ).replaceAll("(EGN|PID)[:]?", ""));
    }
    
    @Override
    protected void buildIssuerCompanyId(X509Cert result) {
        result.setIssuerCompanyId(ifEmpty(
                extract(result.getIssuerDN().get("O"), "((EIK|BULSTAT)\\s*)\\d+"),
                ""
        ).replaceAll("(EIK|BULSTAT)\\s*", ""));
    }
    
    @Override
    protected void buildPersonAddress(X509Cert result) {
        // STREET is preferred over ST; trim drops surrounding whitespace from whichever whole
        // value is taken.
        result.setPersonAddress(ifEmpty(
                extract(result.getSubjectDN().get("STREET"), ".*"),
                extract(result.getSubjectDN().get("ST"), ".*"),
                ""
        ).trim());
    }
    
    @Override
    protected void buildCompanyAddress(X509Cert result) {
        result.setCompanyAddress(ifEmpty(
                extract(result.getSubjectDN().get("STREET"), ".*"),
                extract(result.getSubjectDN().get("ST"), ".*"),
                ""
        ).trim());
    }
    
    @Override
    protected void buildIssuerName(X509Cert result) {
        result.setIssuerName("Bank Service");
    }
}
