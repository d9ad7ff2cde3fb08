/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.keybind;

import java.io.Serializable;

/** A key binding of the CA server: its id, name and status. */
public class InternalKeyBindingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final InternalKeyBindingStatus status;

    /**
     * The real class is built from a key binding, not from these three values.
     */
    public InternalKeyBindingInfo(int id, String name, InternalKeyBindingStatus status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public InternalKeyBindingStatus getStatus() {
        return status;
    }
}
