/*
 * Builds tags with TagFactory.createTag, writes them with toString and reads them back with
 * TagFactory.parseTag. It checks escaping, child order and that a parse and rewrite give the same
 * text. It also checks that the one-argument getters throw XmlException while the two-argument
 * getters fall back to their defaults, and which malformed inputs parseTag rejects.
 */
package com.bridarix.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tag's XML writing and parsing rules.
 */
public class TagTest {

    @Test
    public void specialCharactersAreEscapedAndRoundTrip() throws XmlException {
        Tag tag = TagFactory.createTag("Message");
        tag.addAttribute("Value", "a&b<c>\"d\"");
        tag.setText("x & y < z > \"q\"");
        String xml = tag.toString();
        // Attribute values escape &, <, > and the double quote; text escapes &, < and > but leaves
        // the double quote as it is.
        assertEquals("<Message Value=\"a&amp;b&lt;c&gt;&quot;d&quot;\">x &amp; y &lt; z &gt; \"q\"</Message>", xml);

        Tag parsed = TagFactory.parseTag(xml);
        assertEquals("a&b<c>\"d\"", parsed.getAttribute("Value"));
        assertEquals("x & y < z > \"q\"", parsed.getText());
    }

    @Test
    public void nestingAndChildOrderRoundTrip() throws XmlException {
        Tag root = TagFactory.createTag("Root");
        root.addChild("B").addAttribute("n", 1);
        Tag a = root.addChild("A");
        a.addChild("Leaf").setText("text");
        root.addChild("B").addAttribute("n", 2);

        Tag parsed = TagFactory.parseTag(root.toString());
        List<String> order = new ArrayList<>();
        for (Tag child : parsed) {
            order.add(child.getName() + child.getAttribute("n", ""));
        }
        // Iterating a Tag yields its children in insertion order, keeping both B children; A has
        // no n, so the default "" leaves its name alone.
        assertEquals(List.of("B1", "A", "B2"), order);
        assertEquals("text", parsed.getChild("A").getChild("Leaf").getText());
        // A tag holding only children reads as null text, not as an empty string.
        assertNull(parsed.getText());
        // Writing the parsed tag again gives the very same string.
        assertEquals(root.toString(), parsed.toString());
    }

    @Test
    public void missingOrMalformedValuesRaiseXmlException() throws XmlException {
        Tag tag = TagFactory.parseTag("<T Count=\"many\" Size=\"12x\" Flag=\"maybe\"/>");
        assertThrows(XmlException.class, () -> tag.getAttribute("Absent"));
        assertThrows(XmlException.class, () -> tag.getIntAttribute("Absent"));
        // One-argument getters throw both for a missing attribute and for a value that does not
        // parse as the asked type.
        assertThrows(XmlException.class, () -> tag.getIntAttribute("Count"));
        assertThrows(XmlException.class, () -> tag.getLongAttribute("Size"));
        assertThrows(XmlException.class, () -> tag.getBooleanAttribute("Flag"));
        assertThrows(XmlException.class, () -> tag.getChild("Absent"));
        // findChild returns null where getChild throws for the same missing child.
        assertNull(tag.findChild("Absent"));
    }

    @Test
    public void twoArgumentGettersFallBackToTheirDefaults() throws XmlException {
        Tag tag = TagFactory.parseTag("<T Name=\"x\" Count=\"7\" Bad=\"seven\" Big=\"5000000000\" On=\"TRUE\"/>");
        assertEquals("x", tag.getAttribute("Name", "d"));
        assertEquals("d", tag.getAttribute("Absent", "d"));
        assertEquals(7, tag.getIntAttribute("Count", 1));
        assertEquals(1, tag.getIntAttribute("Absent", 1));
        // "seven" does not parse as an int, so the default 1 is returned instead of an exception.
        assertEquals(1, tag.getIntAttribute("Bad", 1));
        // 5000000000 lies beyond the int range but is read whole as a long.
        assertEquals(5000000000L, tag.getLongAttribute("Big", 1L));
        assertEquals(1L, tag.getLongAttribute("Bad", 1L));
        // "TRUE" reads as true, so at least this upper-case form is accepted.
        assertTrue(tag.getBooleanAttribute("On", false));
        assertFalse(tag.getBooleanAttribute("Absent", false));
        // A value that is not a boolean gives the default, here true, not false.
        assertTrue(tag.getBooleanAttribute("Bad", true));
    }

    @Test
    public void malformedXmlRaisesXmlException() {
        // A mismatched end tag, an empty string, plain text, a repeated attribute, an undefined
        // entity and null all raise XmlException; String.valueOf labels each case, printing "null"
        // for null.
        for (String xml : new String[] {"<A><B></A>", "", "not xml", "<A x=\"1\" x=\"2\"/>", "<A>&bad;</A>", null}) {
            assertThrows(XmlException.class, () -> TagFactory.parseTag(xml), String.valueOf(xml));
        }
    }
}
