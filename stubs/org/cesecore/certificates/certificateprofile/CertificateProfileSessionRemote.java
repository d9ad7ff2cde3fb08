/* Stand-in (stubs/, see README) for a type of the CA server's outside library, with only what this CLI calls. */
package org.cesecore.certificates.certificateprofile;

public interface CertificateProfileSessionRemote {

    /** The id of the profile of this name, or 0 when there is none. */
    int getCertificateProfileId(String name);
}
