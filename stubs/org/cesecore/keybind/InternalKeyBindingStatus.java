/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.keybind;

public enum InternalKeyBindingStatus {
    /**
     * The real enum also has OFFLINE.
     */
    ACTIVE, DISABLED
}
