/*
 * ALLOW parameters take bare values in registration order.
 */
package org.veldenex.ui.cli.infrastructure.parameter.enums;

/**
 * Whether a parameter may be given as a bare value, without its key.
 */
public enum StandaloneMode {
    ALLOW, FORBID
}
