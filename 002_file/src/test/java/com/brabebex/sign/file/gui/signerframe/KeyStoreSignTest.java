/*
 * Checks the local key store path of the signer. CertificateLocalFileORS opens a store file with a
 * password and notifies one CertificateBean per key entry, plus progress messages. FileSignerORS
 * then signs an XML file with the key that the bean's SourceLocalFileBean points to. Both jobs run
 * directly on the test thread, so each run finishes, or throws, before the assertions.
 */
package com.brabebex.sign.file.gui.signerframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.sign.file.TestKeys;
import com.brabebex.sign.file.beans.CertificateBean;
import com.brabebex.sign.file.beans.SourceLocalFileBean;
import com.brabebex.xml.XmlToolkit;
import com.brabebex.xml.XmlValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Key store certificates into the program, and signing with their keys. */
class KeyStoreSignTest {

    static final char[] PASSWORD = "secret".toCharArray();

    /**
     * Collects every notification argument in order, beans and text messages alike.
     */
    static List<Object> load(File store, char[] password) {
        List<Object> notified = new ArrayList<>();
        CertificateLocalFileORS search = new CertificateLocalFileORS();
        search.setLocalkeystore(store);
        search.setPassword(password);
        search.addObserver((o, arg) -> notified.add(arg));
        search.run();
        return notified;
    }

    static List<CertificateBean> beans(List<Object> notified) {
        List<CertificateBean> result = new ArrayList<>();
        notified.stream().filter(o -> o instanceof CertificateBean).forEach(o -> result.add((CertificateBean) o));
        // Sorted by subject name, so the assertions do not depend on the store's alias order.
        result.sort((a, b) -> a.getSubjectCommonName().compareTo(b.getSubjectCommonName()));
        return result;
    }

    @Test
    void loadsKeyStoreCertificates(@TempDir Path dir) throws Exception {
        for (String type : new String[]{"PKCS12", "JKS"}) {
            // Each type writes its own file, store.pkcs12 or store.jks.
            File store = TestKeys.keyStore(dir, type, PASSWORD, "first", "second");
            List<Object> notified = load(store, PASSWORD);
            List<CertificateBean> beans = beans(notified);
            assertEquals(2, beans.size());
            for (int i = 0; i < 2; i++) {
                SourceLocalFileBean source = (SourceLocalFileBean) beans.get(i).getSource();
                assertEquals(store, source.getFile());
                // JDK 17's PKCS12 key store reads JKS files too, so the first type tried loads both.
                assertEquals("PKCS12", source.getStoreType());
                assertEquals(i == 0 ? "first" : "second", source.getAlias());
                assertEquals(source.getAlias(), beans.get(i).getSubjectCommonName());
                // The store certificates are self-signed, so the issuer and subject names both
                // equal the alias.
                assertEquals(source.getAlias(), beans.get(i).getIssuerCommonName());
            }
            // The final notification is the end message, sent after all beans.
            assertEquals("файл : край ", notified.get(notified.size() - 1));
        }
        File store = TestKeys.keyStore(dir, "PKCS12", PASSWORD, "first");
        // This overwrites store.pkcs12. A wrong store password surfaces as a RuntimeException
        // carrying the bad keystore/password message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> load(store, "wrong".toCharArray()));
        assertTrue(e.getMessage().contains("Лоша комбинация файл/парола | Bad keystore/password"), e.getMessage());
    }

    @Test
    void signsWithKeyStoreKey(@TempDir Path dir) throws Exception {
        File input = dir.resolve("in.xml").toFile();
        Files.writeString(input.toPath(), "<?xml version=\"1.0\"?>\n<doc><a>стойност</a></doc>");
        CertificateBean certificate = beans(load(TestKeys.keyStore(dir, "PKCS12", PASSWORD, "signer"), PASSWORD)).get(0);
        File output = dir.resolve("out.xml").toFile();

        FileSignerORS signer = new FileSignerORS();
        signer.setOutput(output);
        signer.setCertificate(certificate);
        // The input file is checked before any key is opened.
        RuntimeException e = assertThrows(RuntimeException.class, signer::run);
        assertTrue(e.getMessage().contains("No input file"), e.getMessage());

        signer.setInput(input);
        ((SourceLocalFileBean) certificate.getSource()).setKeyPassword("wrong".toCharArray());
        e = assertThrows(RuntimeException.class, signer::run);
        assertTrue(e.getMessage().contains("Bad certificate/password"), e.getMessage());

        ((SourceLocalFileBean) certificate.getSource()).setKeyPassword(PASSWORD);
        signer.run();
        String written = Files.readString(output.toPath(), StandardCharsets.UTF_8);
        // The output gets an explicit UTF-8 declaration, keeps the content as written, and its
        // signature validates.
        assertTrue(written.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc><a>стойност</a>"), written);
        assertTrue(new XmlValidator(XmlToolkit.readXml(output)).validate().startsWith("VALID"));
    }
}
