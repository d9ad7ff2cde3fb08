package org.veldenex.peerconnector;

import java.util.List;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;

/**
 * The CA server's session for background tasks run against outgoing peers.
 */
public interface BackgroundTaskSessionRemote {

    /** The status of the task of this type in progress for the peer, or null when there is none. */
    String getBackgroundTaskStatus(String taskType, int peerId);

    /**
     * Starts a synchronization of the peer; false when no task was started. The timeout is in
     * milliseconds, and a null list means no filter.
     */
    boolean startPeerSyncTask(AuthenticationToken authenticationToken, long timeout, PeerOutgoingInformation peer,
            List<String> issuerDns, List<Integer> certificateProfileIds, boolean pushCertificates, boolean pushIntegrity,
            boolean onlySyncRevoked, boolean ignoreUpdateTime, boolean dontStoreCertificateMetadata, boolean skipRowEstimation,
            boolean onlyCheck) throws AuthorizationDeniedException;
}
