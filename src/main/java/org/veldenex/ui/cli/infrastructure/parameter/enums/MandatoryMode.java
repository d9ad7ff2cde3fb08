/*
 * CommandBase checks MANDATORY ones only after every argument is parsed.
 */
package org.veldenex.ui.cli.infrastructure.parameter.enums;

/**
 * Whether a parameter must be given.
 */
public enum MandatoryMode {
    MANDATORY, OPTIONAL
}
