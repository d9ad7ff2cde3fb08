/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.authentication.tokens;

import java.io.Serializable;

/** Who makes a call: a principal name and, for a CLI user, a password. */
public class AuthenticationToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String password;

    /**
     * The CESeCore AuthenticationToken is abstract and built from sets of principals and
     * credentials. This stub is concrete and built from a name and a password.
     */
    public AuthenticationToken(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return name;
    }
}
