/*
 * Turns an X509Certificate into an X509Cert record of issuer, subject, alternative-name, validity
 * and person or company fields, using a list of issuer certificates to find its signer chain.
 * buildCertificateInfo parses the distinguished names once, then calls the build* hooks in a fixed
 * order, and each hook reads those parsed names through extract and ifEmpty. Subclasses must
 * supply buildPersonId and may override any other hook. The certificates list is filled from
 * outside (X509CertGroup adds to it while loading), and the group back-reference is set by the
 * group, so both must be in place before buildCertificateInfo gives a meaningful chain and
 * forTesting flag.
 */
package com.brabebex.x509.parse;

import com.brabebex.x509.DistinguishedName;
import com.brabebex.x509.X509Toolkit;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class X509CertBuilder {
 
    /**
     * Formats validity dates in the JVM default time zone; one instance is shared by every call on
     * this builder.
     */
    protected SimpleDateFormat longDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

    /**
     * Maps attribute OIDs to the short keys that the build* hooks look up, such as "CN", "E" or
     * "STREET"; each parsed DistinguishedName is handed this map through commonOids.
     */
    protected final Map<String,String> oid2name = new HashMap<>();
    
    protected X509CertGroup group;
    
    /**
     * Candidate issuer certificates searched by getParentCertificate; getCertificates returns this
     * same list, so callers add to it in place.
     */
    protected final List<X509Certificate> certificates;

    public X509CertBuilder() {
        oid2name.put("2.5.4.3","CN");
        oid2name.put("2.5.4.6","C");
        oid2name.put("2.5.4.7","L");
        oid2name.put("2.5.4.8","ST");
        oid2name.put("2.5.4.9","STREET");
        oid2name.put("2.5.4.10","O");
        oid2name.put("2.5.4.11","OU");
        oid2name.put("2.5.4.4","SN");
        oid2name.put("1.2.840.113549.1.9.1", "E");
        oid2name.put("2.5.4.20", "Phone");
        oid2name.put("0.9.2342.19200300.100.1.1", "UID");        
        certificates = new ArrayList<>();
    }
    
    public List<X509Certificate> getCertificates() { return certificates; }

    /**
     * Returns the first listed certificate whose public key verifies aCertificate's signature, or
     * null if none does. Any exception from verify, such as a signature mismatch or an unsupported
     * key, just moves on to the next candidate, so list order decides the winner when several keys
     * verify.
     */
    public X509Certificate getParentCertificate(X509Certificate aCertificate) {
        X509Certificate result = null;
        for (X509Certificate certificate : certificates){
            try {
                aCertificate.verify(certificate.getPublicKey());
                result = certificate;
                break;
            }catch (Exception ex) {
                // CONTINUE
            }                
        }
        return result;
    }
    
    /**
     * Walks signer links upward, e.g. leaf, then intermediate, then root; a self-signed root
     * verifies against itself, and the contains check stops the loop there instead of repeating it
     * forever. The result always starts with aCertificate, even when no parent is found.
     */
    public List<X509Certificate> buildCertificateChain(X509Certificate aCertificate) {
        List<X509Certificate> result = new ArrayList<>();
        for (X509Certificate temp = aCertificate; temp != null && !result.contains(temp); temp = getParentCertificate(temp)){
            result.add(temp);
        }
        return result;
    }
    
    public X509Cert buildCertificateInfo(X509Certificate certificate){
 
        if (certificate == null)
            throw new RuntimeException("certificate is null?!");
        
        X509Cert result = new X509Cert();

        result.issuerDN = new DistinguishedName();
        result.issuerDN.x500Name(certificate.getIssuerX500Principal().getEncoded());
        result.issuerDN.commonOids(oid2name);        

        result.subjectDN = new DistinguishedName();
        result.subjectDN.x500Name(certificate.getSubjectX500Principal().getEncoded());
        result.subjectDN.commonOids(oid2name);        

        result.subjectAlternativeName = new DistinguishedName();
        result.subjectAlternativeName.x509SAN(certificate);
        result.subjectAlternativeName.commonOids(oid2name);        
                        
        result.certificate = certificate;
        // The chain comes only from this builder's own list, so it is just the certificate itself
        // when its issuer was never loaded.
        result.getCertificateChane().addAll(buildCertificateChain(certificate));
        
        result.thumbprint = X509Toolkit.sha1(certificate);
        // Hexadecimal, lowercase, without leading zeros.
        result.serialNumber = certificate.getSerialNumber().toString(16);
        result.validFrom = longDateFormat.format(certificate.getNotBefore());
        result.validTo = longDateFormat.format(certificate.getNotAfter());

        // BUILD ALL INFO!
        buildPersonId(result);
        buildPersonMail(result);
        buildPersonFullName(result);
        buildPersonPhoneNumber(result);
        buildPersonLocation(result);
        buildPersonFirstName(result);
        buildPersonLastName(result);
            
        // buildCompanyId must run before the notEmpty test, since its result picks the
        // Professional or Personal branch; the base version always yields null, so only a subclass
        // override can produce Professional.
        buildCompanyId(result);
        buildCompanyName(result);
        if (notEmpty(result.getCompanyId())) {
            buildCompanyName(result);
            buildCompanyAddress(result);
            result.certificateType = "Professional";
        } else {
            buildPersonAddress(result);
            result.certificateType = "Personal";
        }

        buildIssuerName(result);
        buildIssuerPhoneNumber(result);
        buildIssuerMail(result);
        buildIssuerAddress(result);
        buildIssuerCompanyId(result);
        buildIssuerLocation(result);

        // Stores "true" or "false" from the owning group, or "na" when no group was set.
        result.setForTesting("" + (this.group != null ? this.group.isForTesting() : "na"));  
        
        return result;
    }
    
    /**
     * Returns the first match of pattern inside the first value that contains one, or null when
     * values is empty or nothing matches. With ".*" as used here, the first value comes back up to
     * its first line break, e.g. ["Ivan Petrov"] gives "Ivan Petrov".
     */
    protected static String extract(List<String> values,String pattern) {
        String result = null;
        for (String value : values) {
            if (value.matches(".*(" + pattern +").*")) {
                Matcher matcher = Pattern.compile(pattern).matcher(value);
                matcher.find();
                result = matcher.group();
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns test unless it is null or zero-length, otherwise the first non-empty fallback; if
     * every fallback is empty the last one is returned, e.g. ifEmpty(null, null, "") gives "".
     * Unlike isEmpty, a whitespace-only string counts as present here.
     */
    protected static String ifEmpty(String test, String... ifEmpty){
        String result = test;
        if (result == null || result.length() == 0) {
            for(String temp : ifEmpty) {
                result = temp;
                if (result != null && result.length() > 0)
                    break;
            }
        }
        return result;
    }

    protected static boolean notEmpty(String test){
        return test != null && test.trim().length() > 0;
    }

    protected static boolean isEmpty(String test){
        return test == null  || test.trim().length() == 0;
    }    
    
    /**
     * Each concrete builder decides where the personal identifier is taken from.
     */
    protected abstract void buildPersonId(X509Cert result);
 
    protected void buildPersonMail(X509Cert result) {
        result.personMail = ifEmpty(extract(result.subjectDN.get("E"),".*"),"");
    }

    protected void buildPersonFullName(X509Cert result) {
        result.personFullName = ifEmpty(extract(result.subjectDN.get("CN"),".*"),"");
    }
    
    protected void buildPersonFirstName(X509Cert result) {
        result.personFirstName = ifEmpty(extract(result.subjectDN.get("2.5.4.42"),".*"),"");
        if (isEmpty(result.personFirstName)){
            String[] parts = ifEmpty(extract(result.subjectDN.get("CN"),".*"),"").split("\\s+");
            result.personFirstName = parts[0];
        }
    }

    /**
     * Uses the last CN token only when CN has at least two tokens, e.g. "Ivan Petrov Ivanov" gives
     * "Ivanov"; a one-word CN leaves the field "".
     */
    protected void buildPersonLastName(X509Cert result) {
        result.personLastName = ifEmpty(extract(result.subjectDN.get("2.5.4.4"),".*"),"");
        if (isEmpty(result.personLastName)){
            String[] parts = ifEmpty(extract(result.subjectDN.get("CN"),".*"),"").split("\\s+");
            if (parts.length >= 2)
                result.personLastName = parts[parts.length - 1];
        }
    }

    protected void buildPersonPhoneNumber(X509Cert result) {
        result.personPhoneNumber = ifEmpty(extract(result.subjectDN.get("Phone"),".*"),"");
    }
    
    /**
     * STREET is preferred and ST is used only when STREET is missing; the final "" fallback keeps
     * the value non-null before trim.
     */
    protected void buildPersonAddress(X509Cert result) {
        result.personAddress = ifEmpty(
            extract(result.subjectDN.get("STREET"),".*"),
            extract(result.subjectDN.get("ST"),".*"),
            ""
        ).trim();
    }

    
    protected void buildPersonLocation(X509Cert result) {
        result.personLocation = ifEmpty(extract(result.subjectDN.get("L"),".*"),"");
    }
    
    /**
     * The base version leaves companyId null, which makes buildCertificateInfo treat the
     * certificate as Personal.
     */
    protected void buildCompanyId(X509Cert result) {
        result.companyId = null;
    }
    
    protected void buildCompanyName(X509Cert result) {
        result.companyName = ifEmpty(extract(result.subjectDN.get("O"),".*"),"");
    }

    protected void buildCompanyAddress(X509Cert result) {
        result.companyAddress = ifEmpty(
            extract(result.subjectDN.get("STREET"),".*"),
            extract(result.subjectDN.get("ST"),".*"),
            ""
        ).trim();
    }
    
    protected void buildIssuerPhoneNumber(X509Cert result) {
        result.issuerPhoneNumber = ifEmpty(extract(result.issuerDN.get("Phone"),".*"),"");
    }
    
    protected void buildIssuerMail(X509Cert result) {
        result.issuerMail = ifEmpty(extract(result.issuerDN.get("E"),".*"),"");
    }
    
    protected void buildIssuerAddress(X509Cert result) {
        result.issuerAddress = ifEmpty(extract(result.issuerDN.get("STREET"),".*"),extract(result.issuerDN.get("ST"),".*"),"").trim();
    }
    
    /**
     * The base version always leaves this null; subclasses may override it.
     */
    protected void buildIssuerCompanyId(X509Cert result) {
        result.issuerCompanyId = null;
    }
    
    protected void buildIssuerLocation(X509Cert result) {
        result.issuerLocation = ifEmpty(extract(result.issuerDN.get("L"),".*"),"");
    }
    
    protected void buildIssuerName(X509Cert result) {
        result.issuerName = ifEmpty(extract(result.issuerDN.get("CN"),".*"),"");
    }
    
    /**
     * Lists only the loaded issuer certificates, each with its issuer, subject and hexadecimal
     * serial.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName()).append("{");
        sb.append(", certificates = [");
        String delim="";
        for (X509Certificate certificate : certificates) {
            sb.append(delim).append("\n\t{");            
            sb.append("issuer = ").append(certificate.getIssuerDN());
            sb.append(", subject = ").append(certificate.getSubjectDN());
            sb.append(", serial = ").append(certificate.getSerialNumber().toString(16));
            sb.append("}");
            delim=", ";
        }
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }
    
    public X509CertGroup getGroup() {
        return group;
    }
    
    /**
     * Called by X509CertGroup when the group is created, linking this builder to the group that
     * loaded its certificates.
     */
    protected void setGroup(X509CertGroup group) {
        this.group = group;
    }
    
}
