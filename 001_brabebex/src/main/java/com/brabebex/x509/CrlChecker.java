/*
 * Decides whether a certificate is revoked by fetching every CRL named in its distribution points
 * and checking the certificate against each one. Downloaded CRLs are cached per normalized URI
 * together with their fetch time and are fetched again after the reload interval. The static check
 * entry point sends all callers through one shared instance. checkX509Certificate is synchronized,
 * so only one thread at a time touches the two cache maps.
 */
package com.brabebex.x509;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CrlChecker {
    private static final Logger log=Logger.getLogger(CrlChecker.class.getName());
    /**
     * 6 h is 6 × 60 × 60 × 1000 = 21,600,000 ms; the two timeouts are 15,000 ms each and are
     * narrowed to int when passed to the download.
     */
    public static final long DEFAULT_RELOAD_INTERVAL=6*60*60*1000L;            // 6h
    public static final long DEFAULT_READ_TIMEOUT=15*1000L;                    // 15sec
    public static final long DEFAULT_CONNECT_TIMEOUT=15*1000L;                 // 15sec
    private static final CrlChecker SINGLETON=new CrlChecker();
    private final HashMap<URI,X509CRL> crlDownloaded=new HashMap<>();
    private final HashMap<URI,Long> crlDownloadTime=new HashMap<>();
    private final long reloadTimeout;
    private final long readTimeout;
    private final long connectTimeout;
    
    public CrlChecker(long reloadTimeout,long readTimeout,long connectTimeout) {
        this.reloadTimeout=reloadTimeout;
        this.readTimeout=readTimeout;
        this.connectTimeout=connectTimeout;
    }
    public CrlChecker() {
        this(DEFAULT_RELOAD_INTERVAL,DEFAULT_READ_TIMEOUT,DEFAULT_CONNECT_TIMEOUT);
    }
    
    // cached per URI, reloaded once reloadTimeout has passed
    private X509CRL download(URI uri) throws IOException, CRLException{
        X509CRL result=crlDownloaded.get(uri);
        // A CRL loaded at time t is reused until now exceeds t + reloadTimeout, which is t +
        // 21,600,000 ms by default. The time lookup is reached only when a CRL is cached, and both
        // maps are filled together.
        if((result==null)||(System.currentTimeMillis()>(reloadTimeout+crlDownloadTime.get(uri)))){
            byte[] bytes=X509Toolkit.download(uri, (int)connectTimeout,(int)readTimeout);
            result=X509Toolkit.readX509Crl(bytes);
            // A null parse result is neither cached nor allowed to replace the older entry, but it
            // is still returned, so that call treats the URI as having no CRL.
            if(result!=null){
                crlDownloaded.put(uri, result);
                crlDownloadTime.put(uri, System.currentTimeMillis());
            }
        }
        return result;
    }
    
    public synchronized Status checkX509Certificate(X509Certificate x509Certificate) {
        Objects.requireNonNull(x509Certificate,"x509Certificate is null?!");
        String id=UUID.randomUUID().toString();
        log.log(Level.INFO, "{0} : start", id);
        log.log(Level.INFO, "{0} : x509Certificate = {1}", new Object[]{id, X509Toolkit.base64(x509Certificate)});
        log.log(Level.INFO, "{0} : thumbprint = {1}", new Object[]{id, X509Toolkit.sha1(x509Certificate)});

        Status result=new Status();
        result.setStatus(Status.STATUS.UNKNOWN);
        result.getMessages().add("journal = "+id);
        result.getMessages().add("cert = "+X509Toolkit.sha1(x509Certificate));
        try {
            List<URI> crlUriList=X509Toolkit.findCrlAddresses(x509Certificate);
            result.getMessages().add("crls = "+crlUriList);
            log.log(Level.INFO, "{0} : crl-addresses = {1}",new Object[]{id, crlUriList});
            for(URI crlUri:crlUriList){
                crlUri=crlUri.normalize();
                X509CRL x509Crl=null;
                try {
                    x509Crl=download(crlUri);
                } catch(Exception ex){
                    log.log(Level.WARNING,"bad crl : "+crlUri,ex);
                    result.getMessages().add("bad crl = "+crlUri);
                }
                if(x509Crl!=null){
                    // NOT_VALID sticks once set, whatever later URIs say; a CRL that does not list
                    // the certificate only upgrades UNKNOWN to VALID. With no addresses or no
                    // usable CRL the result stays UNKNOWN.
                    if(x509Crl.isRevoked(x509Certificate)){
                        result.setStatus(Status.STATUS.NOT_VALID);
                        result.getMessages().add("crl = "+crlUri+" : REVOKED");
                    } else if(result.getStatus()!=Status.STATUS.NOT_VALID){
                        result.setStatus(Status.STATUS.VALID);
                    }
                    
                }
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE,"{"+id+"} : error",ex);
            result.setStatus(Status.STATUS.UNKNOWN);
            result.getMessages().add("error = "+ex.getMessage());
        } finally{
            log.log(Level.INFO, "{0} : result = {1}", new Object[]{id, result});
            log.log(Level.INFO, "{0} : end", id);
        }
        return result;
    }
    
    public static Status check(X509Certificate x509){
        return SINGLETON.checkX509Certificate(x509);
    }
}
