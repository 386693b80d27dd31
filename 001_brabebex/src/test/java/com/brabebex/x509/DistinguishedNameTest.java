/*
 * Checks DistinguishedName and OidRegistry. DistinguishedName collects attribute values by OID,
 * both from a certificate's subject and from a directory name in its subject alternative name, and
 * commonOids adds lookup by short names. OidRegistry resolves names to OIDs and OIDs to names, and
 * its earlier mappings survive new registrations.
 */
package com.brabebex.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.TestCa;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.Test;

class DistinguishedNameTest {

    @Test
    void readsSubjectAndAlternativeDirectoryName() {
        // The subject repeats OU, and the alternative name holds a directory name with two OID
        // attributes.
        X509Certificate cert = TestCa.issue("CN=Ivan Petrov, OU=first, OU=second, O=Firm",
                TestCa.sanDirectoryName("2.5.4.3.100.1.1=8001010000, 2.5.4.20=00359888"));

        DistinguishedName subject = new DistinguishedName();
        subject.x500Name(cert.getSubjectX500Principal().getEncoded());
        assertEquals(List.of("Ivan Petrov"), subject.get("2.5.4.3"));
        // Both values of a repeated attribute are kept, in the order the subject gives them.
        assertEquals(List.of("first", "second"), subject.get("2.5.4.11"));
        // Before commonOids only OID keys exist; an unknown key gives an empty list, not null.
        assertTrue(subject.get("CN").isEmpty());
        subject.commonOids(Map.of("2.5.4.3", "CN", "2.5.4.10", "O", "2.5.4.7", "L"));
        assertEquals(List.of("Ivan Petrov"), subject.get("CN"));
        assertEquals(List.of("Firm"), subject.get("O"));
        // A mapping whose OID is absent from the name adds nothing, so L stays empty.
        assertTrue(subject.get("L").isEmpty());

        DistinguishedName san = new DistinguishedName();
        san.x509SAN(cert);
        assertEquals(List.of("8001010000"), san.get("2.5.4.3.100.1.1"));
        assertEquals(List.of("00359888"), san.get("2.5.4.20"));

        // The same kind of alternative name, marked critical, must still be read.
        X509Certificate critical = TestCa.issue("CN=Ivan Petrov", builder -> builder.addExtension(Extension.subjectAlternativeName, true,
                new GeneralNames(new GeneralName(new X500Name("2.5.4.20=00359777")))));
        DistinguishedName criticalSan = new DistinguishedName();
        criticalSan.x509SAN(critical);
        assertEquals(List.of("00359777"), criticalSan.get("2.5.4.20"));

        DistinguishedName none = new DistinguishedName();
        none.x509SAN(TestCa.caCertificate());
        // Reading the alternative name of the CA certificate must leave the fields empty.
        assertTrue(none.getFields().isEmpty());
    }

    @Test
    void oidRegistryBothWaysFirstNameWins() {
        assertEquals("2.5.4.3", OidRegistry.getOid("CN"));
        assertTrue(OidRegistry.getNames("2.5.4.11").containsAll(List.of("OU", "organizationUnitName", "organizationalUnitName")));
        assertEquals("2.5.4.95", OidRegistry.getOid("ldapUrl"));
        assertNull(OidRegistry.getNames("1.2.3.4.5.6"));

        OidRegistry.register("1.2.3.4.5.6", "testName", "CN");
        assertEquals("1.2.3.4.5.6", OidRegistry.getOid("testName"));
        assertEquals("2.5.4.3", OidRegistry.getOid("CN"));
        assertTrue(OidRegistry.getNames("1.2.3.4.5.6").contains("CN"));
    }
}
