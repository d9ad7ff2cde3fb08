/*
 * A plain HashMap, so a repeated key keeps its last value and the iteration order means nothing.
 */
package org.veldenex.ui.cli.infrastructure.parameter;

import java.util.HashMap;

/**
 * The parameters given to one run of a command, by key. A flag that was given maps to null, so
 * containsKey tells whether a parameter was given and get gives an argument's value.
 */
public class ParameterContainer extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
