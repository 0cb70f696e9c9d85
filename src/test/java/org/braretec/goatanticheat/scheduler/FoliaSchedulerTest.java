/*
 * Drives FoliaScheduler directly against the test server's entity and global schedulers, counting
 * one-shot, delayed, repeating and cancelled tasks over ticks the test runs itself. Each task
 * bumps its own AtomicInteger, and every entity task shares one retired counter, so runs and
 * retirements can be told apart. The steps must stay in order: tasks are queued, ticks run, a
 * handle is cancelled, the player quits, and new tasks go to the gone player, each check resting
 * on the counts the step before left.
 */
package org.braretec.goatanticheat.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** FoliaScheduler against the stand-in's entity and global region schedulers (Paper's provider never picks it here). */
class FoliaSchedulerTest {

    @Test
    void runsOnTheEntityAndGlobalSchedulersAndCallsRetiredWhenTheEntityGoes() {
        GoatAntiCheat plugin = TestServer.plugin();
        FoliaScheduler folia = new FoliaScheduler();
        PlayerImpl p = TestServer.join("Region");
        AtomicInteger once = new AtomicInteger(), later = new AtomicInteger(), global = new AtomicInteger(),
                ticks = new AtomicInteger(), stopped = new AtomicInteger(), retired = new AtomicInteger();
        folia.runEntityTask(plugin, p, once::incrementAndGet, retired::incrementAndGet, 0);
        folia.runEntityTask(plugin, p, later::incrementAndGet, retired::incrementAndGet, 5);
        folia.runGlobalTask(plugin, global::incrementAndGet, 0);
        folia.runGlobalTask(plugin, global::incrementAndGet, 3);
        GoatScheduledTask repeating = folia.runEntityTaskRepeating(plugin, p, ticks::incrementAndGet, retired::incrementAndGet, 0, 2);
        GoatScheduledTask cancelled = folia.runEntityTaskRepeating(plugin, p, stopped::incrementAndGet, retired::incrementAndGet, 1, 1);
        TestServer.server().runTicks(2);
        cancelled.cancel();
        assertEquals(1, once.get());
        assertEquals(0, later.get());
        // Read after the cancel because the task may already have run during the first two ticks;
        // from here on it must not move.
        int stoppedAt = stopped.get();
        TestServer.server().runTicks(6);
        assertEquals(1, later.get());
        assertEquals(2, global.get());
        assertEquals(4, ticks.get(), "every 2 ticks over 8 ticks");
        assertEquals(stoppedAt, stopped.get(), "cancelled through the handle");
        // Tasks that ran, or were cancelled, while the player stayed never call their retired
        // callback.
        assertEquals(0, retired.get());
        // The player leaves: the pending repeating task retires (once), the cancelled one does not.
        folia.runEntityTask(plugin, p, once::incrementAndGet, retired::incrementAndGet, 20);
        TestServer.server().quit(p);
        // Two: the delay-20 one-shot queued just above plus the repeating task.
        assertEquals(2, retired.get());
        TestServer.server().runTicks(4);
        assertEquals(4, ticks.get());
        assertEquals(1, once.get());
        // Scheduling on an entity already gone: retired at once, and no handle.
        folia.runEntityTask(plugin, p, once::incrementAndGet, retired::incrementAndGet, 0);
        assertNull(folia.runEntityTaskRepeating(plugin, p, ticks::incrementAndGet, retired::incrementAndGet, 1, 1));
        // From 2 to 4: each of the two calls on the gone player retired at once, before any tick
        // ran.
        assertEquals(4, retired.get());
        TestServer.server().runTicks(2);
        // Still 1: neither the delay-20 task nor the one queued on the gone player ever ran.
        assertEquals(1, once.get());
    }
}
