/*
 * Contract for network-reachable entities: the address as an InetAddress and as text, a port, an
 * advertised hostname, a domain name and a reachability check.
 */
package com.bridarix.management.entity;

import java.net.InetAddress;

public interface AddressableEntity {

    public InetAddress getAddress();

    public String getAddressString();

    public int getPort();

    public String getAdvertisedHostname();

    public boolean resolveableFrom(String hostname);

    public String getDomainName();

}
