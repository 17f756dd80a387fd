/*
 * Checks how Addresses splits "host[:port]" text into a host and a port, falling back to a default
 * port. Covers bracketed and bare IPv6 hosts, the rejection of malformed text, round-tripping
 * through AddressString.toString(), and resolution to an InetSocketAddress.
 */
package com.bridarix.impl.util;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AddressesTest {

    private static void assertSplit(String text, String host, int port) {
        // 48004 is the default passed in, used only when the text carries no port.
        Addresses.AddressString address = Addresses.splitAddressString(text, 48004);
        assertEquals(host, address.getAddress(), text);
        assertEquals(port, address.getPort(), text);
    }

    @Test
    void hostAloneGetsDefaultPort() {
        assertSplit("host1", "host1", 48004);
        assertSplit("host2.example.com", "host2.example.com", 48004);
    }

    @Test
    void explicitPortWins() {
        assertSplit("host1:48005", "host1", 48005);
        // Surrounding spaces are trimmed, and port 0 is accepted.
        assertSplit(" host1:0 ", "host1", 0);
    }

    @Test
    void ipv6InBracketsWithOrWithoutPort() {
        assertSplit("[::1]:48006", "::1", 48006);
        assertSplit("[fe80::1]", "fe80::1", 48004);
    }

    @Test
    void bareIpv6IsAllHost() {
        // Without brackets, the colons can't be told from a port separator, so the whole text is
        // taken as the host.
        assertSplit("fe80::1", "fe80::1", 48004);
    }

    @Test
    void toStringParsesBack() {
        assertEquals("host1:48005", new Addresses.AddressString("host1", 48005).toString());
        assertEquals("[::1]:48006", new Addresses.AddressString("::1", 48006).toString());
        // An IPv6 host is written back in brackets, so the text splits into the same host and port
        // again.
        assertSplit(new Addresses.AddressString("::1", 48006).toString(), "::1", 48006);
    }

    @Test
    void garbageIsRejected() {
        // Cases: empty port, non-numeric port, port above 65535, negative port, unclosed bracket,
        // and text after the closing bracket.
        for (String text : new String[] { "host:", "host:abc", "host:70000", "host:-1", "[::1", "[::1]x" }) {
            assertThrows(IllegalArgumentException.class, () -> Addresses.splitAddressString(text, 48004),
                    String.valueOf(text));
        }
    }

    @Test
    void splitAddressResolves() throws Exception {
        // Port 0 is only the default; the explicit 48005 wins.
        InetSocketAddress address = Addresses.splitAddress("127.0.0.1:48005", 0);
        assertEquals("127.0.0.1", address.getAddress().getHostAddress());
        assertEquals(48005, address.getPort());
    }
}
