/*
 * Walks one PKCS#11 library through the JDK's internal PKCS11 wrapper and reports every X.509
 * certificate object it finds to a visitor. processDriver loads the library and lists the slots
 * that hold a token. processSlot opens a session on each slot and finds the certificate objects.
 * processObject reads each object's value and CKA_ID and parses the certificate. Each level calls
 * a before callback and, in a finally block, an after callback that receives the exception caught
 * at that level or null. The wrapper and the current slot, session and object live in fields set
 * by the outer loop, so the inner methods work only when called in that order.
 */
package com.brabebex.sign.file.certificates.impl;

import com.brabebex.sign.file.Stoppable;
import com.brabebex.sign.file.certificates.Visitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class CertificateSearchImpl implements Stoppable {

    private static final Logger log = Logger.getLogger(CertificateSearchImpl.class.getName());

    /**
     * Volatile because stop() is called from another thread while processDriver runs. It is
     * checked between slots, between find batches and between objects.
     */
    protected volatile boolean stopped = false;

    private final Visitor visitor;
    private final String id;
    private final File driver;

    /**
     * Boxed fields set by the enclosing loop just before the inner method runs; they are unboxed
     * when passed to the visitor, so they must be set by then.
     */
    private Long object;
    private Long slot;
    private Long session;
    
    private PKCS11 currentPkcs11;
    private CertificateFactory certificateFactory;

    /**
     * The certificate factory is obtained first, and its checked exception is rethrown unchecked,
     * so a failed instance is never built.
     */
    public CertificateSearchImpl(String id, Visitor visitor, File driver) {
       
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ex) {
            throw new RuntimeException(ex);
        }
        
        Objects.requireNonNull(id, "id is null?!");
        Objects.requireNonNull(visitor, "visitor is null?!");
        Objects.requireNonNull(driver, "driver is null?!");

        this.id = id;
        this.visitor = visitor;
        this.driver = driver;
    }

    /**
     * Any failure in reading, decoding or parsing is stored and handed to objectAfter rather than
     * thrown. An exception thrown by objectAfter itself leaves this method and becomes the slot's
     * error.
     */
    protected void processObject() {

        // Returning before objectBefore means a skipped object gets neither callback.
        if (stopped) {
            return;
        }
        
        Exception error = null;

        try {

            log.log(Level.FINE, "{0}: slot = {1}, object = {2}, before-object", new Object[]{id, slot, object});

            visitor.objectBefore(driver, slot, session, object);

            // The attributes are created without values for C_GetAttributeValue to fill in. Index
            // 0 is read as the DER certificate and index 1 as the id below, so their order
            // matters.
            CK_ATTRIBUTE attrs[] = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID)
            };

            log.log(Level.FINE, "{0}: slot = {1}, object = {2}, attribute values", new Object[]{id, slot, object});

            currentPkcs11.C_GetAttributeValue(session, object, attrs);

            String ckaId = Base64.getEncoder().encodeToString(attrs[1].getByteArray());
            X509Certificate x509 = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(attrs[0].getByteArray()));

            log.log(Level.FINE, "{0}: slot = {1}, object = {2}, x509Certificate", new Object[]{id, slot, object});

            visitor.x509Certificate(driver, slot, session, object, ckaId, x509);

        } catch (Exception e) {

            error = e;

        } finally {

            log.log(Level.FINE, "{0}: slot = {1}, object = {2}, after-object", new Object[]{id, slot, object});

            visitor.objectAfter(driver, slot, session, object, error);

        }

    }

    /**
     * The inner finally blocks end the find operation and close the session before slotAfter runs.
     * Any exception from those steps or from the objects is passed to slotAfter.
     */
    protected void processSlot() {

        Exception error = null;

        try {

            log.log(Level.FINE, "{0}: slot = {1}, before-slot", new Object[]{id, slot, });

            visitor.slotBefore(driver, slot);

            // Reset first so that, if C_OpenSession fails, the finally below does not close the
            // previous slot's session.
            session = null;

            try {

                log.log(Level.FINE, "{0}: slot = {1}, open session", new Object[]{id, slot});

                // No notify callback: with one, JDK 17's native C_OpenSession crashed the JVM on
                // the slots of a SoftHSM2 token.
                session = currentPkcs11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, id, null);

                log.log(Level.FINE, "{0}: slot = {1}, session = {2}", new Object[]{id, slot, session});
                
                log.log(Level.FINE, "{0}: slot = {1}, ckSessionInfo", new Object[]{id, slot});
                
                visitor.ckSessionInfo(driver, slot, currentPkcs11.C_GetSessionInfo(session));

                log.log(Level.FINE, "{0}: slot = {1}, find objects, init", new Object[]{id, slot});

                // The template matches only objects whose class is certificate and whose
                // certificate type is X.509.
                currentPkcs11.C_FindObjectsInit(session,
                        new CK_ATTRIBUTE[]{
                            new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
                            new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509)
                        });

                try {

                    log.log(Level.FINE, "{0}: slot = {1}, find objects", new Object[]{id, slot});

                    // count doubles before each call, so the requests are 10, 20, 40 and so on,
                    // and the search ends at the first batch smaller than the request. With 25
                    // objects the calls return 10 (a full batch) and then 15 of 20, giving 25
                    // handles.
                    int count = 5;

                    long objects[] = new long[0];
                    long found[] = null;

                    // C_FindObjects continues the search, so every batch is kept
                    while (found == null || found.length == count) {

                        // Returning here still runs the finally blocks: the find is ended, the
                        // session is closed and slotAfter gets a null error.
                        if (stopped) {
                            return;
                        }

                        count *= 2;

                        found = currentPkcs11.C_FindObjects(session, count);

                        long merged[] = Arrays.copyOf(objects, objects.length + found.length);
                        System.arraycopy(found, 0, merged, objects.length, found.length);
                        objects = merged;

                    }

                    log.log(Level.FINE, "{0}: slot = {1}, objects = {2}", new Object[]{id, slot, Arrays.toString(objects)});

                    // All handles are gathered before any object is read, and C_FindObjectsFinal
                    // runs only after every object has been processed.
                    for (long currentObject : objects) {
                        
                        if (stopped) {
                            break;
                        }

                        // processObject reads the handle from this field, so it must be set first.
                        object = currentObject;

                        processObject();

                    }

                } finally {

                    log.log(Level.FINE, "{0}: slot = {1}, find objects, final", new Object[]{id, slot});

                    currentPkcs11.C_FindObjectsFinal(session);

                }

            } finally {

                // session is non-null only when C_OpenSession returned.
                if (session != null) {

                    log.log(Level.FINE, "{0}: slot = {1}, close session", new Object[]{id, slot});

                    currentPkcs11.C_CloseSession(session);

                }

            }

        } catch (Exception e) {

            error = e;

        } finally {

            log.log(Level.FINE, "{0}: slot = {1}, after-slot", new Object[]{id, slot});
            
            visitor.slotAfter(driver, slot, error);

        }

    }

    /**
     * Synchronized so that only one walk runs on this instance at a time, since the walk keeps its
     * state in fields. stop() is not synchronized and can still run during a walk.
     */
    public synchronized void processDriver() {

        log.log(Level.FINE, "{0}: driver = {1}", new Object[]{id, driver});
        log.log(Level.FINE, "{0}: visitor = {1}", new Object[]{id, visitor});

        Exception exception = null;

        try {

            log.log(Level.FINE, "{0}: before-driver", new Object[]{id});

            visitor.driverBefore(driver);

            CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();

            log.log(Level.FINE, "{0}: create pkcs11-wrapper", new Object[]{id});

            currentPkcs11 = PKCS11.getInstance(driver.getAbsolutePath(), "C_GetFunctionList", initArgs, false);

            log.log(Level.FINE, "{0}: ckInfo", new Object[]{id});
            
            visitor.ckInfo(driver, currentPkcs11.C_GetInfo());

            log.log(Level.FINE, "{0}: get slots", new Object[]{id});

            // true asks only for slots that have a token present.
            long slots[] = currentPkcs11.C_GetSlotList(true);

            log.log(Level.FINE, "{0}: slots = {1}", new Object[]{id, Arrays.toString(slots)});

            for (long currentSlot : slots) {

                if (stopped) {

                    break;

                }

                // Set before ckSlotInfo and processSlot, which read the slot from this field.
                slot = currentSlot;

                log.log(Level.FINE, "{0}: slot = {1}, ckSlotInfo", new Object[]{id, slot});
                
                visitor.ckSlotInfo(driver, slot, currentPkcs11.C_GetSlotInfo(slot));

                processSlot();

            }

        } catch (Exception e) {

            exception = e;

        } finally {

            log.log(Level.FINE, "{0}: after-driver", new Object[]{id});

            // Runs on success, on failure and after a stop, so every driverBefore is matched.
            visitor.driverAfter(driver, exception);

        }

    }

    /**
     * Only sets the flag. A native call already in progress is not interrupted, and the flag takes
     * effect at the next check.
     */
    @Override
    public void stop() {

        stopped = true;

    }

}
