package com.brabebex.sign.file.certificates;

import java.io.File;
import java.security.cert.X509Certificate;

import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

/**
 * The visitor of the x509 certificates from the PKCS11 drivers.
 */
public interface Visitor {

    /**
     * Called by neither search class here; only the per-driver, per-slot and per-object hooks are
     * driven by them.
     */
    void before();

    void after();
    
    /**
     * Called before driver.
     */
    void driverBefore(File driver);

    /**
     * Called after driver.
     */
    void driverAfter(File driver, Exception exception);

    /**
     * Called before slot.
     */
    void slotBefore(File driver, long slot);

    /**
     * Called after slot.
     */
    void slotAfter(File driver, long slot, Exception exception);

    /**
     * Called before object.
     */
    void objectBefore(File driver, long slot, long session, long object);

    /**
     * Called after object.
     */
    void objectAfter(File driver, long slot, long session, long object, Exception exception);

    /**
     * Information for session.
     */
    void ckSessionInfo(File driver, long slot, CK_SESSION_INFO ckSessionInfo);

    /**
     * Called once for driver.
     */
    void ckInfo(File driver, CK_INFO ckInfo);

    /**
     * Information for slot.
     */
    void ckSlotInfo(File driver, long slot, CK_SLOT_INFO ckSlotInfo);

    /**
     * Called for each X509Certificate object.
     */
    void x509Certificate(File driver, long slot, long session, long object, String ckaId, X509Certificate x509);

}
