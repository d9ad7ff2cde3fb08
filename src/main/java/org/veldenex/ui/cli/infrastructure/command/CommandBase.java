/*
 * Parses a command's arguments against the parameters the command registered, then calls
 * beforeExecute and the subclass's execute with the result. Parameters must be registered before
 * execute(String...) runs, as PasswordUsingPeerCommandBase does in its constructor. The
 * registration order decides both where bare values go and the order of the usage listing. Any
 * parse error is logged with the usage and returns CLI_FAILURE without reaching the subclass.
 * formatTable lets subclasses print aligned columns.
 */
package org.veldenex.ui.cli.infrastructure.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.veldenex.ui.cli.infrastructure.parameter.Parameter;
import org.veldenex.ui.cli.infrastructure.parameter.ParameterContainer;
import org.veldenex.ui.cli.infrastructure.parameter.enums.MandatoryMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.ParameterMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.StandaloneMode;

/**
 * Base of every CLI command: holds the parameters a command registers, parses the command line
 * against them and runs the command with what was given.
 */
public abstract class CommandBase {

    private static final String HELP_KEY = "--help";
    private static final String TAB = "    ";

    /** By key, in the order they were registered. */
    private final Map<String, Parameter> registeredParameters = new LinkedHashMap<>();

    protected void registerParameter(Parameter parameter) {
        // A second parameter with the same key replaces the first, but the LinkedHashMap keeps the
        // first one's place in the order.
        registeredParameters.put(parameter.getKeyWord(), parameter);
    }

    /** The words ahead of the main command, such as "peer". */
    public String[] getCommandPath() {
        // Empty by default, so such a command is matched by its main command alone.
        return new String[0];
    }

    public abstract String getMainCommand();

    public abstract String getCommandDescription();

    /**
     * This text opens the usage, with its trailing whitespace removed.
     */
    public abstract String getFullHelpText();

    public abstract String getImplementationName();

    protected abstract Logger getLogger();

    protected abstract CommandResult execute(ParameterContainer parameters);

    /**
     * Called with the parsed parameters just before {@link #execute(ParameterContainer)}.
     */
    protected void beforeExecute(ParameterContainer parameters) {
    }

    /**
     * Parses the arguments: "--key value" for an argument, "--key" for a flag, and a bare value
     * for the next parameter not yet given that may stand alone. Runs the command only when every
     * argument is taken and every mandatory parameter is given; "--help" logs the usage instead.
     */
    public CommandResult execute(String... arguments) {
        // "--help" wins anywhere, even where it would be the value of another key, as in "--name
        // --help". It skips every check, so it needs no credentials.
        if (Arrays.asList(arguments).contains(HELP_KEY)) {
            getLogger().info(getUsage());
            return CommandResult.SUCCESS;
        }
        final ParameterContainer parameters = new ParameterContainer();
        for (int i = 0; i < arguments.length; i++) {
            final String argument = arguments[i];
            // Looks up the whole word, so "--name=x" is not a key and falls to the
            // unknown-parameter error below.
            final Parameter keyed = registeredParameters.get(argument);
            if (keyed != null) {
                if (keyed.getParameterMode() == ParameterMode.FLAG) {
                    // A given flag stores null, which containsKey still counts as given.
                    parameters.put(argument, null);
                } else if (i + 1 < arguments.length) {
                    // ++i takes the next word as the value whatever it is, so in "--name -u" the
                    // name is "-u". A repeated key keeps its last value.
                    parameters.put(argument, arguments[++i]);
                } else {
                    return fail("Parameter " + argument + " needs a value.");
                }
            } else if (argument.startsWith("-")) {
                return fail("Unknown parameter " + argument + ".");
            } else {
                // Takes the first ALLOW parameter in registration order that is not yet given.
                // Bare values fill slots from left to right, skipping keys already given. With
                // name, state and url registered, "--name n disabled URL" puts "disabled" in
                // state.
                final Parameter standalone = registeredParameters.values().stream()
                        .filter(parameter -> parameter.getStandaloneMode() == StandaloneMode.ALLOW
                                && !parameters.containsKey(parameter.getKeyWord()))
                        .findFirst().orElse(null);
                // A bare value left over once every standalone slot is filled fails here.
                if (standalone == null) {
                    return fail("No parameter takes the value " + argument + ".");
                }
                parameters.put(standalone.getKeyWord(), argument);
            }
        }
        // Checked only after all arguments are read, so keys may come in any order. Every
        // mandatory argument that reaches execute has a non-null value.
        for (Parameter parameter : registeredParameters.values()) {
            if (parameter.getMandatoryMode() == MandatoryMode.MANDATORY && !parameters.containsKey(parameter.getKeyWord())) {
                return fail("Mandatory parameter " + parameter.getKeyWord() + " was not given.");
            }
        }
        // Runs first, so state it sets, such as the CLI user's token, is ready inside execute.
        beforeExecute(parameters);
        return execute(parameters);
    }

    private CommandResult fail(String message) {
        getLogger().error("ERROR: " + message);
        getLogger().info(getUsage());
        return CommandResult.CLI_FAILURE;
    }

    private String getUsage() {
        // stripTrailing lets "\n\n" leave exactly one blank line between the help text and the
        // list.
        final StringBuilder usage = new StringBuilder(getFullHelpText().stripTrailing()).append("\n\nParameters:\n");
        for (Parameter parameter : registeredParameters.values()) {
            usage.append(TAB).append(parameter.getKeyWord());
            if (parameter.getParameterMode() == ParameterMode.ARGUMENT) {
                // Only arguments show a placeholder, as in "--akb <Authentication Key Binding>
                // (optional): ". Flags show just their key.
                usage.append(" <").append(parameter.getName()).append('>');
            }
            usage.append(parameter.getMandatoryMode() == MandatoryMode.MANDATORY ? " (mandatory): " : " (optional): ")
                    .append(parameter.getInstruction()).append('\n');
        }
        return usage.toString();
    }

    /**
     * The titles and rows as columns padded to their widest cell, each line indented by the given
     * number of tabs.
     */
    protected String formatTable(int indentation, String[] titles, List<String[]> rows) {
        final List<String[]> lines = new ArrayList<>();
        lines.add(titles);
        lines.addAll(rows);
        // The titles decide the column count. Each row must have no more cells than there are
        // titles, and no null cells, or this loop throws.
        final int[] widths = new int[titles.length];
        for (String[] line : lines) {
            for (int column = 0; column < line.length; column++) {
                widths[column] = Math.max(widths[column], line[column].length());
            }
        }
        final StringBuilder table = new StringBuilder();
        for (String[] line : lines) {
            // The indentation is counted in units of four spaces.
            final StringBuilder text = new StringBuilder(TAB.repeat(indentation));
            for (int column = 0; column < line.length; column++) {
                // Every cell is padded to its column's widest cell plus two spaces. A "2" in a
                // column whose widest cell is 2 characters gets 3 spaces.
                text.append(line[column]).append(" ".repeat(widths[column] - line[column].length() + 2));
            }
            // Drops the padding after the last cell, so no line ends in spaces.
            table.append(text.toString().stripTrailing()).append('\n');
        }
        return table.toString();
    }
}
