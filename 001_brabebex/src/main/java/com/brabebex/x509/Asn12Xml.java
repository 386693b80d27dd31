/*
 * Converts one ASN.1 value, read with BouncyCastle, into a DOM tree of XML elements for
 * inspection. The static dump methods build a fresh instance per call, parse the input, and return
 * its document; the tree is under a single `root` element. dumpEncodable hands values to
 * dumpPrimitive, which dispatches on type. The container handlers (sequence, set, tagged object,
 * octet and bit strings) add an element, push it on a shared stack, recurse into their contents
 * and pop it. The stack's top is therefore always the parent for the next element. Octet and bit
 * string contents are first tried as nested ASN.1 and fall back to Base64 text.
 */
package com.brabebex.x509;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Asn12Xml {

    protected Document document;
    /**
     * Used as a stack through push, peek and pop on its head; the constructor's add places root at
     * the bottom, where it stays.
     */
    protected LinkedList<Element> stack = new LinkedList<>();
    protected final SimpleDateFormat longDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public Asn12Xml() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
        document = builder.newDocument();
        Element root = document.createElement("root");
        document.appendChild(root);
        stack.add(root);
    }

    /**
     * Tries to parse the bytes as an embedded ASN.1 value under the current element; if that
     * fails, the current element instead gets the Base64 text. Empty bytes make readObject yield
     * null, dumpEncodable then throws, and the element ends with empty text.
     */
    private void dumpBytes(byte[] bytes) {
        try (ASN1InputStream asn1In = new ASN1InputStream(new ByteArrayInputStream(bytes))) {
            dumpEncodable(asn1In.readObject());
        } catch (Exception e) {
            stack.peek().setTextContent(Base64.getEncoder().encodeToString(bytes));
        }
    }

    protected void dumpString(ASN1String obj) {
        Element string = document.createElement("string");
        string.setAttribute("class", obj.getClass().getName());
        stack.peek().appendChild(string);
        stack.push(string);
        // Bit strings are treated like octet strings, their bytes possibly holding nested ASN.1;
        // other string types use their text value.
        if (obj instanceof DERBitString) {
            dumpBytes(((DERBitString)obj).getBytes());
        } else {
            string.setTextContent(obj.toString());
        }
        stack.pop();
    }

    protected void dumpOctetString(ASN1OctetString obj) {
        Element octetString = document.createElement("octetString");
        octetString.setAttribute("class", obj.getClass().getName());
        stack.peek().appendChild(octetString);
        stack.push(octetString);
        dumpBytes(obj.getOctets());
        stack.pop();
    }

    /**
     * Each member is normalised to an ASN1Primitive before dispatch; a null member becomes a
     * `null` element.
     */
    protected void dumpSet(ASN1Set obj) {
        Enumeration elements = obj.getObjects();
        Element set = document.createElement("set");
        set.setAttribute("class", obj.getClass().getName());
        stack.peek().appendChild(set);
        stack.push(set);
        while (elements.hasMoreElements()) {
            Object item = elements.nextElement();
            if (item == null) {
                dumpPrimitive(null);
            } else
            if (item instanceof ASN1Primitive) {
                dumpPrimitive((ASN1Primitive)item);
            } else {
                dumpPrimitive(((ASN1Encodable)item).toASN1Primitive());
            }
        }
        stack.pop();
    }

    /**
     * Records the tag number and explicitness as attributes, so `[0] EXPLICIT` gives `no="0"` and
     * `isExplicit="true"`. An empty tagged object gets a `null` child.
     */
    protected void dumpTaggedObject(ASN1TaggedObject obj) {
        Element taggedObject = document.createElement("taggedObject");
        taggedObject.setAttribute("class", obj.getClass().getName());
        taggedObject.setAttribute("no", obj.getTagNo()+"");
        taggedObject.setAttribute("isExplicit", obj.isExplicit()+"");
        stack.peek().appendChild(taggedObject);
        stack.push(taggedObject);
        if (obj.isEmpty()) {
            dumpPrimitive(null);
        } else {
            dumpPrimitive(obj.getObject());
        }
        stack.pop();
    }

    protected void dumpSequence(ASN1Sequence obj) {
        Element sequence = document.createElement("sequence");
        sequence.setAttribute("class", obj.getClass().getName());
        stack.peek().appendChild(sequence);
        stack.push(sequence);
        Enumeration elements = obj.getObjects();
        while (elements.hasMoreElements()) {
            Object item = elements.nextElement();
            // Both a Java null and DERNull become a `null` element here; inside a set, DERNull
            // instead reaches the generic `primitive` fallback.
            if ((item == null) || (item.equals(DERNull.INSTANCE))) {
                dumpPrimitive(null);
            } else
            if (item instanceof ASN1Primitive) {
                dumpPrimitive((ASN1Primitive)item);
            } else {
                dumpPrimitive(((ASN1Encodable)item).toASN1Primitive());
            }
        }
        stack.pop();
    }

    /**
     * The order of checks picks the element name; any type not listed falls through to a
     * `primitive` element carrying its class name and Base64-encoded encoding.
     */
    protected void dumpPrimitive(ASN1Primitive obj) {
        if (obj == null) {
            stack.peek().appendChild(document.createElement("null"));
        } else
        if (obj instanceof ASN1Sequence) {
            dumpSequence((ASN1Sequence)obj);
        } else
        if (obj instanceof ASN1TaggedObject) {
            dumpTaggedObject((ASN1TaggedObject)obj);
        } else
        if (obj instanceof ASN1Set) {
            dumpSet((ASN1Set)obj);
        } else
        if (obj instanceof ASN1OctetString) {
            dumpOctetString((ASN1OctetString)obj);
        } else
        if (obj instanceof ASN1ObjectIdentifier) {
            Element element = document.createElement("objectIdentifier");
            stack.peek().appendChild(element);
            element.setTextContent(((ASN1ObjectIdentifier)obj).getId());
        } else
        if (obj instanceof ASN1Boolean) {
            Element element = document.createElement("boolean");
            stack.peek().appendChild(element);
            element.setTextContent(((ASN1Boolean)obj).isTrue()+"");
        } else
        if (obj instanceof ASN1Integer) {
            Element element = document.createElement("integer");
            stack.peek().appendChild(element);
            // Integers and enumerated values are written in base 10, so arbitrarily large values
            // keep all digits.
            element.setTextContent(((ASN1Integer)obj).getValue().toString(10));
        } else
        if (obj instanceof ASN1String) {
            dumpString((ASN1String)obj);
        } else
        if (obj instanceof ASN1UTCTime) {
            Element element = document.createElement("timeUTC");
            stack.peek().appendChild(element);
            // Keeps the UTC time as the text returned by getTime, without converting it to a date.
            element.setTextContent(((ASN1UTCTime)obj).getTime());
        } else
        if (obj instanceof ASN1GeneralizedTime) {
            Element element = document.createElement("timeGeneralized");
            stack.peek().appendChild(element);
            element.setTextContent(((ASN1GeneralizedTime)obj).getTimeString());
        } else
        if (obj instanceof ASN1Enumerated) {
            ASN1Enumerated enumerated = (ASN1Enumerated)obj;
            Element element = document.createElement("enumerated");
            stack.peek().appendChild(element);
            element.setTextContent(enumerated.getValue().toString(10));
        } else {
            Element element = document.createElement("primitive");
            element.setAttribute("class", obj.getClass().getName());
            stack.peek().appendChild(element);
            try {
                element.setTextContent(Base64.getEncoder().encodeToString(obj.getEncoded()));
            } catch (Exception e) {
                element.setTextContent("ERROR:" + e.getMessage());
            }
        }
    }

    /**
     * Rejects null up front; dumpBytes relies on this to reach its Base64 fallback when the nested
     * bytes hold no object.
     */
    protected void dumpEncodable(ASN1Encodable obj) {
        Objects.requireNonNull(obj, "obj is null ?!");
        if (obj instanceof ASN1Primitive) {
            dumpPrimitive((ASN1Primitive)obj);
        } else {
            dumpPrimitive(obj.toASN1Primitive());
        }
    }

    /**
     * Only the first top-level object in the bytes is dumped; any parse failure is rethrown as a
     * RuntimeException.
     */
    public static Document dump(byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            try (ASN1InputStream asn1In = new ASN1InputStream(bais)) {
                ASN1Primitive obj = asn1In.readObject();
                return dump(obj);
            }
        } catch (Exception e) {
            throw new RuntimeException("bytes = " + bytes, e);
        }
    }

    /**
     * A new instance is needed for each call because the document and stack are per instance and
     * would otherwise keep earlier output.
     */
    public static Document dump(ASN1Primitive obj) {
        Asn12Xml temp = new Asn12Xml();
        temp.dumpEncodable(obj);
        return temp.document;
    }
}
