package com.bridarix.xml;

/**
 * One attribute of a {@link Tag}: a name and its value.
 */
public final class Attribute {

    private final String name;

    private final String value;

    Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
