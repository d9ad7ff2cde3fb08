/*
 * Only a DISABLED peer may be created without a binding.
 */
package org.veldenex.peerconnector;

/**
 * Whether an outgoing peer connection is in use.
 */
public enum PeerState {
    ENABLED, DISABLED
}
