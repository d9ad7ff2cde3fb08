/*
 * Dispatches a command line to the first command whose path plus main command match the leading
 * words, and gives that command only the words after them. When nothing matches, it logs a usage
 * list built from every command and returns CLI_FAILURE.
 */
package org.veldenex.ui.cli;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.veldenex.ui.cli.infrastructure.command.CommandBase;
import org.veldenex.ui.cli.infrastructure.command.CommandResult;
import org.veldenex.ui.cli.peerconnector.manage.CreatePeerCommand;
import org.veldenex.ui.cli.peerconnector.manage.EditPeerCommand;
import org.veldenex.ui.cli.peerconnector.manage.ListPeersCommand;
import org.veldenex.ui.cli.peerconnector.manage.PeerConfigurationCommand;
import org.veldenex.ui.cli.peerconnector.manage.RemovePeerCommand;
import org.veldenex.ui.cli.peerconnector.manage.SyncPeerCommand;

/**
 * The start of the CLI: runs the command that the first arguments name, such as "peer create",
 * with the rest of them.
 */
public class VeldenexCli {

    private static final Logger log = Logger.getLogger(VeldenexCli.class);

    public static void main(String[] args) {
        // The exit status is the result's return code, so a bad command line ends the process with
        // 2.
        System.exit(run(args).getReturnCode());
    }

    public static CommandResult run(String... arguments) {
        final List<CommandBase> commands = List.of(new CreatePeerCommand(), new EditPeerCommand(), new ListPeersCommand(),
                new PeerConfigurationCommand(), new RemovePeerCommand(), new SyncPeerCommand());
        // The first command's implementation name heads the list for all of them.
        final StringBuilder usage = new StringBuilder(commands.get(0).getImplementationName()).append("\n\nCommands:\n");
        for (CommandBase command : commands) {
            // Path {"peer"} plus main command "create" gives {"peer", "create"}. copyOf leaves a
            // null last slot, which the next line fills.
            final String[] words = Arrays.copyOf(command.getCommandPath(), command.getCommandPath().length + 1);
            words[words.length - 1] = command.getMainCommand();
            // Matching is exact and case-sensitive, and the first match in list order wins. The
            // command line "peer create x" passes {"x"} to CreatePeerCommand.
            if (arguments.length >= words.length && Arrays.equals(words, Arrays.copyOf(arguments, words.length))) {
                return command.execute(Arrays.copyOfRange(arguments, words.length, arguments.length));
            }
            // Reached only for commands that did not match, so the usage is complete only when
            // nothing matched.
            usage.append("    ").append(String.join(" ", words)).append(" - ").append(command.getCommandDescription()).append('\n');
        }
        log.info(usage);
        return CommandResult.CLI_FAILURE;
    }
}
