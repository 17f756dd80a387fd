package com.bridarix.impl.util;

/**
 * Base64 codecs used by the tools: the standard alphabet of RFC 4648, without line breaks, as
 * {@link java.util.Base64} provides it.
 */
public final class Base64 {

    private Base64() {
    }

    public static java.util.Base64.Encoder getEncoder() {
        return java.util.Base64.getEncoder();
    }

    /**
     * Decoding text that is not Base64 throws {@link IllegalArgumentException}.
     */
    public static java.util.Base64.Decoder getDecoder() {
        return java.util.Base64.getDecoder();
    }
}
