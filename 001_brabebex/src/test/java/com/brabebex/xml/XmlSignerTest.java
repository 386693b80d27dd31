/*
 * Checks enveloped XML signing and its validation. XmlSigner needs the certificate and private key
 * set before sign, which appends a Signature element to the document element without reformatting
 * the content. XmlValidator returns a text verdict that names the part that failed, and XmlToolkit
 * supplies the parsing, serialising and lookups used around them.
 */
package com.brabebex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabebex.TestCa;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlSignerTest {

    static final String XML = "<doc xmlns=\"urn:test\">\n  <item id=\"a\">стойност</item>\n  <item>two</item>\n</doc>";

    static String write(Document document) {
        StringWriter writer = new StringWriter();
        XmlToolkit.writeXml(document, writer);
        return writer.toString();
    }

    @Test
    void signsAndValidates() {
        X509Certificate cert = TestCa.issue("CN=Signer", null);
        Document document = XmlToolkit.readXml(new StringReader(XML));
        XmlSigner signer = new XmlSigner();
        signer.setX509Certificate(cert);
        signer.setPrivateKey(TestCa.KEYS.getPrivate());
        signer.sign(document);
        String signed = write(document);
        // The original indentation must survive, since whitespace text is part of the signed
        // content.
        assertTrue(signed.startsWith("<doc xmlns=\"urn:test\">\n  <item id=\"a\">"), signed);
        assertEquals("Signature", document.getDocumentElement().getLastChild().getLocalName());

        String result = new XmlValidator(XmlToolkit.readXml(new StringReader(signed))).validate();
        assertTrue(result.startsWith("VALID, journal = "), result);

        // Altering signed text leaves the signature over SignedInfo valid, but the first
        // reference's digest fails, and the verdict ends with that reference's NOT VALID.
        String changed = new XmlValidator(XmlToolkit.readXml(new StringReader(signed.replace(">two<", ">three<")))).validate();
        assertTrue(changed.startsWith("NOT VALID"), changed);
        assertTrue(changed.contains("signature-value VALID"), changed);
        assertTrue(changed.contains("reference[0]{") && changed.endsWith("} NOT VALID"), changed);

        // A document with no Signature is reported as not valid rather than throwing.
        String unsigned = new XmlValidator(XmlToolkit.readXml(new StringReader(XML))).validate();
        assertTrue(unsigned.startsWith("NOT VALID") && unsigned.contains("no Signature"), unsigned);
    }

    @Test
    void toolkitXpathAndIds() {
        Document document = XmlToolkit.readXml(new StringReader(XML));
        // local-name() matches despite the default namespace, which a plain item step would not.
        assertEquals(2, XmlToolkit.xpathNodes(document, "//*[local-name() = 'item']").size());
        assertEquals("стойност", XmlToolkit.xpathString(document, "//*[@id = 'a']"));
        // Marks attributes whose name matches the case-insensitive pattern as DOM IDs;
        // getElementById finds nothing through attributes that are not declared as IDs.
        XmlToolkit.fixIdAttributes(document.getDocumentElement(), "^[iI][dD]$");
        assertEquals("item", document.getElementById("a").getLocalName());
        // Drops the whitespace-only text nodes between elements.
        XmlToolkit.removeWhitespaces(document.getDocumentElement());
        assertEquals("<doc xmlns=\"urn:test\"><item id=\"a\">стойност</item><item>two</item></doc>", write(document));
    }
}
