/*
 * Implements the CLI "create" command, which registers a new outgoing peer connection. The
 * constructor registers four parameters and obtains the remote peer connection session. execute
 * then parses the state and checks the URL with testUrl. Next it looks up active authentication
 * key bindings to turn the given name into an ID, and only then calls createOutgoingPeer. Every
 * validation step logs an error and returns CLI_FAILURE before any remote write, and an
 * authorization denial from the session becomes AUTHORIZATION_FAILURE.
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
 * Used to create a peer connection.
 *
 */
public class CreatePeerCommand extends ManageBase {
	
    private static final Logger log = Logger.getLogger(CreatePeerCommand.class);
    private static final String NAME_KEY = "--name";
    private static final String STATE_KEY = "--state";
    private static final String URL_KEY = "--url";
    private static final String AKB_KEY = "--akb";
    /**
     * Resolved once in the constructor and used only by execute for the final create call.
     */
    private final PeerConnectionSessionRemote peerConnectionSession;
	
	public CreatePeerCommand() {
        registerParameter(new Parameter(NAME_KEY, "Peer Connector Name", MandatoryMode.MANDATORY,
                StandaloneMode.ALLOW, ParameterMode.ARGUMENT, "Name of the created peer connection."));
        // The value hint is built from the enum names in lower case, giving "enabled|disabled",
        // which are the same strings execute accepts.
        registerParameter(new Parameter(STATE_KEY, PeerState.ENABLED.toString().toLowerCase() + "|"
        		+ PeerState.DISABLED.toString().toLowerCase(), MandatoryMode.MANDATORY, StandaloneMode.ALLOW,
        		ParameterMode.ARGUMENT, "State of the created peer connection. One of 'enabled' or 'disabled' (case insensitive)"));
        registerParameter(new Parameter(URL_KEY, "URL", MandatoryMode.MANDATORY, StandaloneMode.ALLOW, ParameterMode.ARGUMENT, "URL to the peer."));
        // Optional because a disabled peer may be created without a key binding; execute rejects a
        // missing value only when the requested state is enabled.
        registerParameter(new Parameter(AKB_KEY, "Authentication Key Binding", MandatoryMode.OPTIONAL, StandaloneMode.ALLOW, ParameterMode.ARGUMENT,
                "Authentication Key Binding used to authenticate to the peer."));
        this.peerConnectionSession = JndiHelper.getRemoteSession(PeerConnectionSessionRemote.class, "peerconnector-ejb");
    }

	@Override
	public String getMainCommand() {
		return "create";
	}

	@Override
	public String getCommandDescription() {
		return "Add a peer connection.";
	}

	@Override
	protected CommandResult execute(ParameterContainer parameters) {
		
		String name = parameters.get(NAME_KEY);
		PeerState state;
		String peerStateString = parameters.get(STATE_KEY);
		// The comparison ignores case, so "Enabled" and "ENABLED" both select ENABLED; any other
		// text falls through to the error branch.
		if(peerStateString.equalsIgnoreCase(PeerState.ENABLED.toString().toLowerCase())) {
			state = PeerState.ENABLED;
		} else if(peerStateString.equalsIgnoreCase(PeerState.DISABLED.toString().toLowerCase())) {
			state = PeerState.DISABLED;
		} else {
			log.error("Parameter " + STATE_KEY + " must be one of '" + PeerState.ENABLED.toString().toLowerCase() + "' or '" 
						+ PeerState.DISABLED.toString().toLowerCase() + "'.");
			return CommandResult.CLI_FAILURE;
		}
		String url = parameters.get(URL_KEY);
		
		// Check that the URL supplied is a HTTPS one
		if(!testUrl(url)) {
			return CommandResult.CLI_FAILURE;
		}
		
		// Check for supported AKBs in the system and that the supplied one is supported.
		final InternalKeyBindingMgmtSessionRemote internalKeyBindingMgmtSession = EjbRemoteHelper.INSTANCE.getRemoteSession(InternalKeyBindingMgmtSessionRemote.class);
		// Fetched before knowing whether --akb was given; the list holds every binding of type
		// "AuthenticationKeyBinding" that the CLI token can see, whatever its status.
		List<InternalKeyBindingInfo> allAkbs = internalKeyBindingMgmtSession.getInternalKeyBindingInfos(getAuthenticationToken(),
				"AuthenticationKeyBinding");
		final String akbName = parameters.get(AKB_KEY);
		// If the AKB parameter is not supplied and the new peer is enabled then NAK
		if(akbName == null && state.equals(PeerState.ENABLED)) {
			log.error("You need to specify an AuthenticationKeyBinding in order to create an enabled peer connector.");
			return CommandResult.CLI_FAILURE;
		}
		// Check whether the AKB parameter is correct
		List<InternalKeyBindingInfo> activeAkbs = new ArrayList<>();
		Integer akbId = null;
		// Only ACTIVE bindings count, and the loop stops at the first active one whose name
		// matches. activeAkbs gathers the active bindings seen before the match, so when nothing
		// matches it holds all of them for the error message. Example: active A, B, C with --akb C
		// gives C's ID; with --akb D it lists A, B, C.
		for(InternalKeyBindingInfo akb : allAkbs) {
			if(InternalKeyBindingStatus.ACTIVE.equals(akb.getStatus())) {
				if(akbName != null && akbName.equals(akb.getName())) {
					akbId = akb.getId();
					break;
				} else {
					activeAkbs.add(akb);
				}				
			}
		}
		// An AKB was given, but we could not find it among the supported ones
		if(akbName != null && akbId == null) {
			log.error("Parameter --akb must be specified as one of: " + getAkbNamesAsString(activeAkbs));
			return CommandResult.CLI_FAILURE;
		}
		
		try {
			// The returned peer carries the ID assigned on creation, which is logged below.
			PeerOutgoingInformation result = peerConnectionSession.createOutgoingPeer(getAuthenticationToken(), name, state, url, akbId);
			log.info("Peer connector with ID " + result.getId() + " to " + url + " was successfully created.");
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
	
	private boolean testUrl(String url) {
		try {
			URL urlTest = new URL(url);
			if("https".equalsIgnoreCase(urlTest.getProtocol())) {
				return true;
			}
			log.error("ERROR: URL must be HTTPS.");
			return false;
		} catch (MalformedURLException e) {
			log.error(url + " was not a valid URL.");
			return false;
		}
	}
	
	/**
	 * Joins the names quoted and comma-separated, so bindings a and b give "a", "b" with quotes;
	 * an empty list yields an empty string.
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
		// Returns the short description followed by two blank lines.
		return this.getCommandDescription() + "\n\n";
	}

}
