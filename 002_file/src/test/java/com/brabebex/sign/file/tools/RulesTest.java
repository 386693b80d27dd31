/*
 * Checks rules of the desktop program that need no window: how BeanFactory names certificates and
 * sources, how Strings.shorten cuts long text, and how LocalHandler writes the journal.
 */
package com.brabebex.sign.file.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.sign.file.TestKeys;
import com.brabebex.sign.file.beans.BeanFactory;
import com.brabebex.sign.file.beans.CertificateBean;
import com.brabebex.sign.file.journal.LocalHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

/** The rules the desktop program rests on, without opening a window. */
class RulesTest {

    @Test
    void beanFactoryTakesFirstCommonNames() {
        // With two CNs the first one is used, and the certificate is self-signed, so the issuer
        // name is the same. A smart-card source prints as the driver file name and the slot.
        CertificateBean bean = BeanFactory.getDEFAULT().buildCertificateBean(
                TestKeys.certificate("CN=Ivan Petrov, CN=Second, O=Firm"), BeanFactory.getDEFAULT().buildSourceBean(new File("card.dll"), 3L));
        assertEquals("Ivan Petrov", bean.getSubjectCommonName());
        assertEquals("Ivan Petrov", bean.getIssuerCommonName());
        assertEquals("card.dll / 3", bean.getSource().toString());

        // No CN, or no certificate at all, gives null names.
        CertificateBean noName = BeanFactory.getDEFAULT().buildCertificateBean(TestKeys.certificate("O=Firm"), null);
        assertNull(noName.getSubjectCommonName());
        assertNull(BeanFactory.getDEFAULT().buildCertificateBean(null, null).getIssuerCommonName());
    }

    @Test
    void shortenKeepsBothEnds() {
        // Text no longer than the limit is kept as it is. Longer text keeps limit/2 characters,
        // rounded down, at each end around [...]: a limit of 6 keeps 3+3 and a limit of 5 keeps
        // 2+2.
        assertEquals("abcdef", Strings.shorten("abcdef", 6));
        assertEquals("abc[...]hij", Strings.shorten("abcdefghij", 6));
        assertEquals("ab[...]ij", Strings.shorten("abcdefghij", 5));
        assertNull(Strings.shorten(null, 4));
    }

    @Test
    void journalWritesEachRecord() throws Exception {
        LocalHandler handler = new LocalHandler();
        handler.publish(new LogRecord(Level.INFO, "журнал запис"));
        // The file is read before close, so each record must already be written when publish
        // returns; records are XML with message and level elements.
        String journal = Files.readString(handler.getOutputFile().toPath(), StandardCharsets.UTF_8);
        handler.close();
        handler.getOutputFile().delete();
        assertTrue(journal.contains("<message>журнал запис</message>"), journal);
        assertTrue(journal.contains("<level>INFO</level>"), journal);
    }
}
