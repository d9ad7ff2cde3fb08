/*
 * Implements the CLI "edit" command, which changes the properties of an existing outgoing peer
 * found by numeric ID. execute loads the peer with find and applies each optional parameter in
 * turn to that local object. Each value is validated, and a line is appended to a change log when
 * it changes something. Any validation failure returns CLI_FAILURE before update is called, so the
 * stored peer stays as it was. setNumberOfLongHangingConnections checks the min and max thread
 * counts and signals bad input with NumberFormatException, which execute turns into a failure.
 */
package org.veldenex.ui.cli.peerconnector.manage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.jndi.JndiHelper;
import org.cesecore.keybind.InternalKeyBindingInfo;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionRemote;
import org.cesecore.keybind.InternalKeyBindingStatus;
import org.cesecore.util.EjbRemoteHelper;
import org.veldenex.peerconnector.PeerConnectionSessionRemote;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerState;
import org.veldenex.ui.cli.infrastructure.command.CommandResult;
import org.veldenex.ui.cli.infrastructure.parameter.Parameter;
import org.veldenex.ui.cli.infrastructure.parameter.ParameterContainer;
import org.veldenex.ui.cli.infrastructure.parameter.enums.MandatoryMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.ParameterMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.StandaloneMode;

/**
 * Used to change the properties of an existing outgoing peer connection.
 *
 */
public class EditPeerCommand extends ManageBase {
	
    private static final Logger log = Logger.getLogger(EditPeerCommand.class);
    private static final String ID_KEY = "--id";
    private static final String NAME_KEY = "--name";
    private static final String STATE_KEY = "--state";
    private static final String URL_KEY = "--url";
    private static final String AKB_KEY = "--akb";
	private static final String PROCESS_INCOMING_REQUESTS_KEY = "--process-incoming-requests";
	private static final String MIN_PARALLEL_REQUESTS_KEY = "--min-parallel-requests";
	private static final String MAX_PARALLEL_REQUESTS_KEY = "--max-parallel-requests";
    /**
     * Resolved once in the constructor and used for both the lookup by ID and the final update.
     */
    private final PeerConnectionSessionRemote peerConnectionSession;
	
	public EditPeerCommand() {
        // This is the only mandatory parameter; every other one is optional, so an edit may change
        // any subset of fields.
        registerParameter(new Parameter(ID_KEY, "Peer Connector ID", MandatoryMode.MANDATORY,
        		StandaloneMode.ALLOW, ParameterMode.ARGUMENT, "ID of the peer connector to edit. Required instead of name because names are not unique."));
        registerParameter(new Parameter(NAME_KEY, "Peer Connector Name", MandatoryMode.OPTIONAL,
                StandaloneMode.FORBID, ParameterMode.ARGUMENT, "Name of the peer to edit."));
        registerParameter(new Parameter(STATE_KEY, PeerState.ENABLED.toString().toLowerCase() + "|"
        		+ PeerState.DISABLED.toString().toLowerCase(), MandatoryMode.OPTIONAL, StandaloneMode.FORBID,
        		ParameterMode.ARGUMENT, "State of the created peer connection. One of 'enabled' or 'disabled' (case insensitive)"));
        registerParameter(new Parameter(URL_KEY, "URL", MandatoryMode.OPTIONAL, StandaloneMode.FORBID,
        		ParameterMode.ARGUMENT, "URL to the peer."));
        registerParameter(new Parameter(AKB_KEY, "Authentication Key Binding", MandatoryMode.OPTIONAL,
        		StandaloneMode.FORBID, ParameterMode.ARGUMENT, "Authentication Key Binding used to authenticate to the peer."));
        // The value is read with Boolean.valueOf, so only "true" in any case enables processing
        // and any other text disables it.
        registerParameter(new Parameter(PROCESS_INCOMING_REQUESTS_KEY, "Process Incoming Requests",
				MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT,
				"Allow or deny processing of incoming requests."));
		// Parsed as an integer in setNumberOfLongHangingConnections, where it must be at least 1
		// and no larger than the effective maximum.
		registerParameter(new Parameter(MIN_PARALLEL_REQUESTS_KEY, "Minimum number of parallel requests.",
				MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT,
				"The minimum number of threads used to process incoming requests."));
		registerParameter(new Parameter(MAX_PARALLEL_REQUESTS_KEY, "Maximum number of parallel requests.",
				MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT,
				"The maximum number of threads used to process incoming requests."));

        this.peerConnectionSession = JndiHelper.getRemoteSession(PeerConnectionSessionRemote.class, "peerconnector-ejb");
    }

	@Override
	public String getMainCommand() {
		return "edit";
	}

	@Override
	public String getCommandDescription() {
		return "Edit a peer connection.";
	}

