package org.braretec.goatanticheat.scheduler;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Common scheduling API for the plugin, so call sites don't hard-code the
 * plugin-global scheduler that only exists on regular Paper.
 *
 * <p>On Folia, work has to be dispatched per-entity or onto the global
 * region scheduler instead; keeping every call site behind one provider
 * keeps that platform branching in one place.
 */
public interface GoatScheduler {

    /**
     * Run {@code task} once, tied to {@code entity} when possible.
     * {@code retired} (may be null) is invoked instead of {@code task} when
     * the target can no longer be used, so callers can clean up any
     * player-keyed state rather than silently leaking it.
     */
    void runEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delayTicks);

    /** Run {@code task} once, on whichever scheduler is global to the whole server. */
    void runGlobalTask(Plugin plugin, Runnable task, long delayTicks);

    /**
     * Run {@code task} every {@code periodTicks}, tied to {@code entity}
     * when possible; {@code retired} fires once (instead of {@code task})
     * when the entity can no longer be used, after which the task stops,
     * so callers don't have to detect that the player left themselves.
     */
    GoatScheduledTask runEntityTaskRepeating(Plugin plugin, Entity entity, Runnable task, Runnable retired,
                                            long initialDelayTicks, long periodTicks);
}
