package org.braretec.goatanticheat.event;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.Check;

/**
 * Describes a check violation: the player, the check, the violation level and details.
 * Delivered to subscribers via {@link EventBus}.
 */
public final class GoatAcEvent {

    private final Player player;
    private final Check check;
    private final double violationLevel;
    private final String details;

    /**
     * Stores the arguments as given, with no null checks; all fields are final, so an event's
     * references never change after construction.
     */
    public GoatAcEvent(Player player, Check check, double violationLevel, String details) {
        this.player = player;
        this.check = check;
        this.violationLevel = violationLevel;
        this.details = details;
    }

    public Player getPlayer() { return player; }
    public Check getCheck() { return check; }
    public double getViolationLevel() { return violationLevel; }
    public String getDetails() { return details; }
}
