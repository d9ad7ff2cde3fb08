/*
 * Implements the "sync" CLI command, which starts a background synchronization task for one
 * outgoing peer connection. execute turns the command line into task arguments step by step. It
 * resolves the peer by ID, converts the optional timeout from minutes to milliseconds, maps
 * comma-separated CA names to subject DNs and profile names to profile IDs, and turns the flags
 * into booleans. Any invalid value stops the command before the task is started. The prepared
 * values go to the background task session, whose boolean answer decides between SUCCESS and
 * FUNCTIONAL_FAILURE.
 */
package org.veldenex.ui.cli.peerconnector.manage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.ca.CaSessionRemote;
import org.cesecore.certificates.certificateprofile.CertificateProfileSessionRemote;
import org.cesecore.util.EjbRemoteHelper;
import org.veldenex.peerconnector.BackgroundTaskSessionRemote;
import org.veldenex.peerconnector.PeerConnectionSessionRemote;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.ui.cli.infrastructure.command.CommandResult;
import org.veldenex.ui.cli.infrastructure.parameter.Parameter;
import org.veldenex.ui.cli.infrastructure.parameter.ParameterContainer;
import org.veldenex.ui.cli.infrastructure.parameter.enums.MandatoryMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.ParameterMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.StandaloneMode;

public class SyncPeerCommand extends ManageBase {
    
    private static final Logger log = Logger.getLogger(SyncPeerCommand.class);
    
    private static final String ID_KEY = "--id";
    private static final String TIMEOUT_KEY = "--timeout";
    private static final String ISSUER_FILTER_KEY = "--issuer-filter";
    private static final String CERTIFICATE_PROFILE_FILTER_KEY = "--cert-profile-filter";
    private static final String DO_NOT_PUSH_CERTIFICATE_KEY = "--do-not-push-cert";
    private static final String DO_NOT_PUSH_INTEGRITY_KEY = "--do-not-push-integrity";
    private static final String ONLY_SYNC_REVOKED_KEY = "--only-sync-revoked";
    private static final String IGNORE_UPDATE_TIME = "--ignore-update-time";
    private static final String DONT_STORE_CERTIFICATE_METADATA = "--dont-store-certificate-metadata";
    private static final String SKIP_ROW_ESTIMATION_KEY = "--skip-row-estimation";
    private static final String ONLY_CHECK = "--only-check";
    
    {
        // Only the ID is mandatory; the filters and the timeout take a value, while the createFlag
        // options carry none and are later read only through containsKey.
        registerParameter(new Parameter(ID_KEY, "Peer Connector ID", 
                MandatoryMode.MANDATORY, StandaloneMode.ALLOW, ParameterMode.ARGUMENT, 
                "ID of the peer connector to perform synchronization operation on. Required instead of name because names are not unique."));
        registerParameter(new Parameter(TIMEOUT_KEY, "minutes", MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT, 
                "Timout to set, in minutes. If not used, no timeout will be set."));
        registerParameter(new Parameter(ISSUER_FILTER_KEY, "Issuers", MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT,
                "Issuers to filter by, separated by commas. Must be the name of an existing CA. Leave blank to include all issuers."));
        registerParameter(new Parameter(CERTIFICATE_PROFILE_FILTER_KEY, "Certificate Profiles", MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT,
                "Certificate profiles to filter by, separated by commas. Must be the name of an existing certificate profile. " + 
                        "Leave blank to include all profiles."));
        registerParameter(Parameter.createFlag(DO_NOT_PUSH_CERTIFICATE_KEY, "Set this flag if certificate is not to be pushed."));
        registerParameter(Parameter.createFlag(DO_NOT_PUSH_INTEGRITY_KEY, "Set this flag if integrity protection is not to be pushed."));
        registerParameter(Parameter.createFlag(ONLY_SYNC_REVOKED_KEY, "Set this flag to only sync revoked certificates."));
        registerParameter(Parameter.createFlag(IGNORE_UPDATE_TIME, "Set this flag to ignore looking at update time when syncing."));
        registerParameter(Parameter.createFlag(DONT_STORE_CERTIFICATE_METADATA, "Set this flag to not to store the certificate meta data " +
                        "leaf certificates, but not for CA and OCSP signing certificates."));
        registerParameter(Parameter.createFlag(SKIP_ROW_ESTIMATION_KEY, "Set this flag to skip row estimation."));
        registerParameter(Parameter.createFlag(ONLY_CHECK, "Set this flag to do a dry run without modifying the peer system."));
    }
    
    /**
     * All four remote sessions are looked up once per command object, at construction, before any
     * parameter is known.
     */
    private final CaSessionRemote caSession = EjbRemoteHelper.INSTANCE.getRemoteSession(CaSessionRemote.class);
    private final CertificateProfileSessionRemote certificateProfileSession = EjbRemoteHelper.INSTANCE.getRemoteSession(
            CertificateProfileSessionRemote.class);
     
    private final PeerConnectionSessionRemote peerConnectionSession = EjbRemoteHelper.INSTANCE.getRemoteSession(
            PeerConnectionSessionRemote.class, "peerconnector-ejb");
    private final BackgroundTaskSessionRemote backgroundTaskSession = EjbRemoteHelper.INSTANCE.getRemoteSession(
            BackgroundTaskSessionRemote.class, "peerconnector-ejb");
    
    @Override
    public String getMainCommand() {
        return "sync";
    }
 
    @Override
    public String getCommandDescription() {
        return "Forces an outgoing connection to perform a synchronization operation.";
    }

