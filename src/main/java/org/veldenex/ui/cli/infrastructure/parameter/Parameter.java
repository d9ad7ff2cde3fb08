/*
 * Describes one parameter, fixed at construction, which CommandBase reads both when parsing and
 * when printing usage. Its three modes decide whether it takes a value, whether it must be
 * present, and whether it may be given as a bare value.
 */
package org.veldenex.ui.cli.infrastructure.parameter;

import org.veldenex.ui.cli.infrastructure.parameter.enums.MandatoryMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.ParameterMode;
import org.veldenex.ui.cli.infrastructure.parameter.enums.StandaloneMode;

/**
 * A parameter that a command registers: its key, a name for its value, and how it may be given.
 */
public class Parameter {

    /**
     * Compared exactly against whole command-line words, so it includes its dashes, as in "-u" or
     * "--clipassword".
     */
    private final String keyWord;
    /**
     * Shown only as <name> in the usage line of an argument.
     */
    private final String name;
    private final MandatoryMode mandatoryMode;
    private final StandaloneMode standaloneMode;
    private final ParameterMode parameterMode;
    /**
     * Printed after the mandatory or optional mark in the usage line.
     */
    private final String instruction;

    public Parameter(String keyWord, String name, MandatoryMode mandatoryMode, StandaloneMode standaloneMode,
            ParameterMode parameterMode, String instruction) {
        this.keyWord = keyWord;
        this.name = name;
        this.mandatoryMode = mandatoryMode;
        this.standaloneMode = standaloneMode;
        this.parameterMode = parameterMode;
        this.instruction = instruction;
    }

    /**
     * An optional flag, which must be given by its key.
     */
    public static Parameter createFlag(String keyWord, String instruction) {
        // FORBID, because a flag has no value that a bare word could supply. OPTIONAL, so an
        // absent flag just leaves its key out of the container. The name is empty since flags
        // print no placeholder.
        return new Parameter(keyWord, "", MandatoryMode.OPTIONAL, StandaloneMode.FORBID, ParameterMode.FLAG, instruction);
    }

    public String getKeyWord() {
        return keyWord;
    }

    public String getName() {
        return name;
    }

    public MandatoryMode getMandatoryMode() {
        return mandatoryMode;
    }

    public StandaloneMode getStandaloneMode() {
        return standaloneMode;
    }

    public ParameterMode getParameterMode() {
        return parameterMode;
    }

    public String getInstruction() {
        return instruction;
    }
}
