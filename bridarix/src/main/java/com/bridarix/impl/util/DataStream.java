package com.bridarix.impl.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Per-connection message buffer used for framing: on the sending side a frame (length prefix and
 * payload) is assembled here and written in one piece; on the receiving side exactly the bytes of
 * a length prefix or a payload are read into it, never more, so that nothing after a frame is
 * consumed before the caller is ready for it (e.g. before a session cipher is installed).
 */
public class DataStream extends ByteArrayOutputStream {

    /**
     * Bytes asked from the stream in one read; the buffer grows only as data really arrives.
     */
    private static final int CHUNK = 64 * 1024;

    public DataStream() {
    }

    /**
     * Appends a big-endian 32-bit integer.
     */
    public synchronized void writeInt(int value) {
        write(value >>> 24);
        write(value >>> 16);
        write(value >>> 8);
        write(value);
    }

    /**
     * Returns the big-endian 32-bit integer stored at {@code index}.
     */
    public synchronized int getInt(int index) {
        return ((buf[index] & 0xff) << 24) | ((buf[index + 1] & 0xff) << 16)
                | ((buf[index + 2] & 0xff) << 8) | (buf[index + 3] & 0xff);
    }

    /**
     * Appends exactly {@code length} bytes read from {@code in}.
     *
     * @return false if the stream ended before the first byte, true once all bytes were read
     * @throws EOFException
     *             if the stream ended after some but not all of the bytes
     */
    public synchronized boolean readFrom(InputStream in, int length) throws IOException {
        int remaining = length;
        while (remaining > 0) {
            int chunk = Math.min(remaining, CHUNK);
            if (count + chunk > buf.length) {
                buf = Arrays.copyOf(buf, Math.max(count + chunk, Math.min(buf.length * 2, count + remaining)));
            }
            int n = in.read(buf, count, chunk);
            if (n < 0) {
                if (remaining == length) {
                    return false;
                }
                throw new EOFException("Connection closed after " + (length - remaining) + " of " + length + " bytes");
            }
            count += n;
            remaining -= n;
        }
        return true;
    }
}
