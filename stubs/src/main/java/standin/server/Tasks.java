// Stand-in server for the Paper host: the tick-driven task queue behind the Bukkit, global-region and entity schedulers.
package standin.server;

import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run on the server thread at the start of the tick they are due in. A delay of 0 or 1 means
 * the next tick, as on Paper. Any thread may schedule; only the server thread runs.
 */
public final class Tasks {

    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> pending = new PriorityQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long tick;

    public long currentTick() {
        return tick;
    }

    <T extends Task> T schedule(T task, long delayTicks) {
        task.due = tick + Math.max(1L, delayTicks);
        incoming.add(task);
        return task;
    }

    /** Advances the tick counter and runs every task that is due. */
    void runTick() {
        tick++;
        for (Task t; (t = incoming.poll()) != null; ) pending.add(t);
        while (!pending.isEmpty() && pending.peek().due <= tick) {
            Task t = pending.poll();
            if (t.cancelled) continue;
            try {
                t.fire();
            } catch (Throwable e) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + name(t.plugin)
                        + " generated an exception", e);
            }
            if (t.period > 0 && !t.cancelled) {
                t.due = tick + t.period;
                incoming.add(t);
            } else {
                t.done = true;
                t.cancelled = true;
            }
        }
    }

    /** Cancels every task (server stop). */
    void cancelAll() {
        for (Task t; (t = incoming.poll()) != null; ) t.cancelled = true;
        pending.forEach(t -> t.cancelled = true);
        pending.clear();
    }

    void cancelAll(Plugin plugin) {
        incoming.forEach(t -> { if (t.plugin == plugin) t.cancelled = true; });
        pending.forEach(t -> { if (t.plugin == plugin) t.cancelled = true; });
    }

    private static String name(Plugin p) {
        return p == null ? "?" : p.getName();
    }

    /** One scheduled unit of work. */
    abstract static class Task implements Comparable<Task> {
        final Plugin plugin;
        final int id;
        final long period;
        long due;
        volatile boolean cancelled;
        volatile boolean done;

        Task(Tasks owner, Plugin plugin, long period) {
            this.plugin = plugin;
            this.id = owner.ids.incrementAndGet();
            this.period = period;
        }

        abstract void fire();

        @Override
        public int compareTo(Task o) {
            return due != o.due ? Long.compare(due, o.due) : Integer.compare(id, o.id);
        }
    }

    /** A Bukkit scheduler task. */
    static final class BukkitTaskImpl extends Task implements BukkitTask {
        private final Runnable body;

        BukkitTaskImpl(Tasks owner, Plugin plugin, Runnable body, long period) {
            super(owner, plugin, period);
            this.body = body;
        }

        @Override void fire() { body.run(); }
        @Override public void cancel() { cancelled = true; }
    }

    /** A Paper (global region or entity) scheduler task; an entity task runs {@code retired} instead once its entity is gone. */
    static final class ScheduledTaskImpl extends Task implements ScheduledTask {
        private final Consumer<ScheduledTask> body;
        private final EntitySchedulerImpl entity;
        private final Runnable retired;

        ScheduledTaskImpl(Tasks owner, Plugin plugin, Consumer<ScheduledTask> body, long period,
               EntitySchedulerImpl entity, Runnable retired) {
            super(owner, plugin, period);
            this.body = body;
            this.entity = entity;
            this.retired = retired;
        }

        @Override
        void fire() {
            if (entity != null && entity.isRetired()) {
                retire();
                return;
            }
            body.accept(this);
        }

        /** Called once when the owning entity is removed while this task is still pending. */
        void retire() {
            if (cancelled) return;
            cancelled = true;
            if (retired != null) retired.run();
        }

        @Override
        public CancelledState cancel() {
            if (done) return CancelledState.ALREADY_EXECUTED;
            if (cancelled) return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
