package com.bridarix.xml;

/**
 * Malformed XML text, or a required element or attribute that a message lacks.
 */
public class XmlException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlException(String message) {
        super(message);
    }
}
