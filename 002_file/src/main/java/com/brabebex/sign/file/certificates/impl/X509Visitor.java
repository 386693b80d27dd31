/*
 * Gathers the certificates reported during a search: a set of distinct certificates, and for each
 * one the set of places it was found, each place recorded as driver, slot, object and CKA_ID.
 * Certificate equality compares encoded forms, so the same certificate found on two tokens shares
 * one map key.
 */
package com.brabebex.sign.file.certificates.impl;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public class X509Visitor extends DefaultVisitor {

    protected final Set<X509Certificate> certificates = new HashSet<>();

    protected final Map<X509Certificate, Set<Pair>> certificateToCkaId = new HashMap<>();
    
    @Override
    public void x509Certificate(File driver, long slot, long session, long object, String ckaId, X509Certificate x509) {

        certificates.add(x509);

        // The set of places is created the first time a certificate is seen.
        Set<Pair> pairs = certificateToCkaId.get(x509);

        if (pairs == null) {

            pairs = new HashSet<>();

            certificateToCkaId.put(x509, pairs);

        }

        Pair pair = new Pair();

        pair.setDriver(driver);
        pair.setSlot(slot);
        pair.setObject(object);
        pair.setCkaId(ckaId);

        // Pair equality ignores slot and object, so a later report with the same driver and CKA_ID
        // leaves the first pair and its slot and object in place.
        pairs.add(pair);

    }

    /**
     * Both getters return the live internal collections, not copies.
     */
    public Set<X509Certificate> getCertificates() {
        return certificates;
    }

    public Map<X509Certificate, Set<Pair>> getCertificateToCkaId() {
        return certificateToCkaId;
    }

    /**
     * Lombok generates the getters, setters and toString for the four fields.
     */
    @Getter
    @Setter
    @ToString
    public static class Pair {

        protected File driver;
        protected long slot;
        protected long object;
        protected String ckaId;

        // identity is the driver and the CKA_ID only
        @Override
        public int hashCode() {
            // Uses the same two fields that equals compares, so equal pairs always get equal hash
            // codes.
            int hash = 3;
            hash = 23 * hash + Objects.hashCode(driver);
            hash = 23 * hash + Objects.hashCode(ckaId);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Pair other = (Pair) obj;
            if (!Objects.equals(ckaId, other.ckaId)) {
                return false;
            }
            if (!Objects.equals(driver, other.driver)) {
                return false;
            }
            return true;
        }
        
    }

}
