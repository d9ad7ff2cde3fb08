/*
 * Implements the CLI "list" command, which prints the outgoing and incoming peer connections as
 * two tables in one log message. Outgoing peers come from findAllAuthorized for the CLI token and
 * are sorted by their natural order. Each of their rows also shows the status of that peer's
 * "PeerSyncTask" background task. For every incoming connection, the role session is asked which
 * roles its token belongs to, using the CLI user's own token for the query. All output goes into
 * one StringBuilder that is logged once at info level, and the command returns SUCCESS.
 */
package org.veldenex.ui.cli.peerconnector.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.cesecore.roles.Role;
import org.cesecore.roles.management.RoleSessionRemote;
import org.cesecore.util.EjbRemoteHelper;
import org.veldenex.peerconnector.BackgroundTaskSessionRemote;
import org.veldenex.peerconnector.PeerConnectionSessionRemote;
import org.veldenex.peerconnector.PeerIncomingInformation;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.ui.cli.infrastructure.command.CommandResult;
import org.veldenex.ui.cli.infrastructure.parameter.ParameterContainer;

/**
 * Used to list all peer connections accessible to the CLI user
 *
 */
public class ListPeersCommand extends ManageBase {
	
    private static final Logger log = Logger.getLogger(ListPeersCommand.class);
    
	/**
	 * The three remote sessions are resolved in field initializers, so this happens when the
	 * command object is constructed.
	 */
	private BackgroundTaskSessionRemote backgroundTaskSession = EjbRemoteHelper.INSTANCE.getRemoteSession(BackgroundTaskSessionRemote.class, "peerconnector-ejb");
	private PeerConnectionSessionRemote peerConnectionSession = EjbRemoteHelper.INSTANCE.getRemoteSession(PeerConnectionSessionRemote.class, "peerconnector-ejb");
	private RoleSessionRemote roleSession = EjbRemoteHelper.INSTANCE.getRemoteSession(RoleSessionRemote.class);

	@Override
	public String getImplementationName() {
		return "VELDENEX Enterprise CLI";
	}

	@Override
	public String getMainCommand() {
		return "list";
	}

	@Override
	public String getCommandDescription() {
		return "Returns a list of all incoming and outgoing peers that the CLI user is authorized to see.";
	}

	@Override
	public String getFullHelpText() {
		return getCommandDescription();
	}

	@Override
	protected CommandResult execute(ParameterContainer parameters) {
		final StringBuilder stringBuilder = new StringBuilder();
		final String tab = "    ";
		
		//Outgoing
		stringBuilder.append("Outgoing Connections:\n");
		// Copied into a new ArrayList so the list can be sorted in place; Collections.sort uses
		// the elements' own Comparable ordering.
		final List<PeerOutgoingInformation> outgoingConnections = new ArrayList<>(peerConnectionSession.findAllAuthorized(getAuthenticationToken()));
		Collections.sort(outgoingConnections);
		if(outgoingConnections.isEmpty()) {
			stringBuilder.append(tab + "No outgoing connections.\n");
		} else {
			final List<String[]> rows = new ArrayList<>();
			for(PeerOutgoingInformation outgoingPeer : outgoingConnections) {
				// The status is looked up by task name and peer ID; null means no synchronization
				// is running for that peer and is replaced by readable text.
				String syncStatus = backgroundTaskSession.getBackgroundTaskStatus("PeerSyncTask", outgoingPeer.getId());
				if(syncStatus == null) {
					syncStatus = "No synchronization in progress.";
				}
				rows.add(new String[]{ outgoingPeer.getName(), Integer.toString(outgoingPeer.getId()), outgoingPeer.getUrl(),
						outgoingPeer.getState().toString(), syncStatus });
			}
			// The header has five columns, matching the five values put into each row above.
			stringBuilder.append(formatTable(1, new String[]{ "Name", "ID", "URL", "State", "Synchronization Status"}, rows));
		}
		
		//Incoming
		stringBuilder.append("\nIncoming Connections:\n");
		final List<PeerIncomingInformation> incomingConnections = peerConnectionSession.getAllIncomingConnections();
		Collections.sort(incomingConnections);
		if(incomingConnections.isEmpty()) {
			stringBuilder.append(tab + "No incoming connections.\n");
		} else {
			final List<String[]> rows = new ArrayList<>();
			for(PeerIncomingInformation incomingPeer : incomingConnections) {
				//List all roles that this authentication token is a member of
				final List<Role> roles = roleSession.getRolesAuthenticationTokenIsMemberOfRemote(getAuthenticationToken(), incomingPeer.getAuthenticationToken());
				//Map them to a list of names
				final List<String> rolesNames = new ArrayList<>();
				for(Role role : roles) {
					rolesNames.add(role.getRoleNameFull());
				}
				// The columns are token, source node ID, remote address, last-seen text and role
				// names. An empty role list cannot tell "no roles" from "not allowed to see them",
				// hence the combined text.
				rows.add(new String[]{ incomingPeer.getAuthenticationToken().toString(), Integer.toString(incomingPeer.getId()),
						incomingPeer.getRemoteAddress(), incomingPeer.getLastUpdateString(),
						rolesNames.isEmpty() ? "None or you are not authorized to see it." : Arrays.toString(rolesNames.toArray())});
			}
			stringBuilder.append(formatTable(1, new String[]{ "Authentication Token", "Source Node ID", "Remote Address",
					"Last Seen", "Matching Role(s)" }, rows));
		}
		
		// The whole report, both tables included, is written as a single info message.
		log.info(stringBuilder.toString());
		return CommandResult.SUCCESS;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

}
