/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.jndi;

import org.cesecore.util.EjbRemoteHelper;

/** Looks up a remote session of the CA server. */
public final class JndiHelper {

    private JndiHelper() {
    }

    public static <T> T getRemoteSession(Class<T> type, String module) {
        return EjbRemoteHelper.INSTANCE.getRemoteSession(type, module);
    }
}
