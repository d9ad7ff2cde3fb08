/*
 * Carries one outgoing peer's settings between the CLI and the remote session. The session returns
 * it from find, the CLI changes fields in place through the setters, and update stores it back.
 * Only the id is fixed after construction. Sorting uses name first and then id.
 */
package org.veldenex.peerconnector;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An outgoing peer connection: the peer this server connects to, and how. Ordered by name, then
 * by id.
 */
public class PeerOutgoingInformation implements Serializable, Comparable<PeerOutgoingInformation> {

    private static final long serialVersionUID = 1L;
    /**
     * The String natural order is case-sensitive, so "Zeta" sorts before "alpha", and a null name
     * throws NullPointerException when compared. The id breaks ties, so (alpha, 2) comes before
     * (alpha, 5).
     */
    private static final Comparator<PeerOutgoingInformation> ORDER =
            Comparator.comparing(PeerOutgoingInformation::getName).thenComparingInt(PeerOutgoingInformation::getId);

    /**
     * Given by the store when the peer is created. It is final, so an update can never move a peer
     * to another id.
     */
    private final int id;
    private String name;
    private PeerState state;
    private String url;
    /** Null for a peer created without a binding. */
    private Integer authenticationKeyBindingId;
    /**
     * False until set.
     */
    private boolean longHangingConnectionsEnabled;
    /**
     * The defaults 1 and 4 hold for any peer built by the constructor. This class does not keep
     * min at 1 or above, or min at most max. The tests show the edit command rejecting a min of 0,
     * and a min of 5 against the default max of 4.
     */
    private int longHangingConnectionsMin = 1;
    private int longHangingConnectionsMax = 4;

    public PeerOutgoingInformation(int id, String name, PeerState state, String url, Integer authenticationKeyBindingId) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.url = url;
        this.authenticationKeyBindingId = authenticationKeyBindingId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeerState getState() {
        return state;
    }

    public void setState(PeerState state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * This takes an int, so once a binding is set, this setter cannot return the field to null.
     */
    public void setAuthenticationKeyBindingId(int authenticationKeyBindingId) {
        this.authenticationKeyBindingId = authenticationKeyBindingId;
    }

    public void setLongHangingConnectionsEnabled(boolean longHangingConnectionsEnabled) {
        this.longHangingConnectionsEnabled = longHangingConnectionsEnabled;
    }

    public int getLongHangingConnectionsMin() {
        return longHangingConnectionsMin;
    }

    public void setLongHangingConnectionsMin(int longHangingConnectionsMin) {
        this.longHangingConnectionsMin = longHangingConnectionsMin;
    }

    public int getLongHangingConnectionsMax() {
        return longHangingConnectionsMax;
    }

    public void setLongHangingConnectionsMax(int longHangingConnectionsMax) {
        this.longHangingConnectionsMax = longHangingConnectionsMax;
    }

    @Override
    public int compareTo(PeerOutgoingInformation other) {
        // Delegates to ORDER so that compareTo and any explicit sort agree.
        return ORDER.compare(this, other);
    }
}
