package com.bridarix.impl.util;

/**
 * Base64 codecs used by the tools: the standard alphabet of RFC 4648, as {@link java.util.Base64}
 * provides it. The encoder writes no line breaks; the decoder skips them, so text saved to a file
 * with a final newline decodes.
 */
public final class Base64 {

    private Base64() {
    }

    public static java.util.Base64.Encoder getEncoder() {
        return java.util.Base64.getEncoder();
    }

    /**
     * The MIME decoder, which ignores line separators and other characters outside the alphabet.
     */
    public static java.util.Base64.Decoder getDecoder() {
        return java.util.Base64.getMimeDecoder();
    }
}
