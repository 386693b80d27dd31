/*
 * Searches the smart-card drivers found on the machine for X.509 certificates and reports
 * progress, errors and each certificate found. run lists the drivers from DriverSearch, then
 * passes a set of them to CertificateSearch.searchSequential together with an anonymous
 * DefaultVisitor. Its callbacks turn each driver, slot, session and object step into a text line
 * and each certificate into a CertificateBean. The search object sits in a volatile field only
 * while run is active, so that stop can halt it. On the way out, run stops the search, sends an
 * end notice and calls deleteObservers.
 */
package com.brabebex.sign.file.gui.signerframe;

import com.brabebex.sign.file.ORS;
import com.brabebex.sign.file.beans.BeanFactory;
import com.brabebex.sign.file.beans.CertificateBean;
import com.brabebex.sign.file.beans.SourceBean;
import com.brabebex.sign.file.certificates.CertificateSearch;
import com.brabebex.sign.file.certificates.impl.DefaultVisitor;
import com.brabebex.sign.file.drivers.DriverSearch;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateSmartCardORS extends ORS {
    
    private static final Logger log = Logger.getLogger(CertificateSmartCardORS.class.getName());

    private UUID journalId = UUID.randomUUID();
    /**
     * Non-null only between its creation in run and the finally block; volatile, so a stop on
     * another thread sees the current value.
     */
    private volatile CertificateSearch certificateSearch;
    
    /**
     * before and after carry no location, so they produce only the bare prefix line, while the
     * other Before callbacks report progress at growing depth.
     */
    private final DefaultVisitor visitor = new DefaultVisitor() {
        @Override
        public void after() {
            CertificateSmartCardORS.this.notifyObservers(null, null, null, null, null, null);
        }
        @Override
        public void before() {
            CertificateSmartCardORS.this.notifyObservers(null, null, null, null, null, null);
        }
        @Override
        public void driverBefore(File driver) {
            CertificateSmartCardORS.this.notifyObservers(driver, null, null, null, null, null);
        }
        @Override
        public void objectBefore(File driver, long slot, long session, long object) {
            CertificateSmartCardORS.this.notifyObservers(driver, slot, session, object, null, null);
        }
        @Override
        public void slotBefore(File driver, long slot) {
            CertificateSmartCardORS.this.notifyObservers(driver, slot, null, null, null, null);
        }
        @Override
        public void x509Certificate(File driver, long slot, long session,
                long object, String ckaId, X509Certificate x509) {
            // The first line carries the certificate's serial number; the bean built next has a
            // source that records only the driver and slot, not the session or object.
            CertificateSmartCardORS.this.notifyObservers(driver, slot, session, object, x509, null);
            SourceBean src =
                    BeanFactory.getDEFAULT().
                    buildSourceBean(driver, slot);
            CertificateBean certBean =
                    BeanFactory.getDEFAULT().
                    buildCertificateBean(x509, src);

            CertificateSmartCardORS.this.notifyObservers("смарт-карта : драйвер = " + driver + 
                "\n\t, issuer (DN)  = " + certBean.getCertificate().getIssuerDN() +
                "\n\t, subject(DN)  = " + certBean.getCertificate().getSubjectDN() +
                "\n\t, not-before = " + certBean.getCertificate().getNotBefore() +
                "\n\t, not-after  = " + certBean.getCertificate().getNotAfter());
            CertificateSmartCardORS.this.notifyObservers(certBean);
        }
        @Override
        public void objectAfter(File driver, long slot, long session, long object, Exception e) {
            // The After callbacks stay silent on success; an error is logged at SEVERE with its
            // stack trace and reported with the location known at that level.
            if (e != null) {
                log.log(Level.SEVERE, journalId + " : driver = " + driver.getName()
                    + ", slot = " + slot + ", error = " + e.getMessage(), e);
                CertificateSmartCardORS.this.notifyObservers(driver, slot, session, object, null, e.getMessage());
            }
        }
        @Override
        public void slotAfter(File driver, long slot, Exception e) {
            if (e != null) {
                log.log(Level.SEVERE, journalId + " : driver = " + driver.getName()
                        + ", slot = " + slot + ", error = " + e.getMessage(), e);
                CertificateSmartCardORS.this.notifyObservers(driver, slot, null, null, null, e.getMessage());
            }
        }
        @Override
        public void driverAfter(File driver, Exception e) {
            if (e != null) {
                log.log(Level.SEVERE, journalId + " : driver = " + driver.getName()
                        + ", error = " + e.getMessage(), e);
                CertificateSmartCardORS.this.notifyObservers(driver, null, null, null, null, e.getMessage());
            }
        }
    };

    /**
     * Builds one message with nested fields: each field is printed only when it and every field
     * before it are non-null, while the error is appended regardless. Example: slotAfter with a
     * driver file named lib.so, slot 2 and error text x passes a null session, giving the prefix,
     * then "драйвер = lib.so", "слот = 2" and "ГРЕШКА = x". A certificate passed without an object
     * id prints no serial number.
     */
    private void notifyObservers(File driver, Long slot, Long session, Long object, X509Certificate cert, String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("смарт-карта : ");
        if (driver != null) {
            sb.append("\n\t, драйвер = ").append(driver.getName());
            if (slot != null) {
                sb.append("\n\t, слот = ").append(slot);
                if (session != null) {
                    sb.append("\n\t, сесия = ").append(session);
                    if (object != null) {
                        sb.append("\n\t, обект = ").append(object);
                        if (cert != null) {
                            sb.append("\n\t, сериен номер = ").
                                    append(cert.getSerialNumber());
                        }
                    }
                }
            }
        }
        if (error != null) {
            sb.append("\n\t, ГРЕШКА = ").append(error);
        }
        notifyObservers(sb.toString());
        // The same text goes to the fine log, prefixed with the journal id.
        log.fine(journalId + " : " + sb.toString());
    }
    
    @Override
    public void run() {
        notifyObservers("смарт-карта : начало");

        try {

            notifyObservers("смарт-карта : търсе на драйвери за смарт-карти");
            List<File> foundDrivers = DriverSearch.getInstance().getDrivers();

            for (File driver : foundDrivers) {
                notifyObservers("смарт-карта : драйвер : " + driver);
            }

            notifyObservers("смарт-карта : зареждане на драйверите");
            certificateSearch = new CertificateSearch();
            // A driver listed twice above appears only once in the set given to the search.
            certificateSearch.searchSequential(
                    new HashSet<>(foundDrivers), visitor);

        } catch (Exception exc) {
            // Any failure while finding drivers or searching leaves run wrapped in a
            // RuntimeException, after the finally block has run.
            throw new RuntimeException(exc);
        } finally {
            // The search is stopped whether it finished normally or threw, and only then is the
            // field cleared.
            if (certificateSearch != null) {
                certificateSearch.stop();
            }
            certificateSearch = null;
            notifyObservers("смарт-карта : край");
            // Called after the end notice, so that notice is sent first.
            deleteObservers();
        }
    }
    
    @Override
    public void stop() {
        super.stop();
        // certificateSearch is null before run starts and after it ends, so calling stop then only
        // calls super.stop(); it is read once, as run may clear it meanwhile.
        CertificateSearch search = certificateSearch;
        if (search != null) {
            search.stop();
        }
    }
    
    /**
     * Replaces the random default id used in every log line of this instance, including those from
     * the visitor callbacks.
     */
    public void setJournalId(UUID journalId) {
        this.journalId = journalId;
    }
    
}
