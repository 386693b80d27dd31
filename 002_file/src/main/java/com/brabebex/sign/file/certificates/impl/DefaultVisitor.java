/*
 * Gives an empty body for every Visitor callback, so a subclass overrides only the events it
 * needs; X509Visitor overrides just x509Certificate. Every other event is ignored.
 */
package com.brabebex.sign.file.certificates.impl;

import com.brabebex.sign.file.certificates.Visitor;

import java.io.File;
import java.security.cert.X509Certificate;

import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

public class DefaultVisitor implements Visitor {

    @Override
    public void driverBefore(File driver) {
    }

    /**
     * exception is null when the driver finished without error; it is ignored here like the other
     * events.
     */
    @Override
    public void driverAfter(File driver, Exception exception) {
    }

    @Override
    public void slotBefore(File driver, long slot) {
    }

    @Override
    public void slotAfter(File driver, long slot, Exception exception) {
    }

    @Override
    public void objectBefore(File driver, long slot, long session, long object) {
    }

    @Override
    public void objectAfter(File driver, long slot, long session, long object, Exception exception) {
    }

    @Override
    public void ckSessionInfo(File driver, long slot, CK_SESSION_INFO ckSessionInfo) {
    }

    @Override
    public void ckInfo(File driver, CK_INFO ckInfo) {
    }

    @Override
    public void ckSlotInfo(File driver, long slot, CK_SLOT_INFO ckSlotInfo) {
    }

    @Override
    public void x509Certificate(File driver, long slot, long session, long object, String ckaId, X509Certificate x509) {
    }

    @Override
    public void before() {
    }

    @Override
    public void after() {
    }

}
