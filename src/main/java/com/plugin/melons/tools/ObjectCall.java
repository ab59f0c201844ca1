/*
 * Declares ObjectCall, a single no-argument action a caller runs later.
 */
package com.plugin.melons.tools;

/**
 * An action handed to a dialog, run when the player answers it.
 */
public interface ObjectCall {
    void apply();
}
