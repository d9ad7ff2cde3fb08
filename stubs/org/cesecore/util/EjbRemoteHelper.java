/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.util;

import org.veldenex.standin.CaServerStandIn;

/** Gives the remote sessions of the CA server: here, its stand-in. */
public enum EjbRemoteHelper {
    INSTANCE;

    public <T> T getRemoteSession(Class<T> type) {
        return type.cast(new CaServerStandIn());
    }

    public <T> T getRemoteSession(Class<T> type, String module) {
        return getRemoteSession(type);
    }
}
