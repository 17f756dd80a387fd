/*
 * Declares a named data series whose type is counter, absolute or gauge.
 */
package com.bridarix.management.stat;

public interface DataSchema {

    public enum Type {COUNTER, ABSOLUTE, GAUGE}

    ;

    String getName();

    Type getType();

}
