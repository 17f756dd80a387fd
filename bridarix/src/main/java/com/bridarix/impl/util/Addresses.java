package com.bridarix.impl.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Parsing and display of network addresses. An address string is {@code host}, {@code host:port},
 * {@code [ipv6]}, {@code [ipv6]:port} or a bare IPv6 literal (which has no port, since its colons
 * are taken as part of the address).
 */
public final class Addresses {

    private Addresses() {
    }

    /**
     * A host (name or literal address) and a port, as parsed from an address string.
     */
    public static class AddressString {

        private final String address;

        private final int port;

        public AddressString(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public String getAddress() {
            return address;
        }

        public int getPort() {
            return port;
        }

        /**
         * @return "host:port", with an IPv6 address in brackets so that the text parses back
         */
        @Override
        public String toString() {
            return (address != null && address.indexOf(':') >= 0 ? "[" + address + "]" : address) + ":" + port;
        }
    }

    /**
     * @param addressString host with an optional port, see the class comment
     * @param defaultPort port used when the string has none
     * @throws IllegalArgumentException when a bracket is not closed, or the port is not a number
     *             from 0 to 65535
     */
    public static AddressString splitAddressString(String addressString, int defaultPort) {
        String text = addressString == null ? "" : addressString.trim();
        String host;
        String port = null;
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            if (close < 0) {
                throw invalid(addressString);
            }
            host = text.substring(1, close);
            String rest = text.substring(close + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) {
                    throw invalid(addressString);
                }
                port = rest.substring(1);
            }
        } else {
            int colon = text.indexOf(':');
            if (colon >= 0 && colon == text.lastIndexOf(':')) {
                host = text.substring(0, colon);
                port = text.substring(colon + 1);
            } else {
                // No colon, or several: a bare IPv6 literal.
                host = text;
            }
        }
        return new AddressString(host, port == null ? defaultPort : parsePort(port, addressString));
    }

    /**
     * Like {@link #splitAddressString(String, int)}, resolving the host.
     *
     * @throws UnknownHostException when the host cannot be resolved
     */
    public static InetSocketAddress splitAddress(String addressString, int defaultPort) throws UnknownHostException {
        AddressString address = splitAddressString(addressString, defaultPort);
        InetSocketAddress result = new InetSocketAddress(address.getAddress(), address.getPort());
        if (result.isUnresolved()) {
            throw new UnknownHostException(address.getAddress());
        }
        return result;
    }

    /**
     * @return the host name of the address (from a reverse lookup when it was created from a
     *         literal), or its literal text when the name cannot be found
     */
    public static String asHostname(InetAddress address) {
        return address.getHostName();
    }

    /**
     * @return the display form "hostname/address" of a peer; FileUtil.genPrefix relies on the '/'
     */
    public static String formatAddress(String hostname, String address) {
        return hostname + "/" + address;
    }

    private static int parsePort(String port, String addressString) {
        if (!port.matches("\\d{1,5}")) {
            throw invalid(addressString);
        }
        int value = Integer.parseInt(port);
        if (value > 65535) {
            throw invalid(addressString);
        }
        return value;
    }

    private static IllegalArgumentException invalid(String addressString) {
        return new IllegalArgumentException("Invalid address \"" + addressString + "\": expected host[:port]");
    }
}
