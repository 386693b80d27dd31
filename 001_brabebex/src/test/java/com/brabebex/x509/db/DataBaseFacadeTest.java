/*
 * Checks the database-facing certificate parser. parseX509 takes base64 certificate text, either
 * as a String or as a java.sql.Clob, and returns one CSV line of quoted name/value pairs; pairs
 * turns that line back into a map so each field can be checked. Certificates come from TestCa at
 * test time, so no certificate files are kept. A self-signed certificate stands for an issuer that
 * no builder recognises.
 */
package com.brabebex.x509.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.TestCa;
import com.brabebex.x509.X509Toolkit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

class DataBaseFacadeTest {

    /** The CSV "A" ,"B" ,"C" ,"D" read back as A=B, C=D. */
    static Map<String, String> pairs(String csv) {
        // Strips the first and last quote, then splits on the quote-space-comma-quote separator.
        // The limit of -1 keeps empty cells, so an empty CompanyId still gets a key: "A" ,"" gives
        // cells A and an empty string. An odd number of cells would throw on cells[i + 1].
        String[] cells = csv.substring(1, csv.length() - 1).split("\" ,\"", -1);
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < cells.length; i += 2) {
            // Doubled quotes inside a value are turned back into one quote, undoing the CSV
            // escaping.
            result.put(cells[i], cells[i + 1].replace("\"\"", "\""));
        }
        return result;
    }

    @Test
    void parsesDevOneCertificatesFromTextAndClob() throws Exception {
        // B: in the common name gives a Professional certificate with a company id. The
        // certificate on the next check, without B:, gives Personal with an empty CompanyId.
        String professional = X509Toolkit.base64(TestCa.issue("CN=EGN:8001010000 B:123456789", null));
        Map<String, String> csv = pairs(DataBaseFacade.parseX509(new SerialClob(professional.toCharArray())));
        assertEquals("8001010000", csv.get("PersonId"));
        assertEquals("123456789", csv.get("CompanyId"));
        assertEquals("Professional", csv.get("CertificateType"));
        assertEquals("sampleca", csv.get("IssuerName"));
        assertEquals("true", csv.get("ForTesting"));
        assertEquals("8001010000@sampleca.example", csv.get("PersonMail"));

        Map<String, String> personal = pairs(DataBaseFacade.parseX509(X509Toolkit.base64(TestCa.issue("CN=EGN:7001010000", null))));
        assertEquals("7001010000", personal.get("PersonId"));
        assertEquals("", personal.get("CompanyId"));
        assertEquals("Personal", personal.get("CertificateType"));

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> DataBaseFacade.parseX509(X509Toolkit.base64(TestCa.selfSigned("CN=Nobody"))));
        assertEquals("Не успях да разпозная издателя", e.getMessage());
    }

    @Test
    void printsCertificateInfo() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // println writes to System.out, so its output is captured in UTF-8 to match the decoding
        // below. The finally block puts the real stream back even if a call throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            DataBaseFacade.println(X509Toolkit.base64(TestCa.issue("CN=EGN:8001010000", null)));
            DataBaseFacade.println(X509Toolkit.base64(TestCa.selfSigned("CN=Nobody")));
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        // The unknown issuer must be reported as an [ERROR] line, not as an exception trace.
        assertTrue(text.contains("getPersonId = 8001010000"));
        assertTrue(text.contains("[ERROR] unknowen issuer"));
        assertFalse(text.contains("[EXCEPTION]"));
    }
}
