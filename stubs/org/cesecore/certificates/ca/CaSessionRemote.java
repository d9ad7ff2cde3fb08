/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.certificates.ca;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;

public interface CaSessionRemote {

    /** The CA of this name, or null when there is none. */
    CAInfo getCAInfo(AuthenticationToken authenticationToken, String caName) throws AuthorizationDeniedException;
}
