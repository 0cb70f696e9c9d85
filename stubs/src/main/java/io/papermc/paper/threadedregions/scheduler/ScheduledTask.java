// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.ScheduledTask).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    boolean isRepeatingTask();

    CancelledState cancel();

    boolean isCancelled();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED }
}
