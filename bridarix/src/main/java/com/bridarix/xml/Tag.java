package com.bridarix.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, attributes in the order they were added, optional text and child elements in document
 * order. Iterating a tag iterates its children. {@link #toString()} is the XML text, as sent on the wire and written
 * to files.
 */
public class Tag implements Iterable<Tag> {

    private final String name;

    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final List<Tag> children = new ArrayList<>();

    private String text;

    Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isNamed(String name) {
        return this.name.equals(name);
    }

    boolean isLeaf() {
        return children.isEmpty();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addAttribute(String name, int value) {
        addAttribute(name, String.valueOf(value));
    }

    public void addAttribute(String name, long value) {
        addAttribute(name, String.valueOf(value));
    }

    public void addAttribute(String name, boolean value) {
        addAttribute(name, String.valueOf(value));
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, boolean value) {
        setAttribute(name, String.valueOf(value));
    }

    public Iterator<Attribute> getAttributes() {
        List<Attribute> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (entry.getValue() != null) {
                list.add(new Attribute(entry.getKey(), entry.getValue()));
            }
        }
        return list.iterator();
    }

    /**
     * @throws XmlException when the attribute is missing
     */
    public String getAttribute(String name) throws XmlException {
        String value = attributes.get(name);
        if (value == null) {
            throw new XmlException("Missing attribute " + name + " in " + this.name);
        }
        return value;
    }

    public String getAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    public int getIntAttribute(String name) throws XmlException {
        String value = getAttribute(name);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlException("Attribute " + name + " of " + this.name + " is not an integer: " + value);
        }
    }

    public int getIntAttribute(String name, int defaultValue) {
        try {
            return attributes.get(name) == null ? defaultValue : getIntAttribute(name);
        } catch (XmlException e) {
            return defaultValue;
        }
    }

    public long getLongAttribute(String name) throws XmlException {
        String value = getAttribute(name);
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlException("Attribute " + name + " of " + this.name + " is not a number: " + value);
        }
    }

    public long getLongAttribute(String name, long defaultValue) {
        try {
            return attributes.get(name) == null ? defaultValue : getLongAttribute(name);
        } catch (XmlException e) {
            return defaultValue;
        }
    }

    public boolean getBooleanAttribute(String name) throws XmlException {
        String value = getAttribute(name).trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new XmlException("Attribute " + name + " of " + this.name + " is not a boolean: " + value);
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        try {
            return attributes.get(name) == null ? defaultValue : getBooleanAttribute(name);
        } catch (XmlException e) {
            return defaultValue;
        }
    }

    public void addChild(Tag child) {
        children.add(child);
    }

    public Tag addChild(String name) {
        Tag child = new Tag(name);
        children.add(child);
        return child;
    }

    /**
     * @return the first child with that name, or null
     */
    public Tag findChild(String name) {
        for (Tag child : children) {
            if (child.isNamed(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @throws XmlException when there is no child with that name
     */
    public Tag getChild(String name) throws XmlException {
        Tag child = findChild(name);
        if (child == null) {
            throw new XmlException("Missing element " + name + " in " + this.name);
        }
        return child;
    }

    public Iterator<Tag> children() {
        return new ArrayList<>(children).iterator();
    }

    @Override
    public Iterator<Tag> iterator() {
        return children();
    }

    /**
     * Writes the XML text to standard output.
     */
    public void print() {
        System.out.println(this);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, "");
        return out.toString();
    }

    private void write(StringBuilder out, String indent) {
        out.append(indent).append('<').append(name);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (entry.getValue() != null) {
                out.append(' ').append(entry.getKey()).append("=\"");
                escape(out, entry.getValue(), true);
                out.append('"');
            }
        }
        if (children.isEmpty() && text == null) {
            out.append("/>");
            return;
        }
        out.append('>');
        if (text != null) {
            escape(out, text, false);
        }
        if (!children.isEmpty()) {
            for (Tag child : children) {
                out.append('\n');
                child.write(out, indent + "  ");
            }
            out.append('\n').append(indent);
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
}
