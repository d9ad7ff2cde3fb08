/*
 * Registers two mandatory keyed parameters for the CLI user. Once parsing succeeds, it turns them
 * into the AuthenticationToken that subclasses pass to the remote sessions. The token is set in
 * beforeExecute, so it is null before the first run and is replaced on every run of the same
 * command object.
 */
package org.veldenex.ui.cli.peerconnector;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.veldenex.ui.cli.infrastructure.command.CommandBase;
import org.veldenex.ui.cli.infrastructure.parameter.Parameter;
import org.veldenex.ui.cli.infrastructure.parameter.ParameterContainer;
import org.veldenex.ui.cli.infrastructure.parameter.enums.MandatoryMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.ParameterMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.StandaloneMode;

/**
 * Base of the peer commands that run as a CLI user, who names himself with -u and --clipassword.
 */
public abstract class PasswordUsingPeerCommandBase extends CommandBase {

    private static final String USERNAME_KEY = "-u";
    private static final String PASSWORD_KEY = "--clipassword";

    private AuthenticationToken authenticationToken;

    public PasswordUsingPeerCommandBase() {
        // FORBID keeps the user name and password from being taken as bare values, leaving the
        // standalone slots to the subclass's own parameters.
        registerParameter(new Parameter(USERNAME_KEY, "User name", MandatoryMode.MANDATORY, StandaloneMode.FORBID,
                ParameterMode.ARGUMENT, "Name of the CLI user."));
        registerParameter(new Parameter(PASSWORD_KEY, "Password", MandatoryMode.MANDATORY, StandaloneMode.FORBID,
                ParameterMode.ARGUMENT, "Password of the CLI user."));
    }

    @Override
    public String getImplementationName() {
        return "VELDENEX Enterprise CLI";
    }

    @Override
    protected void beforeExecute(ParameterContainer parameters) {
        // Both values are present here, because CommandBase checked the mandatory parameters
        // before calling this.
        authenticationToken = new AuthenticationToken(parameters.get(USERNAME_KEY), parameters.get(PASSWORD_KEY));
    }

    /**
     * The token of the CLI user of the current run.
     */
    protected AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }
}
