package com.bridarix.stubs;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element of a wire message of the stand-in: a name, attributes in the order they were set, child elements and
 * text. {@link #toString()} is the XML text sent in a frame; {@link #parse(String)} reads one back.
 */
final class Element {

    private final String name;

    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final List<Element> children = new ArrayList<>();

    private String text;

    Element(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    boolean isNamed(String name) {
        return this.name.equals(name);
    }

    /**
     * Sets an attribute to the string form of the value; a null value leaves the attribute out.
     */
    Element set(String attribute, Object value) {
        if (value != null) {
            attributes.put(attribute, String.valueOf(value));
        }
        return this;
    }

    String get(String attribute) {
        return attributes.get(attribute);
    }

    String get(String attribute, String defaultValue) {
        String value = attributes.get(attribute);
        return value != null ? value : defaultValue;
    }

    /**
     * Adds a new child element with the given name and returns it.
     */
    Element add(String childName) {
        return add(new Element(childName));
    }

    /**
     * Adds the child element and returns it.
     */
    Element add(Element child) {
        children.add(child);
        return child;
    }

    List<Element> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * The first child with the given name, or null.
     */
    Element findChild(String childName) {
        for (Element child : children) {
            if (child.isNamed(childName)) {
                return child;
            }
        }
        return null;
    }

    String getText() {
        return text;
    }

    Element setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    private void write(StringBuilder out) {
        out.append('<').append(name);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            out.append(' ').append(entry.getKey()).append("=\"");
            escape(out, entry.getValue(), true);
            out.append('"');
        }
        if (children.isEmpty() && text == null) {
            out.append("/>");
            return;
        }
        out.append('>');
        if (text != null) {
            escape(out, text, false);
        }
        for (Element child : children) {
            child.write(out);
        }
        out.append("</").append(name).append('>');
    }

    private static void escape(StringBuilder out, String value, boolean attribute) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                case '\r':
                case '\t':
                    out.append(attribute ? "&#" + (int) c + ";" : String.valueOf(c));
                    break;
                default:
                    out.append(c);
            }
        }
    }

    /**
     * Parses the text of one XML element. Text that is only the white space between child elements is dropped.
     */
    static Element parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            Document document = builder.parse(new InputSource(new StringReader(xml)));
            return toElement(document.getDocumentElement());
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Malformed XML: " + e.getMessage());
        }
    }

    private static Element toElement(org.w3c.dom.Element node) {
        Element element = new Element(node.getTagName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            element.set(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        boolean hasText = false;
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                element.add(toElement((org.w3c.dom.Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
                hasText = true;
            }
        }
        boolean leaf = element.children.isEmpty();
        if (hasText && (leaf || !text.toString().isBlank())) {
            element.setText(leaf ? text.toString() : text.toString().trim());
        }
        return element;
    }
}
