package org.veldenex.ui.cli.peerconnector.manage;

import org.veldenex.ui.cli.peerconnector.PasswordUsingPeerCommandBase;

/**
 * Base for all CLI commands relating to management of peer connectors.
 *
 */
public abstract class ManageBase extends PasswordUsingPeerCommandBase {

	/**
	 * Places every peer management command under "peer", ahead of its own main command name.
	 */
	@Override
	public String[] getCommandPath() {
		return new String[] { "peer" };
	}
}
