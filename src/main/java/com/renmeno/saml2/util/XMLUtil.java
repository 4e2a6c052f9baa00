package com.renmeno.saml2.util;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers shared by the SAML element classes.
 */
public class XMLUtil {

    public static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

    /**
     * Returns an "xmlns:prefix" attribute node declaring namespace, for setAttributeNodeNS.
     */
    public static Attr generateXmlns(Document doc, String namespace, String prefix) {
        Attr attr = doc.createAttributeNS(NS_XMLNS, "xmlns:" + prefix);
        attr.setValue(namespace);
        return attr;
    }

    /**
     * Returns the value of the unqualified attribute, or null when it is absent.
     */
    public static String getAttributeOrNull(Element element, String name) {
        return element.hasAttributeNS(null, name) ? element.getAttributeNS(null, name) : null;
    }

    /**
     * Returns the first child element with the given namespace and local name, or null.
     */
    public static Element getFirstChildElement(Element element, String namespace, String localName) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                && namespace.equals(node.getNamespaceURI())
                && localName.equals(node.getLocalName()))
                return (Element) node;
        }
        return null;
    }

    /**
     * Parses xml, a sequence of nodes, with the namespace declarations in scope at context, and
     * returns the nodes as a fragment of owner.
     */
    public static DocumentFragment deserialize(String xml, Node context, Document owner) throws Exception {
        StringBuffer sb = new StringBuffer("<fragment");
        Set declared = new HashSet();
        for (Node n = context; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                // the nearest declaration of a prefix wins
                if (NS_XMLNS.equals(attr.getNamespaceURI()) && declared.add(attr.getName())) {
                    sb.append(' ').append(attr.getName()).append("=\"")
                        .append(attr.getValue().replace("&", "&amp;").replace("\"", "&quot;"))
                        .append('"');
                }
            }
        }
        sb.append('>').append(xml).append("</fragment>");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document parsed = factory.newDocumentBuilder().parse(new InputSource(new StringReader(sb.toString())));

        DocumentFragment fragment = owner.createDocumentFragment();
        for (Node n = parsed.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
            fragment.appendChild(owner.importNode(n, true));
        return fragment;
    }
}