	@Override
	protected CommandResult execute(ParameterContainer parameters) {
		// Check that the ID parameter is an int and that it exists
		int id;
		try {
			// A non-integer value such as "abc" throws here and is reported before any session
			// call.
			id = Integer.parseInt(parameters.get(ID_KEY));
		} catch (NumberFormatException e) {
			log.error("ERROR: " + parameters.get(ID_KEY) + " is not an integer value.");
			return CommandResult.CLI_FAILURE;
		}
		// A null result means no peer has that ID. Later steps only change this local copy, which
		// is persisted by update at the end.
		final PeerOutgoingInformation peer = peerConnectionSession.find(id);
		if(peer == null) {
			log.error("ERROR: No Peer with ID " + id + " was found.");
			return CommandResult.CLI_FAILURE;
		}
		
		// We use this string builder to keep track of what changes we do and then write it after we are done so that
		// changes actually written to the database are more clear.
		final StringBuilder changeLog = new StringBuilder();
		
		// Modify each field.
		// Name
		final String name = parameters.get(NAME_KEY);
		// A change is recorded only when the new name differs, so passing the current name leaves
		// the change log empty.
		if(name != null && !name.equals(peer.getName())) {
			changeLog.append("Changing name to " + name + "\n");
			peer.setName(name);
		}
		
		// State
		final String peerStateString = parameters.get(STATE_KEY);
		// The parsing mirrors CreatePeerCommand: case is ignored and unknown text aborts the
		// command.
		if(peerStateString != null) {
			PeerState state;
			if(peerStateString.equalsIgnoreCase(PeerState.ENABLED.toString().toLowerCase())) {
				state = PeerState.ENABLED;
			} else if(peerStateString.equalsIgnoreCase(PeerState.DISABLED.toString().toLowerCase())) {
				state = PeerState.DISABLED;
			} else {
				log.error("Parameter " + STATE_KEY + " must be one of '" + PeerState.ENABLED.toString().toLowerCase() + "' or '" 
							+ PeerState.DISABLED.toString().toLowerCase() + "'.");
				return CommandResult.CLI_FAILURE;
			}
			// Enum constants are compared by identity; an unchanged state adds nothing to the
			// change log.
			if(state != peer.getState()) {
				changeLog.append("Changing state to " + state.toString() + "\n");
				peer.setState(state);
			}
		}
		
		// URL
		final String url = parameters.get(URL_KEY);
		if(url != null) {
			// An invalid URL aborts the whole command even if earlier fields were already changed,
			// because nothing has been written yet.
			if(!testUrl(url)) {
				return CommandResult.CLI_FAILURE;
			} else if(!url.equals(peer.getUrl())) {
				changeLog.append("Changing URL to " + url + "\n");
				peer.setUrl(url);
			}
		}
		
		// AKB
		final String akbName = parameters.get(AKB_KEY);
		// Key bindings are fetched only when --akb is given, so edits without it make no call to
		// the key binding session.
		if(akbName != null) {
			// Check for supported AKBs in the system and that the supplied one is supported.
			final InternalKeyBindingMgmtSessionRemote internalKeyBindingMgmtSession = EjbRemoteHelper.INSTANCE.getRemoteSession(InternalKeyBindingMgmtSessionRemote.class);
			List<InternalKeyBindingInfo> allAkbs = internalKeyBindingMgmtSession.getInternalKeyBindingInfos(getAuthenticationToken(),
					"AuthenticationKeyBinding");
			// Check whether the AKB parameter is correct
			List<InternalKeyBindingInfo> activeAkbs = new ArrayList<>();
			Integer akbId = null;
			// Only ACTIVE bindings are considered, and the loop stops at the first name match.
			// activeAkbs gathers the active bindings seen before it, so when nothing matches it
			// lists all of them.
			for(InternalKeyBindingInfo akb : allAkbs) {
				if(InternalKeyBindingStatus.ACTIVE.equals(akb.getStatus())) {
					if(akbName.equals(akb.getName())) {
						akbId = akb.getId();
						break;
					} else {
						activeAkbs.add(akb);
					}				
				}
			}
			// We could not find a supported AKB
			if(akbId == null) {
				log.error("Parameter --akb must be specified as one of: " + getAkbNamesAsString(activeAkbs));
				return CommandResult.CLI_FAILURE;
			}
			
			// Unlike name, state and URL, this is logged and set even when the peer already uses
			// this binding, so giving --akb always leads to an update.
			changeLog.append("Changing AuthenticationKeyBinding to \"" + akbName + "\"\n");
			peer.setAuthenticationKeyBindingId(akbId);
		}
		// This is also recorded whenever the parameter is present, whatever the current value.
		if (parameters.get(PROCESS_INCOMING_REQUESTS_KEY) != null) {
			boolean processIncomingRequests = Boolean.valueOf(parameters.get (PROCESS_INCOMING_REQUESTS_KEY));
			peer.setLongHangingConnectionsEnabled(processIncomingRequests);
			if (processIncomingRequests) {
				changeLog.append("Enabling processing of incoming requests." + System.lineSeparator ());
			} else {
				changeLog.append("Disabling processing of incoming requests." + System.lineSeparator());
			}
		}
		try {
			// Called on every edit, even without the min or max parameters. It then reuses the
			// stored values, which must still pass its checks: a stored minimum of 0 makes even a
			// name-only edit fail.
			setNumberOfLongHangingConnections (parameters, peer, changeLog);
		} catch (NumberFormatException e) {
			log.error(e.getMessage ());
			return CommandResult.CLI_FAILURE;
		}

		// Now write back the changes
		try {
			// The change log doubles as the dirty flag: update is sent only if at least one line
			// was appended.
			if(changeLog.length() > 0) {
				peerConnectionSession.update(getAuthenticationToken(), peer);
				log.info(changeLog.toString());
				log.info("Peer with ID " + id + " was updated.");
			} else {
				log.info("No changes were done.");
			}
		} catch (AuthorizationDeniedException e) {
            log.error("Current CLI user was not authorized to perform operation: " + e.getMessage());
            return CommandResult.AUTHORIZATION_FAILURE;
		}
		
		return CommandResult.SUCCESS;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}
	
