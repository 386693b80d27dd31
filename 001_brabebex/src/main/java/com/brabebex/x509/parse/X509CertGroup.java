/*
 * Defines a fixed set of certificate provider groups, each pairing a classpath folder with its own
 * X509CertBuilder and a test flag. Creating a group loads numbered .cer files from that folder,
 * drops those CrlChecker reports as NOT_VALID and fills the builder's issuer list; build then
 * links the builder back to the group. The static lookups scan the groups in VALUES order and use
 * the first whose builder finds a signer for the given certificate, so production groups, listed
 * first, take precedence over test ones. All loading happens during class initialization.
 */
package com.brabebex.x509.parse;

import com.brabebex.x509.CrlChecker;
import com.brabebex.x509.Status;
import com.brabebex.x509.parse.builders.BankserviceBuilder;
import com.brabebex.x509.parse.builders.EvrotrustBuilder;
import com.brabebex.x509.parse.builders.InfonotaryBuilder;
import com.brabebex.x509.parse.builders.MitkoBuilder;
import com.brabebex.x509.parse.builders.SepBuilder;
import com.brabebex.x509.parse.builders.SpektarBuilder;
import com.brabebex.x509.parse.builders.StampItBuilder;
import com.brabebex.x509.parse.builders.TsankoBuilder;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class X509CertGroup {
 
    private static final Logger log = Logger.getLogger(X509CertGroup.class.getName());
    
    /**
     * Assigned in the static block below, after every constant has been built, so it is still null
     * while the constants' constructors run.
     */
    private static final X509CertGroup[] VALUES;
    
    public static final X509CertGroup BANKSERVICE = build("prod/BankService", new BankserviceBuilder());
    
    public static final X509CertGroup EVROTRUST = build("prod/Evrotrust", new EvrotrustBuilder());
    
    public static final X509CertGroup INFONOTARY = build("prod/InfoNotary", new InfonotaryBuilder());

    public static final X509CertGroup STAMPIT = build("prod/StampIt", new StampItBuilder());
    
    public static final X509CertGroup SPEKTAR = build("prod/Spektar", new SpektarBuilder());    
    
    public static final X509CertGroup SEP = build("prod/Sep", new SepBuilder());
    
    // test environment
    
    public static final X509CertGroup TEST_BANKSERVICE = build("test/BankService", new BankserviceBuilder(), true);

    public static final X509CertGroup TEST_EVROTRUST = build("test/Evrotrust", new EvrotrustBuilder(), true);
    
    public static final X509CertGroup TEST_INFONOTARY = build("test/InfoNotary", new InfonotaryBuilder(), true);

    public static final X509CertGroup TEST_STAMPIT = build("test/StampIt", new StampItBuilder(), true);
    
    public static final X509CertGroup TEST_SPEKTAR = build("test/Spektar", new SpektarBuilder(), true);
    
    public static final X509CertGroup TEST_SEP = build("test/Sep", new SepBuilder(), true);
    
    public static final X509CertGroup TSANKO = build("test/DevOne", new TsankoBuilder(), true);       
   
    public static final X509CertGroup MITKO = build("test/DevTwo", new MitkoBuilder(), true);       
   
    /**
     * Creates the group, which loads its certificates, and only then sets the builder's
     * back-reference so that buildCertificateInfo can report forTesting.
     */
    private static X509CertGroup build(String path, X509CertBuilder builder, boolean forTesting) { 
        X509CertGroup result = new X509CertGroup(path,builder,forTesting);
        result.getBuilder().setGroup(result);
        return result;
    }
   
    private static X509CertGroup build(String path, X509CertBuilder builder) { return build(path, builder, false); }
    
    static {
        VALUES = new X509CertGroup[] { 
            BANKSERVICE, EVROTRUST, INFONOTARY, STAMPIT, SPEKTAR, SEP,
            // test environment
            TEST_BANKSERVICE, TEST_EVROTRUST, TEST_INFONOTARY, TEST_STAMPIT, TEST_SPEKTAR, TEST_SEP, TSANKO, MITKO
        };        
    }
    
    /**
     * Accepts either the toString form or the resource path, e.g. "prod/Evrotrust"; an unknown
     * value throws instead of returning null.
     */
    public static X509CertGroup valueOf(String certProvider) { 
        for (X509CertGroup value : VALUES) {
            if (value.toString().equals(certProvider) || value.name.equals(certProvider))
                return value;
        }
        throw new RuntimeException("enum iter=\"" + certProvider + "\" does not exists ");
    }
    
    private final String name;
    
    private final X509CertBuilder builder;
    
    private final boolean forTesting;

    public X509CertBuilder getBuilder() { return builder; }
    
    public boolean isForTesting() { return forTesting; }

    private X509CertGroup(String path, X509CertBuilder builder, boolean forTesting) {
        this.name = path;
        this.builder = builder;
        this.forTesting = forTesting;
        load();
        log.fine(String.format("name = %s, builder = %s, forTesting = %s\n",name,builder,forTesting));
    }
 
    private X509CertGroup(String path, X509CertBuilder builder) { this(path, builder, false);}
    
    public static X509CertGroup[] values() { return VALUES; }

    /**
     * Reads /certificates/<name>/1.cer, 2.cer and so on, stopping at the first missing index, so a
     * gap such as 1, 2, 4 loads only 1 and 2; at most 999 files are tried.
     */
    private void load(){
        
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X509");
        } catch (CertificateException ex) {
            throw new RuntimeException("certificateFactory?!",ex);
        }
        
        Set<X509Certificate> passed = new HashSet<>();
        
        for(int i=1;i < 1000; i++) {
            InputStream is = null;
            String resource = "/certificates/" + name + "/" + i + ".cer";
            try{
                is = X509CertGroup.class.getResourceAsStream(resource);
                if (is != null) {
                    X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(is);
                    // Set membership uses X509Certificate equality, so the same certificate stored
                    // under two file names is logged and added only once.
                    if (passed.add(certificate)) {
                        Status status = CrlChecker.check(certificate);
                        // Any status other than NOT_VALID lets the certificate into the builder's
                        // issuer list.
                        if (Status.STATUS.NOT_VALID != status.getStatus())
                            builder.getCertificates().add(certificate);
                        else 
                            log.log(Level.WARNING, "crl status : {0}", status);
                    } else {
                        log.log(Level.WARNING, "duplicated : {0}", resource);
                    }                    
                } else {
                    break;
                }
            }catch(Exception ex) {
                // A file that fails to parse or check is logged and skipped, and loading continues
                // with the next index.
                log.log(Level.SEVERE, "resource = " + resource,ex);
            } finally {
               if (is != null) {
                    try{
                        is.close();
                    }catch(Exception ex) {/*CONTINUE*/}
               }
            }
        }
    }

    /**
     * Returns null when no group's issuer list holds a signer; otherwise the chosen group's
     * builder rebuilds the chain from its own list.
     */
    public static X509Cert getCertificateInfo(X509Certificate aCertificate) {
        X509Cert temp = null;
        for (X509CertGroup VALUE : VALUES) {
            if (VALUE.builder.getParentCertificate(aCertificate) != null) {
                temp = VALUE.builder.buildCertificateInfo(aCertificate);
                break;
            }
        }
        return temp;
    }
    
    /**
     * Uses the same first-match order as getCertificateInfo but returns the group itself.
     */
    public static X509CertGroup getCertificateType(X509Certificate aCertificate) {
        X509CertGroup temp = null;
        for (X509CertGroup VALUE : VALUES) {
            if (VALUE.builder.getParentCertificate(aCertificate) != null) {
                temp = VALUE;
                break;
            }
        }
        return temp;
    }

    /**
     * Returns the signer from the first group that has one, or null when none does.
     */
    public static X509Certificate getParentCertificate(X509Certificate aCertificate) {
        X509Certificate temp = null;
        for (X509CertGroup VALUE : VALUES) {
            temp = VALUE.builder.getParentCertificate(aCertificate);
            if (temp != null)
                break;
        }
        return temp;
    }
    
    @Override
    public String toString() {
        return "X509CertGroup{" + "name=" + this.name + ", forTesting=" + forTesting + '}';
    }
 
    
}
