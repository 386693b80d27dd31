/*
 * Reads XML into namespace-aware DOM documents, writes nodes back out, and evaluates XPath
 * expressions against one shared namespace context that binds d and x. Every failure is rethrown
 * as a RuntimeException with a short message naming the operation or expression. fixIdAttributes
 * and removeWhitespaces change a tree in place, walking the element subtree depth first.
 */
package com.brabebex.xml;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers: namespace-aware reading, writing without declaration or re-indenting, and XPath
 * with the prefixes d (xmldsig) and x (xmlenc).
 */
public class XmlToolkit {

    /**
     * Shared by every XPath evaluation below; the static block registers the prefixes d and x
     * once, when the class loads.
     */
    private static final MyNamespaceContext NAMESPACES = new MyNamespaceContext();

    static {
        NAMESPACES.register("d", "http://www.w3.org/2000/09/xmldsig#");
        NAMESPACES.register("x", "http://www.w3.org/2001/04/xmlenc#");
    }

    /**
     * A new factory is made on each call. Namespace awareness is needed so that elements carry
     * namespace URIs; without it, prefixed expressions such as d:Signature could not match.
     */
    private static Document parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(source);
    }

    public static Document readXml(Reader reader) {
        Objects.requireNonNull(reader, "reader is null?!");
        try {
            return parse(new InputSource(reader));
        } catch (Exception e) {
            throw new RuntimeException("read xml", e);
        }
    }

    /**
     * The file is passed as a URI string, so the parser opens it itself and can resolve relative
     * references against the file's location.
     */
    public static Document readXml(File file) {
        Objects.requireNonNull(file, "file is null?!");
        try {
            return parse(new InputSource(file.toURI().toString()));
        } catch (Exception e) {
            throw new RuntimeException("read xml, file = " + file, e);
        }
    }

    /**
     * Writes the node as it is: no XML declaration, no indenting.
     */
    public static void writeXml(Node node, Writer writer) {
        Objects.requireNonNull(node, "node is null?!");
        Objects.requireNonNull(writer, "writer is null?!");
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            // Flushing pushes any output held in the writer to its target; the writer is left open
            // for the caller.
            writer.flush();
        } catch (Exception e) {
            throw new RuntimeException("write xml", e);
        }
    }

    /**
     * A new XPath object is made on each call; type decides the class of the result, and the
     * public wrappers cast to that class.
     */
    private static Object xpath(Node node, String expression, javax.xml.namespace.QName type) {
        Objects.requireNonNull(node, "node is null?!");
        Objects.requireNonNull(expression, "expression is null?!");
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(NAMESPACES);
            return xpath.evaluate(expression, node, type);
        } catch (Exception e) {
            throw new RuntimeException("xpath = " + expression, e);
        }
    }

    public static Node xpathNode(Node node, String expression) {
        // Returns the first matching node in document order, or null when nothing matches.
        return (Node) xpath(node, expression, XPathConstants.NODE);
    }

    public static List<Node> xpathNodes(Node node, String expression) {
        // Copies the NodeList into a new list in the order the NodeList gives; it yields an empty
        // list when nothing matches.
        NodeList nodes = (NodeList) xpath(node, expression, XPathConstants.NODESET);
        List<Node> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i));
        }
        return result;
    }

    public static String xpathString(Node node, String expression) {
        // This is XPath's string value; when nothing matches, the result is the empty string and
        // not null.
        return (String) xpath(node, expression, XPathConstants.STRING);
    }

    /**
     * Marks every attribute of the subtree whose name matches regex as an ID attribute.
     */
    public static void fixIdAttributes(Element element, String regex) {
        // Handles the attributes of this element first, then recurses into each child element.
        // String.matches needs the whole qualified name to match: the regex "Id" marks Id but not
        // ID or wsu:Id.
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if (attr.getName().matches(regex)) {
                // The true flag makes Document.getElementById find this element by the attribute's
                // value.
                element.setIdAttributeNode(attr, true);
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                fixIdAttributes((Element) child, regex);
            }
        }
    }

    /**
     * Removes the whitespace-only text nodes of the subtree.
     */
    public static void removeWhitespaces(Element element) {
        // next is read before a possible removal, because removeChild clears the removed node's
        // sibling link, and the loop would otherwise stop early.
        Node child = element.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            // Only plain text nodes are removed; CDATA sections and comments stay. trim drops
            // characters up to and including space, so a node of "\n  " is removed.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                element.removeChild(child);
            } else if (child instanceof Element) {
                removeWhitespaces((Element) child);
            }
            child = next;
        }
    }
}
