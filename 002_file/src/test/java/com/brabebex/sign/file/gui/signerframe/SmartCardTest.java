/*
 * Checks the smart-card path against a SoftHSM2 token that TestKeys.token sets up once.
 * WindowsImpl finds the driver link, CertificateSearch goes through the drivers and hands what it
 * finds to an X509Visitor, and FileSignerORS signs with the token key using the PIN set on the
 * source bean. The last test runs the whole card search job when no drivers are available.
 */
package com.brabebex.sign.file.gui.signerframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.sign.file.TestKeys;
import com.brabebex.sign.file.beans.BeanFactory;
import com.brabebex.sign.file.beans.CertificateBean;
import com.brabebex.sign.file.beans.SourceSmartCardBean;
import com.brabebex.sign.file.certificates.CertificateSearch;
import com.brabebex.sign.file.certificates.impl.X509Visitor;
import com.brabebex.sign.file.drivers.DriverSearch;
import com.brabebex.sign.file.drivers.impl.WindowsImpl;
import com.brabebex.xml.XmlToolkit;
import com.brabebex.xml.XmlValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SoftHSM2 stands in for the card; the variable Path names the folder of its softhsm2.dll link. */
class SmartCardTest {

    /**
     * Slot the token received, compared with the slot that the search reports.
     */
    static long slot;

    @BeforeAll
    static void token() throws Exception {
        // The program reaches the platform search through DriverSearch first, which loads its
        // implementations; loading WindowsImpl before it would run BaseImpl before its logger.
        DriverSearch.getInstance();
        slot = TestKeys.token();
    }

    @Test
    void windowsSearchFindsListedDriversOnly() throws Exception {
        // A file next to the link that is not a listed driver name must be skipped.
        File other = new File(TestKeys.DRIVER.getParentFile(), "unknown.dll");
        other.createNewFile();
        // Only the SoftHSM2 link is returned.
        assertEquals(List.of(TestKeys.DRIVER), new WindowsImpl().getDrivers());
    }

    @Test
    void searchFindsTheTokenCertificate() {
        // Sequential and parallel searches must find the same single certificate.
        for (boolean parallel : new boolean[]{false, true}) {
            X509Visitor visitor = new X509Visitor();
            Set<File> drivers = new HashSet<>(new WindowsImpl().getDrivers());
            if (parallel) {
                new CertificateSearch().searchParallel(drivers, visitor);
            } else {
                new CertificateSearch().searchSequential(drivers, visitor);
            }
            assertEquals(Set.of(TestKeys.CARD_CERTIFICATE), visitor.getCertificates());
            // Each certificate maps to where its key lives: the driver, the slot and the CKA_ID in
            // base64.
            X509Visitor.Pair pair = visitor.getCertificateToCkaId().get(TestKeys.CARD_CERTIFICATE).iterator().next();
            assertEquals(slot, pair.getSlot());
            assertEquals(TestKeys.DRIVER, pair.getDriver());
            assertTrue(Base64.getDecoder().decode(pair.getCkaId()).length > 0, pair.getCkaId());
        }

        // An empty driver set is rejected before any search starts.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new CertificateSearch().searchSequential(new HashSet<>(), new X509Visitor()));
        assertEquals("Няма драйвери | No drivers", e.getMessage());

        CertificateSearch stopped = new CertificateSearch();
        // Stopping before the search makes the parallel search find nothing.
        stopped.stop();
        X509Visitor visitor = new X509Visitor();
        stopped.searchParallel(new HashSet<>(List.of(TestKeys.DRIVER)), visitor);
        assertTrue(visitor.getCertificates().isEmpty());
    }

    @Test
    void signsWithTheCardKey(@TempDir Path dir) throws Exception {
        File input = dir.resolve("in.xml").toFile();
        Files.writeString(input.toPath(), "<doc><a>1</a></doc>");
        // The right PIN first, then a wrong one, which must fail with the bad certificate/password
        // message.
        for (String pin : new String[]{"1234", "9999"}) {
            // The source bean names the driver file and slot, and the PIN is set on it before
            // signing.
            CertificateBean certificate = BeanFactory.getDEFAULT().buildCertificateBean(TestKeys.CARD_CERTIFICATE,
                    BeanFactory.getDEFAULT().buildSourceBean(TestKeys.DRIVER, slot));
            ((SourceSmartCardBean) certificate.getSource()).setPassword(pin.toCharArray());
            File output = dir.resolve("out-" + pin + ".xml").toFile();
            FileSignerORS signer = new FileSignerORS();
            signer.setInput(input);
            signer.setOutput(output);
            signer.setCertificate(certificate);
            if (pin.equals("1234")) {
                signer.run();
                assertTrue(new XmlValidator(XmlToolkit.readXml(output)).validate().startsWith("VALID"));
            } else {
                RuntimeException e = assertThrows(RuntimeException.class, signer::run);
                assertTrue(e.getMessage().contains("Bad certificate/password"), e.getMessage());
            }
            // After each run, whether it succeeded or failed, no provider under the driver's name
            // may be left registered.
            assertNull(Security.getProvider("SunPKCS11-softhsm2.dll"));
        }
    }

    @Test
    void smartCardSearchOnLinuxFindsNoDrivers() {
        List<Object> notified = new java.util.ArrayList<>();
        CertificateSmartCardORS search = new CertificateSmartCardORS();
        search.addObserver((o, arg) -> notified.add(arg));
        // On Linux the platform search finds no drivers, so the job throws, yet its end message is
        // still the last notification.
        RuntimeException e = assertThrows(RuntimeException.class, search::run);
        assertTrue(e.getMessage().contains("No drivers"), e.getMessage());
        assertEquals("смарт-карта : край", notified.get(notified.size() - 1));
    }
}
