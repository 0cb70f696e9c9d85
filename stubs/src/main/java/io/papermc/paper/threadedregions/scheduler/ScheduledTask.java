// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.ScheduledTask).
package io.papermc.paper.threadedregions.scheduler;

/**
 * Only cancel is offered here; Paper's ScheduledTask also reports its owning plugin and execution
 * state.
 */
public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY, ALREADY_EXECUTED }
}
