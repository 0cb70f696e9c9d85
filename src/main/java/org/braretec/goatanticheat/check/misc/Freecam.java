/*
 * Registers a Misc check named Freecam with no detection logic here; isToggleOnly returns true.
 */
package org.braretec.goatanticheat.check.misc;

import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.violation.ViolationManager;

public class Freecam extends Check {

    public Freecam(ViolationManager violationManager) {
        super("Freecam", "Misc", violationManager);
    }

    @Override
    public boolean isToggleOnly() { return true; }
}