    @Override
    protected CommandResult execute(ParameterContainer parameters) {

        final int id;
        try {
            // An unparseable ID ends the command with CLI_FAILURE; this includes a missing one,
            // since parseInt rejects null with NumberFormatException.
            id = Integer.parseInt(parameters.get(ID_KEY));
        } catch (NumberFormatException e) {
            log.error("ERROR: " + parameters.get(ID_KEY) + " is not an integer value.");
            return CommandResult.CLI_FAILURE;
        }
        
        // The found PeerOutgoingInformation is kept and handed to the sync task itself, not only
        // used as an existence check.
        final PeerOutgoingInformation peerOutgoingInformation = peerConnectionSession.find(id);
        if (peerOutgoingInformation == null) {
            log.error("ERROR: No Peer with ID " + id + " was found.");
            return CommandResult.CLI_FAILURE;
        }
        
        long syncTimeout;
        // The timeout is given in minutes and stored in milliseconds: --timeout 5 gives 5*60*1000
        // = 300000. Without the option Long.MAX_VALUE is used, which the help text describes as no
        // timeout.
        if (parameters.containsKey(TIMEOUT_KEY)) {
            try {
                syncTimeout = Long.parseLong(parameters.get(TIMEOUT_KEY))*60*1000;
            } catch (NumberFormatException e) {
                log.error(parameters.get(TIMEOUT_KEY) + " is not a number.");
                return CommandResult.CLI_FAILURE;
            }
        } else {
            syncTimeout = Long.MAX_VALUE;
        }
        
        List<String> issuerDns;
        if (parameters.containsKey(ISSUER_FILTER_KEY)) {
            issuerDns = new ArrayList<>();
            // Each comma-separated piece is looked up exactly as written, so "CA1,CA2" yields two
            // lookups; the first unknown name or denied CA aborts the whole command, even if
            // earlier names resolved.
            for (String issuerName : parameters.get(ISSUER_FILTER_KEY).split(",")) {
                try {
                    final CAInfo issuer = caSession.getCAInfo(getAuthenticationToken(), issuerName);
                    if (issuer != null) {
                        // The task receives issuer subject DNs, so each name given on the command
                        // line is replaced here by its CA's DN.
                        issuerDns.add(issuer.getSubjectDN());
                    } else {
                        log.error("ERROR: No CA by name " + issuerName + " found.");
                        return CommandResult.CLI_FAILURE;
                    }
                } catch (AuthorizationDeniedException e) {
                    log.error("ERROR: User not authorized to CA " + issuerName);
                    return CommandResult.AUTHORIZATION_FAILURE;
                }
            }
        } else {
            // Null, as opposed to a list, tells the task not to filter by issuer; a present option
            // always yields at least one entry, because split returns one element even for text
            // without commas.
            issuerDns = null;
        }
        
        List<Integer> certificateProfileIds;
        if (parameters.containsKey(CERTIFICATE_PROFILE_FILTER_KEY)) {
            certificateProfileIds = new ArrayList<>();
            for (String profileName : parameters.get(CERTIFICATE_PROFILE_FILTER_KEY).split(",")) {
                // An ID of 0 is treated as profile not found; resolved IDs keep the order of the
                // names given, and the first unknown name aborts the command.
                final int profileId = certificateProfileSession.getCertificateProfileId(profileName);
                if (profileId == 0) {
                    log.error("ERROR: Profile of name " + profileName + " was not found.");
                    return CommandResult.CLI_FAILURE;
                }
                certificateProfileIds.add(profileId);
            }
        } else {
            // Null here likewise means no certificate profile filter.
            certificateProfileIds = null;
        }
        
        // Logged only when neither filter was given; with either filter present nothing is logged
        // at this point.
        if (certificateProfileIds == null && issuerDns == null) {
            log.info("Synchronizing all certificates.");
        }
        
        boolean success = false;
        try {
            // The two push flags are negated, so certificates and integrity protection are pushed
            // unless the matching --do-not-push flag is present; the other flags pass through as
            // given. The order must match startPeerSyncTask's parameters, since the seven trailing
            // values are all plain booleans and a swap would still compile.
            success = backgroundTaskSession.startPeerSyncTask(getAuthenticationToken(), syncTimeout, peerOutgoingInformation,  
                    issuerDns, certificateProfileIds, !parameters.containsKey(DO_NOT_PUSH_CERTIFICATE_KEY),
                    !parameters.containsKey(DO_NOT_PUSH_INTEGRITY_KEY), parameters.containsKey(ONLY_SYNC_REVOKED_KEY),
                    parameters.containsKey(IGNORE_UPDATE_TIME), parameters.containsKey(DONT_STORE_CERTIFICATE_METADATA),
                    parameters.containsKey(SKIP_ROW_ESTIMATION_KEY), parameters.containsKey(ONLY_CHECK));
        } catch (AuthorizationDeniedException e) {
            log.error("Current user is not authorized to manage peers.");
            return CommandResult.AUTHORIZATION_FAILURE;
        }
        // A false result without an exception means no task was started, which the command reports
        // as FUNCTIONAL_FAILURE.
        if (success) {
            log.info("Peer synchronization successfully started.");
            return CommandResult.SUCCESS;
        } else {
            log.error("Failed to start a new synchronization task. Wait for current sync to complete.");
            return CommandResult.FUNCTIONAL_FAILURE;
        }
       
    }
    
    @Override
    public String getFullHelpText() {
        return getCommandDescription() + "\n\n";
    }
    
   
    @Override
    protected Logger getLogger() {
        return log;
    }
    
}
