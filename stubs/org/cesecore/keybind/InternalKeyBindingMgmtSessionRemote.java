/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.keybind;

import java.util.List;

import org.cesecore.authentication.tokens.AuthenticationToken;

public interface InternalKeyBindingMgmtSessionRemote {

    /** The key bindings of the given type. */
    List<InternalKeyBindingInfo> getInternalKeyBindingInfos(AuthenticationToken authenticationToken, String type);
}
