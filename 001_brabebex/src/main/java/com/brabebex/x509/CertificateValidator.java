/*
 * Runs one certificate through a chain of checks and collects the verdict and a trail of messages
 * in a Status. The steps are: find the issuer, check the validity period, ask OCSP, then fall back
 * to CRLs. validate must be called before the status getters return anything. Each step overwrites
 * the shared status, and a later step runs only while that status is not NOT_VALID. An exception
 * in any step is logged and turns the verdict into UNKNOWN.
 */
package com.brabebex.x509;

import com.brabebex.x509.parse.X509CertGroup;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateValidator {
    private static final Logger log=Logger.getLogger(CertificateValidator.class.getName());
    protected final X509Certificate x509;
    protected X509Certificate x509Issuer;
    protected Status status;
    protected Status ocspStatus;
    protected Status crlStatus;
    
    /**
     * The pattern puts the literal letters D, T and Z around the date and time fields and appends
     * the zone name.
     */
    protected static SimpleDateFormat longFormat=new SimpleDateFormat( "'D'yyyy-MM-dd'T'HH:mm:ss.SSS'Z'zz");
    
    public CertificateValidator(X509Certificate x509) {
        Objects.requireNonNull(x509,"x509 is null?!");
        this.x509=x509;
    }
    
    /**
     * Issuer lookup is delegated to X509CertGroup. When no issuer is found the result is
     * NOT_VALID, which stops every later step and leaves x509Issuer null.
     */
    private void findIssuer() {
        x509Issuer=X509CertGroup.getParentCertificate(x509);
        if(x509Issuer==null){
            status.setStatus(Status.STATUS.NOT_VALID);
            status.getMessages().add("no issuer-cert");
        } else{
            status.setStatus(Status.STATUS.VALID);
            status.getMessages().add("issuer-cert = "+X509Toolkit.toString(x509Issuer));
        }
    }
    private void checkActive() {
        Date validOn=new Date();
        // SimpleDateFormat is not thread-safe, so each call formats with its own copy.
        SimpleDateFormat format=(SimpleDateFormat) longFormat.clone();
        // Both bounds are inclusive: the certificate counts as active at the exact notBefore and
        // notAfter millisecond and fails only when now lies strictly outside them.
        if((validOn.getTime() > x509.getNotAfter().getTime()) || (validOn.getTime() < x509.getNotBefore().getTime())) {
            status.setStatus(Status.STATUS.NOT_VALID);
            status.getMessages().add("not active on "+format.format(validOn));
        } else{
            status.setStatus(Status.STATUS.VALID);
            status.getMessages().add("active on "+format.format(validOn));
        }
        
    }
    private void checkOcsp() {
        ocspStatus=null;
        if(x509Issuer!=null){
            ocspStatus=OcspChecker.check(x509,x509Issuer);
            status.setStatus(ocspStatus.getStatus());
            status.getMessages().add("ocsp-status = "+ocspStatus);
        }
    }
    private void checkCrl() {
        crlStatus=null;
        // CRLs are consulted only when OCSP was skipped or answered UNKNOWN; an OCSP VALID answer
        // stands as the final word.
        if((ocspStatus==null)||(ocspStatus.getStatus()==Status.STATUS.UNKNOWN)){
            crlStatus=CrlChecker.check(x509);
            status.setStatus(crlStatus.getStatus());
            status.getMessages().add("crl-status = "+crlStatus);
        }
    }
    
    public void validate() {
        Objects.requireNonNull(x509,"x509 is null?!");
        String id=UUID.randomUUID().toString();
        log.log(Level.INFO, "{0} : start", id);
        log.log(Level.INFO, "{0} : x509Certificate = {1}", new Object[]{id, X509Toolkit.base64(x509)});
        log.log(Level.INFO, "{0} : thumbprint = {1}", new Object[]{id, X509Toolkit.sha1(x509)});
        try{
            status=new Status();
            status.setStatus(Status.STATUS.UNKNOWN);
            status.getMessages().add("cert = "+X509Toolkit.toString(x509));
            log.log(Level.INFO, "{0} : find issuer", id);
            findIssuer();
            // Each step sets status to VALID on success, which lets the next gate pass, so the
            // final verdict is whatever the last step that ran reported.
            if( Status.STATUS.NOT_VALID!=status.getStatus() ){
                log.log(Level.INFO, "{0} : active", id);
                checkActive();
            }
            if( Status.STATUS.NOT_VALID!=status.getStatus() ){
                log.log(Level.INFO, "{0} : ocsp", id);
                checkOcsp();
            }
            if( Status.STATUS.NOT_VALID!=status.getStatus() ){
                log.log(Level.INFO, "{0} : crl", id);
                checkCrl();
            }
        } catch(Exception ex){
            log.log(Level.WARNING,"{"+id+"} : error",ex);
            status.setStatus(Status.STATUS.UNKNOWN);
            status.getMessages().add("error = "+ex.getMessage());
        } finally{
            log.log(Level.INFO, "{0} : result = {1}", new Object[]{id, status});
            log.log(Level.INFO, "{0} : end", id);
        }
    }
    
    /**
     * Builds a fresh validator, runs it and renders the verdict followed by one line per message,
     * each line starting with a space and ending in a semicolon. For example, the verdict VALID is
     * followed by a line such as " cert = ...;".
     */
    public static String check(X509Certificate cert){
        CertificateValidator certificateValidator=new CertificateValidator(cert);
        certificateValidator.validate();
        StringBuilder sb=new StringBuilder();
        Status status=certificateValidator.getStatus();
        sb.append(status.getStatus());
        for(String message:status.getMessages()){
            sb.append("\n ").append(message).append(";");
        }
        return sb.toString();
    }
    
    public X509Certificate getX509() {
        return x509;
    }
    public X509Certificate getX509Issuer() {
        return x509Issuer;
    }

    public Status getStatus() {
        return status;
    }
    public Status getOcspStatus() {
        return ocspStatus;
    }
    public Status getCrlStatus() {
        return crlStatus;
    }

    
}
