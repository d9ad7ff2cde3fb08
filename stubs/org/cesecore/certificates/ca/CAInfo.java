/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.certificates.ca;

import java.io.Serializable;

/** A CA of the CA server. */
public class CAInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String subjectDN;

    /**
     * The CESeCore CAInfo is abstract, with subclasses such as X509CAInfo. This stub is concrete
     * and holds only the subject DN.
     */
    public CAInfo(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }
}