	/**
	 * Same rule as in CreatePeerCommand: only the https scheme, in any case, passes, and errors
	 * are prefixed with "ERROR:".
	 */
	private boolean testUrl(String url) {
		try {
			URL urlTest = new URL(url);
			if("https".equalsIgnoreCase(urlTest.getProtocol())) {
				return true;
			}
			log.error("ERROR: URL must be HTTPS.");
			return false;
		} catch (MalformedURLException e) {
			log.error("ERROR: " + url + " was not a valid URL.");
			return false;
		}
	}
	/**
	 * Joins the names quoted and comma-separated for the error message; an empty list yields an
	 * empty string.
	 */
	private String getAkbNamesAsString(List<InternalKeyBindingInfo> akbs) {
		final StringBuilder sb = new StringBuilder();
		for (final InternalKeyBindingInfo akb : akbs) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append('"').append(akb.getName()).append('"');
		}
		return sb.toString();
	}
	
	@Override
	public String getFullHelpText() {
		return "Edit a peer connection. Specify as arguments the values of the peer to change. " + "\n\n";
	}

	/**
	 * Each bound falls back to the stored value when its parameter is absent, so one bound can be
	 * changed alone and is still checked against the other. Example: stored min 2 and max 8, given
	 * --max-parallel-requests 1, gives 2 > 1 and throws. Non-numeric text throws
	 * NumberFormatException from parsing, and execute logs its message.
	 */
	private void setNumberOfLongHangingConnections(final ParameterContainer parameters, final PeerOutgoingInformation peer, final StringBuilder changeLog) {
		final int minParallelRequests =
				parameters.get (MIN_PARALLEL_REQUESTS_KEY) == null ? peer.getLongHangingConnectionsMin ()
						: Integer.parseInt (parameters.get (MIN_PARALLEL_REQUESTS_KEY));
		final int maxParallelRequests =
				parameters.get (MAX_PARALLEL_REQUESTS_KEY) == null ? peer.getLongHangingConnectionsMax ()
						: Integer.valueOf (parameters.get (MAX_PARALLEL_REQUESTS_KEY));
		//check if at least one request can be processed
		if (minParallelRequests < 1 || maxParallelRequests < 1) {
			throw new NumberFormatException ("At least one thread must be allocated for incoming connections.");
		}

		if (minParallelRequests > maxParallelRequests) {
			throw new NumberFormatException (
					"The minimum number of parallel requests cannot exceed the maximum number of parallel requests.");
		}

		// Both setters run even when neither parameter was given; they then write back the
		// unchanged stored values and add nothing to the change log.
		peer.setLongHangingConnectionsMin (minParallelRequests);
		peer.setLongHangingConnectionsMax (maxParallelRequests);
		// Log lines are added only for parameters actually supplied, so a fallback value never by
		// itself triggers an update.
		if (parameters.get (MIN_PARALLEL_REQUESTS_KEY) != null) {
			changeLog.append("Setting min number of parallel requests to " + minParallelRequests + "." + System.lineSeparator());
		}
		if (parameters.get (MAX_PARALLEL_REQUESTS_KEY) != null) {
			changeLog.append("Setting max number of parallel requests to " + maxParallelRequests + "." + System.lineSeparator());
		}
	}

}
