/*
 * Implements the "config" CLI command, which switches global acceptance of incoming and outgoing
 * peer connections on or off through the remote peer connection session. Both options are optional
 * and handled independently: the option's text is parsed by getBoolean, then the matching setter
 * is called with the CLI user's authentication token. The incoming option is processed before the
 * outgoing one. The first invalid value or authorization denial ends the command with the matching
 * failure result.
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

/**
 * Command for configuring the global peer connector settings.
 *
 */
public class PeerConfigurationCommand extends ManageBase {
    
    private static final Logger log = Logger.getLogger(PeerConfigurationCommand.class);
    
    /**
     * Option names used both for registration and for reading values in execute, so renaming one
     * changes the command-line syntax.
     */
    private static final String KEY_OUTGOING = "--enable-out";
    private static final String KEY_INCOMING = "--enable-in";
    
    {
        // Registered in an instance initializer, so both options exist on every new command object
        // before execute reads them; the value hint is built from Boolean's own strings, giving
        // "true|false".
        registerParameter(new Parameter(KEY_INCOMING, 
                Boolean.TRUE.toString().toLowerCase() + "|" + Boolean.FALSE.toString().toLowerCase(), 
                MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT, "Allow incoming peer connections. One of '" + 
                Boolean.TRUE.toString().toLowerCase() + "' or '" + Boolean.FALSE.toString().toLowerCase() + "' (case insensitive)."));
        registerParameter(new Parameter(KEY_OUTGOING, 
                Boolean.TRUE.toString().toLowerCase() + "|" + Boolean.FALSE.toString().toLowerCase(), 
                MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.ARGUMENT, "Allow outgoing peer connections. One of '" + 
                        Boolean.TRUE.toString().toLowerCase() + "' or '" + Boolean.FALSE.toString().toLowerCase() + "' (case insensitive)."));
    }
    
    @Override
    public String getMainCommand() {
        return "config";
    }
 
    @Override
    public String getCommandDescription() {
        return "Configure of global peer connector settings.";
    }
 
    @Override
    public String getFullHelpText() {
        return getCommandDescription() + "\n\n";
    }
    
   
    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected CommandResult execute(ParameterContainer parameters) {
        
        // The remote session is looked up on every run, before any option is checked, so the
        // lookup happens even when neither option was given and the command just returns SUCCESS.
        final PeerConnectionSessionRemote peerConnectionSession = JndiHelper.getRemoteSession(
                PeerConnectionSessionRemote.class, "peerconnector-ejb");

        // A null result is treated as the option being absent, leaving the incoming setting
        // untouched.
        final String incomingEnabledString = parameters.get(KEY_INCOMING);
        if (incomingEnabledString != null) {
            // Null from getBoolean marks text that is neither "true" nor "false" in any case, for
            // example "yes"; such input is rejected before the server is contacted.
            final Boolean value = getBoolean(incomingEnabledString);
            if (value == null) {
                log.error("Parameter " + KEY_INCOMING + " must be one of '" + Boolean.TRUE.toString().toLowerCase() + "' or '" +
                        Boolean.FALSE.toString().toLowerCase() + "'.");
                return CommandResult.CLI_FAILURE;
            }
            try {
                peerConnectionSession.setEnabledIncomingConnections(getAuthenticationToken(), value);
                // value cannot be null here because the null case returned above, so unboxing it
                // cannot throw.
                if (value) {
                    log.info("Enabled incoming peer connections.");
                } else {
                    log.info("Disabled incoming peer connections.");
                }
            } catch (AuthorizationDeniedException e) {
                log.error("Current CLI user was not authorized to perform operation: " + e.getMessage());
                return CommandResult.AUTHORIZATION_FAILURE;
            }
        }
        
        // Runs only after the incoming step has finished; if this step then fails, an incoming
        // change already made stays applied.
        final String outgoingEnabledString = parameters.get(KEY_OUTGOING);
        if (outgoingEnabledString != null) {
            final Boolean value = getBoolean(outgoingEnabledString);
            if (value == null) {
                log.error("Parameter " + KEY_OUTGOING + " must be one of '" + Boolean.TRUE.toString().toLowerCase() + "' or '" +
                        Boolean.FALSE.toString().toLowerCase() + "'.");
                return CommandResult.CLI_FAILURE;
            }
            try {
                peerConnectionSession.setEnabledOutgoingConnections(getAuthenticationToken(), value);
                if (value) {
                    log.info("Enabled outgoing peer connections.");
                } else {
                    log.info("Disabled outgoing peer connections.");
                }
            } catch (AuthorizationDeniedException e) {
                log.error("Current CLI user was not authorized to perform operation: " + e.getMessage());
                return CommandResult.AUTHORIZATION_FAILURE;
            }
        }
       
        return CommandResult.SUCCESS;
    }
    
    /**
     * Returns a Boolean object rather than a primitive so that null can report invalid input; the
     * comparison ignores case, so "TRUE" maps to TRUE and "False" to FALSE, while "1" or "" give
     * null.
     */
    private Boolean getBoolean(String input) {
        if (Boolean.FALSE.toString().equalsIgnoreCase(input)) {
            return Boolean.FALSE;
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(input)) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }
}
