/*
 * Loads a local keystore file with a password by trying PKCS12, then JKS, then JCEKS, stopping at
 * the first type that loads, and reports each X.509 certificate the store holds. The file and
 * password must be set through the setters before run is called, while journalId only tags log
 * lines. Progress goes out as text through notifyObservers, and each certificate also goes out as
 * a CertificateBean tied to a SourceBean built from the file, the store type, the alias and the
 * password. Any failure, including a missing file or password, leaves run as a RuntimeException,
 * and the closing notice is sent in every case.
 */
package com.brabebex.sign.file.gui.signerframe;

import com.brabebex.sign.file.ORS;
import com.brabebex.sign.file.beans.BeanFactory;
import com.brabebex.sign.file.beans.CertificateBean;
import com.brabebex.sign.file.beans.SourceBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateLocalFileORS extends ORS {
    
    private static final Logger log = Logger.getLogger(CertificateLocalFileORS.class.getName());

    /**
     * A random default lets the log lines of one run be grouped even when setJournalId is never
     * called.
     */
    private UUID journalId = UUID.randomUUID();
    private File localkeystore;
    private char[] password;

    @Override
    public void run() {	

        // ks stays null until a load succeeds, and each later attempt runs only while it is still
        // null, so the first type that loads wins.
        KeyStore ks = null;
        try {

            notifyObservers("файл : начало");
            log.log(Level.FINE, "{0} : local-keystore = {1}",new Object[]{journalId, localkeystore});
            log.log(Level.FINE, "{0} : password = ...", new Object[]{journalId});

            // A null file or password throws NullPointerException here, which the outer catch
            // wraps like any other failure.
            Objects.requireNonNull(localkeystore,
                "Не е избран файл | No file");
            Objects.requireNonNull(password,
                "Не е въведена парола | No password");

            // Проверка за pkcs12 формат
            try {
                if (ks == null) {
                    notifyObservers("файл : проверка за pkcs12 формат");
                    log.log(Level.FINE, "{0} : try pkcs12-type", new Object[]{journalId});
                    ks = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream(localkeystore)) {
                        ks.load(fis, password);
                    }
                }
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
                // A wrong password and a wrong format both land here; the cause is only logged,
                // and resetting ks lets the JKS attempt run.
                log.log(Level.WARNING,
                        journalId + " : not pkcs12 or bad password",
                        e);
                ks = null;
            }

            // Проверка за jks формат
            try {
                if (ks == null) {
                    notifyObservers("файл : проверка за jks формат");
                    log.log(Level.FINE, "{0} : try jks-type", new Object[]{journalId});
                    ks = KeyStore.getInstance("JKS");
                    try (FileInputStream fis = new FileInputStream(localkeystore)) {
                        ks.load(fis, password);
                    }
                }
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
                log.log(Level.WARNING,
                        journalId + " : not jks or bad password",
                        e);
                ks = null;
            }

            // Проверка за jceks формат
            try {
                if (ks == null) {
                    notifyObservers("файл : проверка за jceks формат");
                    log.log(Level.FINE, "{0} : try jceks-type", new Object[]{journalId});
                    ks = KeyStore.getInstance("JCEKS");
                    try (FileInputStream fis = new FileInputStream(localkeystore)) {
                        ks.load(fis, password);
                    }
                }
            } catch (Exception e) {
                // Unlike the two attempts above, this one catches any Exception, so even an
                // unexpected runtime error from the provider falls through to the bad-combination
                // check below.
                log.log(Level.WARNING,
                        journalId + " : not jceks or bad password",
                        e);
                ks = null;
            }

            log.log(Level.FINE, "{0} : keystore = {1}", new Object[]{journalId, ks});

            // Example: a file that loads as none of the three types with this password logs three
            // warnings and ends here; the outer catch then wraps this exception once more.
            if (ks == null) {
                throw new RuntimeException("Лоша комбинация файл/парола | Bad keystore/password");
            }

            if (ks != null) {
                Enumeration<String> aliases = ks.aliases();
                // Every alias is announced, but only an entry whose certificate is an
                // X509Certificate produces a bean; other entries yield just the alias notice.
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    notifyObservers("файл : кратко-име = " + alias);

                    Certificate cert = ks.getCertificate(alias);
                    if (cert != null && cert instanceof X509Certificate) {
                        // ks.getType() passes on which of the three attempts actually loaded the
                        // file.
                        SourceBean src =
                                BeanFactory.getDEFAULT().
                                buildSourceBean(localkeystore, ks.getType(),
                                alias, password);
                        CertificateBean certBean =
                                BeanFactory.getDEFAULT().
                                buildCertificateBean((X509Certificate) cert, src);

                        notifyObservers("файл : кратко-име = " + alias + 
                            "\n\t, издател (DN)  = " + certBean.getCertificate().getIssuerDN() +
                            "\n\t, собственик(DN)  = " + certBean.getCertificate().getSubjectDN() +
                            "\n\t, дата-от = " + certBean.getCertificate().getNotBefore() +
                            "\n\t, дата-до  = " + certBean.getCertificate().getNotAfter());
                        // For each certificate, the text summary is sent first and the bean after
                        // it.
                        notifyObservers(certBean);
                    }
                }
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        } finally {
            // Sent on success and failure alike, after any bean and before an exception leaves
            // run.
            notifyObservers("файл : край ");
        }
    }
    
    public void setJournalId(UUID journalId) {
        this.journalId = journalId;
    }

    public void setLocalkeystore(File localkeystore) {
        this.localkeystore = localkeystore;
    }

    /**
     * Stores the caller's array itself, not a copy, so changes the caller makes to it before run
     * are seen by run.
     */
    public void setPassword(char[] password) {
        this.password = password;
    }
}
