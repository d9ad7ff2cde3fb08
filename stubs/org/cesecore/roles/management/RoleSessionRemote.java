/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.roles.management;

import java.util.List;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.roles.Role;

public interface RoleSessionRemote {

    /** The roles that the member token belongs to, as far as the admin token may see them. */
    List<Role> getRolesAuthenticationTokenIsMemberOfRemote(AuthenticationToken admin, AuthenticationToken member);
}
