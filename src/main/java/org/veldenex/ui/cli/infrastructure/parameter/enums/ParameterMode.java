/*
 * FLAG stores null, while ARGUMENT consumes the next word.
 */
package org.veldenex.ui.cli.infrastructure.parameter.enums;

/**
 * Whether a parameter takes a value (ARGUMENT) or stands alone (FLAG).
 */
public enum ParameterMode {
    ARGUMENT, FLAG
}
