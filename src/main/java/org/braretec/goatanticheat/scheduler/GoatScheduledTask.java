package org.braretec.goatanticheat.scheduler;

/**
 * Cancellable handle to a task scheduled through {@link GoatScheduler}, so
 * callers keep a single cancellation API regardless of which underlying
 * scheduler actually produced the task.
 */
public interface GoatScheduledTask {

    /**
     * Stops future runs of the task. retired is not run.
     */
    void cancel();
}
