/*
 * Signs a DOM document in place with an enveloped XML signature. The caller first sets a
 * certificate and a private key, then calls sign. sign builds a SHA-256 reference to the whole
 * document, picks ECDSA or RSA with SHA-256 from the key's algorithm name, puts the certificate in
 * KeyInfo and signs under the document element. Each build stage records its name, so a failure is
 * reported with the stage it happened in.
 */
package com.brabebex.xml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;

/**
 * Adds an enveloped signature (http://www.w3.org/2000/09/xmldsig#) as the last child of the
 * document element, with the signing certificate in KeyInfo/X509Data/X509Certificate, the path
 * XmlValidator reads it from.
 */
public class XmlSigner {

    private final static Logger log = Logger.getLogger(XmlSigner.class.getName());

    /**
     * Random id, one per signer instance, that ties the start and end log lines of one signer
     * together; it is only logged and never goes into the signature.
     */
    private final String id = UUID.randomUUID().toString();
    protected X509Certificate x509Certificate;
    protected PrivateKey privateKey;

    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Both setters must have been called before this; a missing value fails at once with
     * NullPointerException, before any XML work is done.
     */
    public void sign(Document xmlDocument) {
        Objects.requireNonNull(xmlDocument, "xmlDocument is null?");
        Objects.requireNonNull(x509Certificate, "x509Certificate is null?");
        Objects.requireNonNull(privateKey, "privateKey is null?");
        log.log(Level.FINE, "[{0}] start, key algorithm = {1}", new Object[] {id, privateKey.getAlgorithm()});
        // Holds the name of the stage now running; the catch uses it as the exception message, so
        // a failure inside newSignatureMethod is reported as "create SignedInfo".
        String step = "";
        try {
            step = "create XMLSignatureFactory";
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            step = "create Reference";
            // The empty URI points at the whole document that holds the signature; the enveloped
            // transform leaves the Signature element itself out of the digest, since otherwise the
            // signature would have to cover its own value.
            Reference reference = fac.newReference(
                            "",
                            fac.newDigestMethod(DigestMethod.SHA256, null),
                            Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                            null,
                            null
            );
            step = "create SignedInfo";
            // Only an algorithm name of exactly "EC" selects ECDSA; every other name, such as
            // "RSA", selects RSA_SHA256.
            String signatureMethod = "EC".equals(privateKey.getAlgorithm())
                            ? SignatureMethod.ECDSA_SHA256
                            : SignatureMethod.RSA_SHA256;
            // Inclusive canonicalization without comments is applied to SignedInfo before it is
            // signed.
            SignedInfo signedInfo = fac.newSignedInfo(
                            fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                            fac.newSignatureMethod(signatureMethod, null),
                            Collections.singletonList(reference)
            );
            step = "create KeyInfo";
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // KeyInfo holds a single X509Data with the one certificate.
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(
                            kif.newX509Data(Collections.singletonList(x509Certificate))
            ));
            step = "sign XMLSignature";
            // The document element is the parent, so signing appends the Signature element to it.
            DOMSignContext signContext = new DOMSignContext(privateKey, xmlDocument.getDocumentElement());
            XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo);
            signature.sign(signContext);
        } catch (Exception e) {
            // Checked and unchecked failures alike are rethrown unchecked, with the stage name as
            // the message and the original as the cause.
            throw new RuntimeException(step, e);
        } finally {
            // The end line is logged whether signing succeeded or failed.
            log.log(Level.FINE, "[{0}] end", new Object[] {id});
        }
    }
}
