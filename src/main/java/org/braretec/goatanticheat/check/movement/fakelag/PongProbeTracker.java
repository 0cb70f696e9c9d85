package org.braretec.goatanticheat.check.movement.fakelag;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/**
 * Ping probe for the lag-switch check: sends a server ping every tick for a short
 * window and judges from the pongs whether the connection kept answering during a
 * movement silence. The probe task tears itself down once the window lapses.
 */
public final class PongProbeTracker {

    /* How long the probe keeps pinging after the last (re)arm. */
    private static final long PROBE_WINDOW_NANOS = 4_000_000_000L;
    private static final int PROBE_ID_BASE = 0x47410000;

    /* A pong counts as on time when its RTT is within this of the lowest RTT seen. */
    private static final long PONG_ON_TIME_SLACK_NANOS = 40_000_000L;

    /*
     * Set once when scheduling or sending a probe fails; the probe then stays off
     * and the verdict falls back to the cycle count alone.
     */
    private static volatile boolean probeBroken = false;

    private PongProbeTracker() {}

    public static boolean isProbeBroken() {
        return probeBroken;
    }

    /* Records arrival time and RTT of a pong answering one of our probe pings; keeps 6s of history. */
    public static void onPong(Player player, PacketEvent event, LagState state) {
        if (state == null)
            return;
        // The first integer field carries the ping id.
        int pid = event.getPacket().getIntegers().read(0);
        // Removing the entry counts each pong once and ignores ids this probe did not send.
        Long sentAt = state.sent.remove(pid);
        if (sentAt == null)
            return;
        long now = System.nanoTime();
        synchronized (state.pongs) {
            state.pongs.addLast(new long[] { now, now - sentAt });
            // Six seconds of history outlasts the 4s probe window.
            while (!state.pongs.isEmpty() && now - state.pongs.peekFirst()[0] > 6_000_000_000L) {
                state.pongs.pollFirst();
            }
        }
    }

    /* (Re)arm the probe window; starts the per-tick probe task if none is running. */
    public static void startProbe(Player player, LagState state) {
        if (probeBroken)
            return;
        long now = System.nanoTime();
        // The window is extended even while the task runs; only the first arm records probeSince.
        state.probeUntil = now + PROBE_WINDOW_NANOS;
        if (state.probeTask != null)
            return;
        state.probeSince = now;
        try {
            state.probeTask = GoatSchedulerProvider.get().runEntityTaskRepeating(
                    GoatAntiCheat.getInstance(),
                    player,
                    () -> probeTick(player, state),
                    () -> {
                        state.probeTask = null;
                        state.probeSince = 0L;
                    },
                    1L,
                    1L);
        } catch (Throwable t) {
            // The flag is static, so one failure turns the probe off for every player.
            probeBroken = true;
        }
    }

    /* Sends one ping per tick while the window is open and the player is online;
     * otherwise cancels the task. A failed send marks the probe broken. */
    private static void probeTick(Player player, LagState state) {
        long now = System.nanoTime();
        // Read once so the cancel targets the task this tick belongs to.
        GoatScheduledTask task = state.probeTask;
        if (now <= state.probeUntil && player.isOnline()) {
            try {
                // & binds tighter than |, so the low 16 bits of the sequence sit under the base;
                // sequence 3 gives 0x47410003.
                int pid = PROBE_ID_BASE | state.probeSeq++ & 0xFFFF;
                // Caps the map when pongs stop coming back.
                if (state.sent.size() > 200)
                    state.sent.clear();
                state.sent.put(pid, now);
                ProtocolManager pm = ProtocolLibrary.getProtocolManager();
                PacketContainer pc = pm.createPacket(PacketType.Play.Server.PING);
                pc.getIntegers().write(0, pid);
                pm.sendServerPacket(player, pc);
            } catch (Throwable t) {
                probeBroken = true;
                if (task != null)
                    task.cancel();
                state.probeTask = null;
                state.probeSince = 0L;
            }
            return;
        }
        // Window lapsed (or the player left): tear the ticker down.
        if (task != null)
            task.cancel();
        state.probeTask = null;
        state.probeSince = 0L;
        // Outstanding pings are dropped, so their late pongs are ignored.
        state.sent.clear();
    }

    /*
     * Verdict for the silence before the current run:
     * +1 — enough on-time pongs arrived inside the silence (or the probe is broken);
     * 0 — no probe covered the silence, so it can't be judged;
     * -1 — too few on-time pongs inside the silence, or no pongs at all.
     * Two on-time pongs are needed, three when the silence window is 250ms or longer.
     */
    public static int verdict(LagState state) {
        if (probeBroken)
            return 1; // broken probe falls back to the cycle count alone
        long since = state.probeSince;
        // The window starts 20ms after the silence begins and ends 5ms before the run. Example: a
        // silence from 1000ms to 1300ms gives 1020ms to 1295ms, 275ms long, so three on-time pongs
        // are needed.
        long windowStart = state.silenceStartNanos + 20_000_000L;
        long windowEnd = state.runStartNanos - 5_000_000L;
        // Only judge silences that began well after the probe started and still leave a window.
        if (since != 0L && windowStart >= since + 150_000_000L && windowEnd > windowStart) {
            int onTime = 0;
            long minRtt = Long.MAX_VALUE;
            synchronized (state.pongs) {
                // The lowest RTT comes from all buffered pongs, not only those inside the window.
                for (long[] pong : state.pongs) {
                    minRtt = Math.min(minRtt, pong[1]);
                }
                if (minRtt == Long.MAX_VALUE) {
                    return -1;
                }
                // Example: a lowest RTT of 50ms puts the on-time limit at 90ms.
                long threshold = minRtt + PONG_ON_TIME_SLACK_NANOS;
                for (long[] pong : state.pongs) {
                    if (pong[0] > windowStart && pong[0] < windowEnd && pong[1] <= threshold) {
                        onTime++;
                    }
                }
                int need = windowEnd - windowStart >= 250_000_000L ? 3 : 2;
                return onTime >= need ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Null state or no task is a no-op; a failing cancel is swallowed.
     */
    public static void cancelProbe(LagState state) {
        if (state != null && state.probeTask != null) {
            try {
                state.probeTask.cancel();
            } catch (Throwable ignored) {
            }
        }
    }
}
