/*
 * Static helpers for X.509 material: they parse certificates and CRLs from files, byte arrays,
 * streams or text through one shared X.509 CertificateFactory built at class load. They also
 * render a certificate as a SHA-1 fingerprint, base64 DER or a short subject/issuer/serial string.
 * CRL distribution and OCSP URIs are found by dumping the certificate's DER into an XML tree with
 * Asn12Xml and querying it by XPath, and download fetches the bytes behind such a URI. Most
 * failures come back as unchecked RuntimeExceptions that carry the input in their message.
 */
package com.brabebex.x509;

import com.brabebex.base64.Base64DecoderStream;
import com.brabebex.xml.XmlToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class X509Toolkit {

    private static final Logger log = Logger.getLogger(X509Toolkit.class.getName());

    /**
     * Shared by every parse method; if the factory cannot be created, the static block throws and
     * the class fails to initialise.
     */
    private static final CertificateFactory CERTIFICATE_FACTORY;

    /**
     * Matches runs of whole four-character base64 groups, optionally closed by one padded group;
     * because every part is optional it can also match the empty string.
     */
    private static final String BASE64_PATTERN = "([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?";

    static {
        log.info("create certificate-factory");
        try {
            CERTIFICATE_FACTORY = CertificateFactory.getInstance("X.509");
        } catch(Exception e){
            throw new RuntimeException("create certificate-factory",e);
        }
        log.log(Level.INFO,"certificate-factory = {0}",CERTIFICATE_FACTORY);
    }

    /**
     * Hashes the DER encoding and returns it as standard base64, not hex, so the 20-byte digest
     * becomes a 28-character string ending in one '='.
     */
    public static String sha1(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = cert.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            return Base64.getEncoder().encodeToString(digest);
        } catch(Exception e){
            throw new RuntimeException("fail to create x509 fingerprint",e);
        }
    }

    public static String base64(X509Certificate cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch(Exception e){
            throw new RuntimeException("fail to dump x509",e);
        }
    }

    public static X509CRL readX509Crl(File x509Crl) {
        Objects.requireNonNull(x509Crl,"x509Crl is null?!");
        try {
            try (FileInputStream bais = new FileInputStream(x509Crl)) {
                return (X509CRL) CERTIFICATE_FACTORY.generateCRL(bais);
            }
        } catch(Exception e){
            throw new RuntimeException("x509Crl = "+x509Crl,e);
        }
    }

    /**
     * Unlike the other CRL overloads, this one lets IOException and CRLException through
     * unwrapped.
     */
    public static X509CRL readX509Crl(byte[] x509Crl) throws IOException, CRLException {
        Objects.requireNonNull(x509Crl,"x509Crl is null?!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(x509Crl)) {
            return (X509CRL) CERTIFICATE_FACTORY.generateCRL(bais);
        }
    }

    public static X509CRL readX509Crl(InputStream x509Crl) {
        Objects.requireNonNull(x509Crl,"x509Crl is null?!");
        try {
            return (X509CRL) CERTIFICATE_FACTORY.generateCRL(x509Crl);
        } catch(Exception e){
            throw new RuntimeException("x509Crl = "+x509Crl,e);
        }
    }

    /**
     * The UTF-8 bytes of the text pass through Base64DecoderStream before the factory parses them;
     * on failure the whole input text is put in the exception message.
     */
    public static X509CRL readX509Crl(String x509Crl) {
        Objects.requireNonNull(x509Crl,"x509Crl is null?!");
        try {
            try (InputStream is = new ByteArrayInputStream(x509Crl.getBytes("utf-8"))) {
                try (Base64DecoderStream b64d = new Base64DecoderStream(is)) {
                    return (X509CRL) CERTIFICATE_FACTORY.generateCRL(b64d);
                }
            }
        } catch(Exception e){
            throw new RuntimeException("x509Crl = "+x509Crl,e);
        }
    }

    /**
     * The serial is printed in hexadecimal; a null certificate causes a NullPointerException here.
     */
    public static String toString(X509Certificate x509) {
        return
        "{ subject-dn = " + x509.getSubjectDN()
        + ", issuer-dn = " + x509.getIssuerDN()
        + ", serial = " + x509.getSerialNumber().toString(16)
        + "}";
    }

    /**
     * Reads the whole file into memory so the byte-array overload can try DER and then PEM on the
     * same bytes.
     */
    public static X509Certificate readX509Certificate(File file){
        Objects.requireNonNull(file,"X509Certificate is null?!");
        try {
            return readX509Certificate(Files.readAllBytes(file.toPath()));            
        } catch(Exception e){
            throw new RuntimeException("X509Certificate = "+file,e);
        }
    }

    /**
     * Returns null instead of throwing, so readX509Certificate can fall back to tryPem.
     */
    private static X509Certificate tryDer(byte[] bytes) {
        X509Certificate result = null;
        try {
            try (ByteArrayInputStream fis = new ByteArrayInputStream(bytes)) {
                result = (X509Certificate) CERTIFICATE_FACTORY.generateCertificate(fis);
            }            
        } catch(Exception e){
            // not DER, caller falls back to PEM
        }
        return result;
    }

    private static X509Certificate tryPem(byte[] bytes) {
        X509Certificate result = null;
        try {
            // Uses the platform default charset, which is enough because only the ASCII base64
            // characters are matched.
            String temp = new String(bytes);
            // Removing all whitespace joins the line-wrapped PEM body into one run, so the pattern
            // can match it as a single block.
            temp = temp.replaceAll("\\s+","");
            Pattern base64Pattern = Pattern.compile(BASE64_PATTERN);
            Matcher matcher = base64Pattern.matcher(temp);
            // Example: "-----BEGIN CERTIFICATE-----" becomes "BEGINCERTIFICATE", 16 letters that
            // match first, decode to garbage and fail; the next match is the body "MIIC...==",
            // which parses and is returned. Empty matches at '-' decode to nothing, fail and are
            // skipped too.
            while(matcher.find()) {
                try {
                    String base64 = matcher.group();
                    // The MIME decoder ignores characters outside the base64 alphabet instead of
                    // rejecting them.
                    byte[] der = Base64.getMimeDecoder().decode(base64);
                    ByteArrayInputStream bais = new ByteArrayInputStream(der);
                    result = (X509Certificate) CERTIFICATE_FACTORY.generateCertificate(bais);
                    return result;
                } catch(Exception e) {
                    // not a certificate, try the next base64 block
                }
            }
        } catch(Exception e){
            
        }
        return result;
    }

    /**
     * DER is tried first because it needs no text scan; PEM is only tried when DER parsing fails,
     * and an exception is thrown only when both return null.
     */
    public static X509Certificate readX509Certificate(byte[] bytes){
        Objects.requireNonNull(bytes,"X509Certificate is null?!");
        X509Certificate result = tryDer(bytes);
        if (result == null) {
            result = tryPem(bytes);
        }
        if (result == null) {
            throw new RuntimeException("failed load certificate : BER|PEM ?");
        }
        return result;
    }

    /**
     * The stream is not closed here, so the caller still owns it and must close it.
     */
    public static X509Certificate readX509Certificate(InputStream x509Stream){
        Objects.requireNonNull(x509Stream,"x509 is null?!");
        try {
            return (X509Certificate) CERTIFICATE_FACTORY.generateCertificate(x509Stream);
        } catch(Exception e){
            throw new RuntimeException("x509 = "+x509Stream,e);
        }
    }

    /**
     * Same base64-stream parsing as the CRL text overload, applied to a certificate.
     */
    public static X509Certificate readX509Certificate(String x509Text){
        Objects.requireNonNull(x509Text,"x509 is null?!");
        try {
            try (InputStream is = new ByteArrayInputStream(x509Text.getBytes("utf-8"))) {
                try (Base64DecoderStream b64d = new Base64DecoderStream(is)) {
                    return (X509Certificate) CERTIFICATE_FACTORY.generateCertificate(b64d);
                }
            }
        } catch(Exception e){
            throw new RuntimeException("x509 = "+x509Text,e);
        }
    }

    /**
     * Decodes base64 to UTF-8 text and parses it as a URI, logging a warning and returning null on
     * any failure.
     */
    private static URI base642uri(String base64Text) {
        URI result = null;
        try {
            byte[] bytes = Base64.getDecoder().decode(base64Text);
            String text = new String(bytes,"utf-8");
            result = new URI(text);
        } catch(Exception e){
            log.log(Level.WARNING,"base64 to uri, base64 = "+base64Text,e);
        }
        return result;
    }

    public static List<URI> findCrlAddresses(X509Certificate x509) {
        Objects.requireNonNull(x509,"x509 is null?!");
        List<URI> result = new ArrayList<>();
        try {
            Document xml = Asn12Xml.dump(x509.getEncoded());
            Element oid = (Element) XmlToolkit.xpathNode(xml,"//objectIdentifier[text() = '2.5.29.31']");
            if (oid != null) {
                // The path walks the nested sequences and tagged objects down to the octet
                // strings, whose text the code decodes as base64 to get each URI.
                List<Node> leafs = XmlToolkit.xpathNodes(oid.getNextSibling(),"./sequence/sequence/taggedObject/taggedObject/taggedObject/octetString/text()");
                for(Node leaf : leafs){
                    try {
                        byte[] bytes = Base64.getDecoder().decode(leaf.getTextContent());
                        String text = new String(bytes,"utf-8");
                        URI uri = new URI(text);
                        result.add(uri);
                    } catch(Exception e){
                        log.log(Level.WARNING,"base64 to uri, base64 = "+leaf.getTextContent(),e);
                    }
                }
            }
        } catch(Exception e){
            throw new RuntimeException();
        }
        return result;
    }

    /**
     * Looks up the OCSP access method (OID 1.3.6.1.5.5.7.48.1) in the certificate's XML dump and
     * reads the octet strings under its next sibling.
     */
    public static List<URI> findOcspAddresses(X509Certificate x509) {
        Objects.requireNonNull(x509,"x509 is null?!");
        List<URI> result = new ArrayList<>();
        // Records the current stage, so a wrapped failure says whether the ASN.1 dump or the OID
        // lookup failed.
        String error = "";
        try {
            error = "asn1 to xml";
            Document xml = Asn12Xml.dump(x509.getEncoded());
            error = "oid = 1.3.6.1.5.5.7.48.1";
            Element oid = (Element) XmlToolkit.xpathNode(xml,"//objectIdentifier[text() = '1.3.6.1.5.5.7.48.1']");
            if (oid != null) {
                // The sibling is cast to Element, so a non-element sibling fails here and is
                // wrapped with the OID stage message.
                Element obj = (Element) oid.getNextSibling();
                if (obj != null) {
                    List<Node> leafs = XmlToolkit.xpathNodes(obj,"./octetString/text()");
                    for(Node leaf : leafs){
                        try {
                            byte[] bytes = Base64.getDecoder().decode(leaf.getTextContent());
                            String text = new String(bytes,"utf-8");
                            URI uri = new URI(text);
                            result.add(uri);
                        } catch(Exception e){
                            log.log(Level.WARNING,"base64 to uri, base64 = "+leaf.getTextContent(),e);
                        }
                    }
                }
            }
        } catch(Exception e){
            throw new RuntimeException(error,e);
        }
        return result;
    }

    /**
     * Timeouts are in milliseconds as HttpURLConnection takes them, and zero means no timeout; the
     * random id ties together all log lines of one call.
     */
    public static byte[] download(URI uri,int connectTimeout,int readTimeout){
        String id = UUID.randomUUID().toString();
        log.log(Level.INFO, "{0} : start", id);
        log.log(Level.INFO, "{0} : uri = {1}, connectTimeout = {2}, readTimeout = {3}",new Object[]{
            id,
            uri,
            connectTimeout,
            readTimeout
        });
        byte[] result = null;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) uri.toURL().openConnection();
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.connect();
            // getInputStream throws for HTTP error statuses, so a non-success response ends up in
            // the catch block as a wrapped exception.
            try (InputStream is = con.getInputStream()) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    // The whole body is copied into memory in 4096-byte reads until the stream
                    // ends.
                    byte[] BYTES = new byte[4096];
                    int count;
                    while((count=is.read(BYTES))!=-1){
                        baos.write(BYTES,0,count);
                    }
                    result = baos.toByteArray();
                    log.log(Level.INFO, "{0} : size = {1}", new Object[]{id, result.length});
                }                
            }
        } catch(Exception ex){
            log.log(Level.SEVERE, id + " : process error", ex);
            throw new RuntimeException(id+" : uri = "+uri+", connectTimeout = "+connectTimeout+", readTimeout = "+readTimeout,ex);
        } finally {
            try {
                if (con!=null) {
                    con.disconnect();
                }
            } catch(Exception ex){
                log.log(Level.WARNING, id + " : disconnect error", ex);
            }
            log.log(Level.INFO, "{0} : end", id);
        }
        return result;
    }

}
