/*
 * Checks the XML digital signatures in a DOM document against the public key of the certificate
 * embedded in each signature. validate() collects every xmldsig Signature element and walks them
 * in order, normalizing each one through XmlToolkit and then calling validateSignature(). The
 * current element is handed over through the signatureElement field, which
 * getSignatureCertificate() reads. The outcome builds up in the shared code and description
 * fields, which validate() resets and returns joined as "code, description". That per-run state
 * lives on the instance, which is why validate is synchronized.
 */
package com.brabebex.xml;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlValidator {

    private final static Logger log = Logger.getLogger(XmlValidator.class.getName());

    /**
     * signature, ОК.
     */
    public final static String VALID = "VALID";

    /**
     * signature, Is not ОК.
     */
    public final static String NOT_VALID = "NOT VALID";

    /**
     * Labels every log line and starts the description as "journal = <id>".
     */
    private final String id;
    protected final Document xmlDocument;
    /**
     * Set by validate() before each validateSignature() call; getSignatureCertificate() and
     * validateSignature() need it to be non-null.
     */
    protected Element signatureElement;
    /**
     * Holds VALID or NOT_VALID, while description is a comma-joined report that grows by
     * appending.
     */
    protected String code;
    protected String description;
    protected final StringBuilder text = new StringBuilder();

    static {
        // Initializes the Apache XML Security library once, when the class loads, before any
        // instance validates.
        Init.init();
    }

    /**
     * Both arguments are required; a null throws NullPointerException with the given message.
     */
    public XmlValidator(String id, Document xmlDocument) {
        Objects.requireNonNull(id, "id is null?");
        Objects.requireNonNull(xmlDocument, "xmlDocument is null?");
        this.id = id;
        this.xmlDocument = xmlDocument;
    }

    public XmlValidator(Document xmlDocument) {
        // A random UUID still lets log lines of separate runs be told apart.
        this(UUID.randomUUID().toString(), xmlDocument);
    }

    protected X509Certificate getSignatureCertificate() {
        // The path is relative to the current Signature element; a missing certificate raises an
        // exception, which validate() turns into NOT_VALID with this message.
        Element x509 = (Element) XmlToolkit.xpathNode(signatureElement, "./d:KeyInfo/d:X509Data/d:X509Certificate");
        if (x509 == null) {
            throw new RuntimeException("no X509Certificate(http://www.w3.org/2000/09/xmldsig#) element, expected path is Signature/KeyInfo/X509Data/X509Certificate");
        }
        // The MIME decoder skips line breaks inside the base64 text, which plain decoding would
        // reject.
        byte returnerBody[] = Base64.getMimeDecoder().decode(x509.getTextContent());
        X509Certificate certificate = null;
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X509");
        } catch (CertificateException ex) {
            throw new RuntimeException("failed to create CertificateFactory", ex);
        }
        // Bytes that are not a parsable certificate are rethrown with the raw base64 text, which
        // then ends up in the description.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(returnerBody)) {
            certificate = (X509Certificate) certificateFactory.generateCertificate(bais);
        } catch (Exception ex) {
            throw new RuntimeException("failed to create x509, base64 = " + x509.getTextContent(), ex);
        }
        return certificate;
    }

    protected void validateSignature() {
        // Records the last stage reached; on any exception it becomes the wrapper's message, so
        // the description reads, for example, ", error = create XMLSignature".
        String step = "";
        try {
            /* find x509 certificate */
            step = "find and load X509Certificate";
            X509Certificate x509 = getSignatureCertificate();
            /* prepare */
            step = "create DOMValidateContext";
            DOMValidateContext valContext
                            = new DOMValidateContext(
                                            x509.getPublicKey(),
                                            signatureElement
                            );
            // Reference URIs are resolved through this dereferencer instead of the default one.
            valContext.setURIDereferencer(new URIDereferencerV1());
            step = "create XMLSignatureFactory";
            XMLSignatureFactory fac
                            = XMLSignatureFactory.getInstance("DOM");
            log.fine("XMLSignatureFactory provider = " + fac.getProvider());
            /* validate signature */
            step = "create XMLSignature";
            XMLSignature signature
                            = fac.unmarshalXMLSignature(valContext);
            step = "validate XMLSignature";
            // Core validity requires both the signature value and every reference digest to match;
            // details are gathered only when it fails.
            boolean coreValidity = signature.validate(valContext);
            if (coreValidity) {
                code = VALID;
            } else {
                code = NOT_VALID;
                /* check details */
                description += ", signature " + "NOT VALID";
                step = "validate XMLSignature/SignatureValue";
                // Checks the signature value on its own, so the report separates a key or value
                // mismatch from a digest mismatch.
                boolean sv
                                = signature.getSignatureValue().validate(valContext);
                if (sv) {
                    description += ", " + "signature-value VALID";
                } else {
                    description += ", " + "signature-value NOT VALID";
                }
                /* check references */
                Iterator i = signature.getSignedInfo().getReferences().iterator();
                // j counts references from 0, and each one appends a segment such as ",
                // reference[0]{id = ..., uri = ..., digest-calculated = ..., digest-found = ...}
                // NOT VALID".
                for (int j = 0; i.hasNext(); j++) {
                    step = "validate XMLSignature/Reference[" + j + "]";
                    Reference reference = (Reference) i.next();
                    boolean rv
                                    = reference.validate(valContext);
                    description += ", "
                                    + "reference[" + j + "]{"
                                    + "id = " + reference.getId() + ", "
                                    + "type = " + reference.getType() + ", "
                                    + "uri = " + reference.getURI() + ", "
                                    + "digest-calculated = " + Base64.getEncoder().encodeToString(
                                                    reference.getCalculatedDigestValue()
                                    ) + ", "
                                    + "digest-found = " + Base64.getEncoder().encodeToString(
                                                    reference.getDigestValue()
                                    )
                                    + "} "
                                    + (rv ? "VALID" : "NOT VALID")
                                    + "";
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(step, e);
        }
    }

    protected void removeWhiteSpaces() {}

    public synchronized String validate() {
        log.log(Level.FINE, "[{0}] start", new Object[] {id});
        try {
            // Resetting here keeps a repeated call on the same instance from carrying over the
            // last run's result.
            code = NOT_VALID;
            description = "journal = " + id;
            /* find signature element(s) */
            log.log(Level.FINE, "[{0}] find Signature  elements", new Object[] {id});
            NodeList nl = xmlDocument.getElementsByTagNameNS(
                            "http://www.w3.org/2000/09/xmldsig#",
                            "Signature"
            );
            log.log(Level.FINE, "[{0}] Signature elements count = {1}", new Object[] {id, nl.getLength()});
            // No signature yields NOT_VALID without an exception, for example "NOT VALID, journal
            // = abc,no Signature(...) element"; the finally block still logs it.
            if (nl.getLength() == 0) {
                code = NOT_VALID;
                description += "," + "no Signature(http://www.w3.org/2000/09/xmldsig#) element";
                return code + ", " + description;
            }
            // Starts as VALID, and the loop stops after the first signature that sets NOT_VALID;
            // with three signatures where the second fails, the third is never checked.
            code = VALID;
            for (int i = 0; (i < nl.getLength()) && VALID.equals(code); i++) {
                signatureElement = (Element) nl.item(i);
                log.log(Level.FINE, "[{0}] remove white-only-text-nodes from Signature element", new Object[] {id});
                XmlToolkit.removeWhitespaces(signatureElement);
                /* fix ID */
                log.log(Level.FINE, "[{0}] fix id-attributes in Signature element", new Object[] {id});
                // The pattern matches the attribute name id in any letter case, such as "Id" or
                // "ID".
                XmlToolkit.fixIdAttributes(signatureElement, "^[iI][dD]$");
                /* validate signature */
                log.log(Level.FINE, "[{0}] validate Signature element[{1}]", new Object[] {id, i});
                validateSignature();
            }
        } catch (Exception e) {
            // Any failure, including the step-wrapped ones from validateSignature(), ends the run
            // as NOT_VALID with the exception message appended.
            code = NOT_VALID;
            description += ", error = " + e.getMessage();
            log.log(Level.SEVERE, "[" + id + "] error ", e);
        } finally {
            log.log(Level.FINE, "[{0}] code = {1}, description = {2}", new Object[] {id, code, description});
            log.log(Level.FINE, "[{0}] end", new Object[] {id});
        }
        return code + ", " + description;
    }

    /**
     * Returns the result of the last validate() call; both getters return null before the first
     * call.
     */
    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

}
