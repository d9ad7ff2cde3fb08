/*
 * Holds a fixed snapshot of one incoming connection, set once in the constructor with no setters.
 * It is Serializable so it can be returned by the remote session, and it has a natural order by id
 * so that list can be sorted.
 */
package org.veldenex.peerconnector;

import java.io.Serializable;
import java.time.Instant;

import org.cesecore.authentication.tokens.AuthenticationToken;

/**
 * A peer that connects to this server: its node id, the token it connects with, where from and
 * when it was last seen. Ordered by id.
 */
public class PeerIncomingInformation implements Serializable, Comparable<PeerIncomingInformation> {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final AuthenticationToken authenticationToken;
    private final String remoteAddress;
    /**
     * Milliseconds since the epoch, as getLastUpdateString reads it.
     */
    private final long lastUpdate;

    public PeerIncomingInformation(int id, AuthenticationToken authenticationToken, String remoteAddress, long lastUpdate) {
        this.id = id;
        this.authenticationToken = authenticationToken;
        this.remoteAddress = remoteAddress;
        this.lastUpdate = lastUpdate;
    }

    public int getId() {
        return id;
    }

    public AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    /** The time of the last contact, such as 2026-12-01T10:15:00Z. */
    public String getLastUpdateString() {
        // Instant.toString gives ISO-8601 in UTC, so a lastUpdate of 0 gives 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli(lastUpdate).toString();
    }

    @Override
    public int compareTo(PeerIncomingInformation other) {
        // Integer.compare cannot overflow as subtraction of far-apart ids could. Two peers with
        // equal ids compare as 0 even when their other fields differ.
        return Integer.compare(id, other.id);
    }
}
