/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.roles;

import java.io.Serializable;

/** A role of the CA server, by its full name. */
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String roleNameFull;

    public Role(String roleNameFull) {
        this.roleNameFull = roleNameFull;
    }

    public String getRoleNameFull() {
        return roleNameFull;
    }
}
