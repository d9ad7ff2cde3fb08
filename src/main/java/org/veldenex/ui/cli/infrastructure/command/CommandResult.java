/*
 * Fixed exit codes 0 to 3, which VeldenexCli.main passes to System.exit. Changing a number changes
 * what scripts calling the CLI see.
 */
package org.veldenex.ui.cli.infrastructure.command;

/**
 * The outcome of a command, each with the exit code the CLI process ends with.
 */
public enum CommandResult {
    SUCCESS(0), FUNCTIONAL_FAILURE(1), CLI_FAILURE(2), AUTHORIZATION_FAILURE(3);

    private final int returnCode;

    CommandResult(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
