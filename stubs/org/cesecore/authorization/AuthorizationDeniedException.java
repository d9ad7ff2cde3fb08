/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.authorization;

/** Thrown when a token may not do what it asked. */
public class AuthorizationDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthorizationDeniedException(String message) {
        super(message);
    }
}
