package com.bridarix.impl.util;

/**
 * An object with a compact display form besides its full {@link Object#toString()}, for one-line
 * messages such as "host1:/var/opt/archive".
 */
public interface HasShortString {

    /**
     * @return the compact display form
     */
    String toShortString();
}
