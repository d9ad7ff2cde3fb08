/*
 * Implements the "remove" CLI command, which deletes one peer connector, chosen by numeric ID,
 * through the remote peer connection session. execute parses the ID and confirms with find that
 * the peer exists. It then asks the session to remove it with the CLI user's token. A bad ID or
 * unknown peer gives CLI_FAILURE, a false result from remove gives FUNCTIONAL_FAILURE, and denied
 * authorization gives AUTHORIZATION_FAILURE.
 */
package org.veldenex.ui.cli.peerconnector.manage;

import org.apache.log4j.Logger;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.jndi.JndiHelper;
import org.veldenex.peerconnector.PeerConnectionSessionRemote;
import org.veldenex.ui.cli.infrastructure.command.CommandResult;
import org.veldenex.ui.cli.infrastructure.parameter.Parameter;
import org.veldenex.ui.cli.infrastructure.parameter.ParameterContainer;
import org.veldenex.ui.cli.infrastructure.parameter.enums.MandatoryMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.ParameterMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.StandaloneMode;

public class RemovePeerCommand extends ManageBase {
      
    private static final Logger log = Logger.getLogger(RemovePeerCommand.class);
    
    private static final String ID_KEY = "--id";
     
    {
        registerParameter(new Parameter(ID_KEY, "Peer Connector ID", 
                MandatoryMode.MANDATORY, StandaloneMode.ALLOW, ParameterMode.ARGUMENT, 
                "ID of the peer connector to remove. Required instead of name because names are not unique."));
    }
     
    /**
     * Looked up once when the command object is constructed and shared by every later execute call
     * on that object.
     */
    private final PeerConnectionSessionRemote peerConnectionSession = JndiHelper.getRemoteSession(
            PeerConnectionSessionRemote.class, "peerconnector-ejb");
    
    @Override
    public String getMainCommand() {
        return "remove";
    }
 
    @Override
    public String getCommandDescription() {
        return "Remove a peer connection.";
    }

    @Override
    protected CommandResult execute(ParameterContainer parameters) {

        final int id;
        try {
            // A non-numeric value such as "abc" ends here; Integer.parseInt also throws
            // NumberFormatException on null, so a missing value takes the same path.
            id = Integer.parseInt(parameters.get(ID_KEY));
        } catch (NumberFormatException e) {
            log.error("ERROR: " + parameters.get(ID_KEY) + " is not an integer value.");
            return CommandResult.CLI_FAILURE;
        }
        
        // Checked before removal so that an unknown ID is reported as a usage error instead of
        // reaching remove; this lookup is made without the authentication token.
        if (peerConnectionSession.find(id) == null) {
            log.error("ERROR: No Peer with ID " + id + " was found.");
            return CommandResult.CLI_FAILURE;
        }
        
        try {
            // A false return, unlike an authorization exception, is reported as a functional
            // failure with no further detail.
            if (!peerConnectionSession.remove(getAuthenticationToken(), id, true)) {
                log.error("ERROR: Peer was not removed.");
                return CommandResult.FUNCTIONAL_FAILURE;
            }
            log.info("Peer connector with ID " + id + " was successfully removed.");
        } catch (AuthorizationDeniedException e) {
            log.error("Current CLI user was not authorized to perform operation: " + e.getMessage());
            return CommandResult.AUTHORIZATION_FAILURE;
        }
       
        return CommandResult.SUCCESS;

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
