/*
 * Declares the remote calls that the CLI uses to create, read, update and remove outgoing peers,
 * to list incoming ones and to switch each direction on or off. Every call that changes something
 * takes the caller's AuthenticationToken and may throw AuthorizationDeniedException, while find
 * and the incoming listing take no token and so cannot be refused that way. A peer read with find
 * is changed through its setters and then handed back to update whole.
 */
package org.veldenex.peerconnector;

import java.util.List;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;

/**
 * The CA server's session for managing peer connections.
 */
public interface PeerConnectionSessionRemote {

    /** Stores a new outgoing peer under a new id and returns it; a disabled peer may have no binding id (null). */
    PeerOutgoingInformation createOutgoingPeer(AuthenticationToken authenticationToken, String name, PeerState state, String url,
            Integer authenticationKeyBindingId) throws AuthorizationDeniedException;

    /** The outgoing peer with this id, or null when there is none. */
    PeerOutgoingInformation find(int id);

    /** Stores the given peer under its id. */
    void update(AuthenticationToken authenticationToken, PeerOutgoingInformation peer) throws AuthorizationDeniedException;

    /** Removes the outgoing peer and, when asked, its background tasks; true when the peer was removed. */
    boolean remove(AuthenticationToken authenticationToken, int id, boolean removeBackgroundTasks) throws AuthorizationDeniedException;

    /** The outgoing peers that the token may see. */
    List<PeerOutgoingInformation> findAllAuthorized(AuthenticationToken authenticationToken);

    /** The peers connecting to this server, in a list that the caller may sort. */
    List<PeerIncomingInformation> getAllIncomingConnections();

    /**
     * Declared to throw AuthorizationDeniedException, so a caller must handle a token that may not
     * change this setting.
     */
    void setEnabledIncomingConnections(AuthenticationToken authenticationToken, boolean enabled) throws AuthorizationDeniedException;

    /**
     * The outgoing counterpart of the call above, with the same authorization rule.
     */
    void setEnabledOutgoingConnections(AuthenticationToken authenticationToken, boolean enabled) throws AuthorizationDeniedException;
}
