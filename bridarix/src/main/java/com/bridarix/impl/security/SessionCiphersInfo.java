package com.bridarix.impl.security;

/**
 * Session parameters agreed during an SRP exchange: the cipher name, the session key and the two
 * IVs. The IVs are named from the server's point of view: the incoming IV keys client-to-server
 * traffic, the outgoing IV server-to-client traffic.
 */
public class SessionCiphersInfo {

    private final String cipherName;

    private final byte[] sessionKey;

    private final byte[] incomingIV;

    private final byte[] outgoingIV;

    public SessionCiphersInfo(String cipherName, byte[] sessionKey, byte[] incomingIV, byte[] outgoingIV) {
        this.cipherName = cipherName;
        this.sessionKey = sessionKey.clone();
        this.incomingIV = incomingIV.clone();
        this.outgoingIV = outgoingIV.clone();
    }

    public String getCipherName() {
        return cipherName;
    }

    public byte[] getSessionKey() {
        return sessionKey.clone();
    }

    public byte[] getIncomingIV() {
        return incomingIV.clone();
    }

    public byte[] getOutgoingIV() {
        return outgoingIV.clone();
    }
}
