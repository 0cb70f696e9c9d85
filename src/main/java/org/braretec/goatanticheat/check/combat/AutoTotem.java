/*
 * Measures how quickly a player puts a totem of undying back in the offhand after one is used, and
 * adds violations for refills that are too fast or too uniform. A resurrect event stores the pop
 * time per player and starts a repeating entity task that polls the offhand. The swap-hand, click
 * and drag handlers and that task all lead into tryProcessRefill, which computes the delay, allows
 * for ping and low region TPS, and scores it. A ProtocolLib window-click listener stamps the click
 * time while a pop is pending, and tryProcessRefill prefers that stamp. Per-player state sits in a
 * concurrent map that is filled on join or pop and emptied on quit, clearData or cleanup.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.autototem.AutoTotemConfig;
import org.braretec.goatanticheat.check.combat.autototem.AutoTotemState;
import org.braretec.goatanticheat.check.combat.autototem.OffhandClickDetector;
import org.braretec.goatanticheat.check.combat.autototem.PlayerTotemState;
import org.braretec.goatanticheat.check.combat.autototem.RefillConsistency;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Detects AutoTotem modules by timing how fast the offhand totem is refilled
 * after a pop.
 *
 * A pop is registered on EntityResurrectEvent; the refill is then observed via
 * swap-hand, inventory click/drag events or a repeating offhand check, with the
 * latest window-click packet used as a more precise timestamp when available.
 */
public class AutoTotem extends Check implements Listener {

    /**
     * Capacity of the per-player delay history read by the consistency test. Once eight samples
     * are held, recordHistory drops the oldest before adding a new one.
     */
    private static final int HISTORY_SIZE = 8;
    /**
     * A refill whose delay minus clamped ping is at most this many milliseconds counts as fast,
     * even when it is above the config cutoff.
     */
    private static final long FAST_OVER_PING_MS = 90L;
    /**
     * Tighter ping-relative bound. Meeting it adds a second violation for the same refill.
     */
    private static final long VERY_FAST_OVER_PING_MS = 40L;

    private static final long CLICK_HINT_WINDOW_NS = 200_000_000L; // 200 ms window for using the click timestamp

    /**
     * Keyed by player UUID. It is a concurrent map because the packet listener, the event handlers
     * and the scheduled tasks all read it.
     */
    private final Map<UUID, PlayerTotemState> states = new ConcurrentHashMap<>();
    private final GoatAntiCheat plugin;
    /**
     * Kept so that unregisterPacketListener can remove the same adapter. Both fields stay null if
     * getProtocolManager throws.
     */
    private ProtocolManager protocolManager;
    private PacketAdapter packetAdapter;

    public AutoTotem(final ViolationManager violationManager) {
        super("AutoTotem", "Combat", violationManager);
        this.plugin = GoatAntiCheat.getInstance();
        // Registered in the constructor, so the listener runs whether or not the check is enabled.
        // It acts only when a state entry with a pending pop exists.
        registerPacketListener();
    }

    private void registerPacketListener() {
        // Any failure is logged and swallowed. Refills are then timed only from inventory events
        // or polls.
        try {
            this.protocolManager = ProtocolLibrary.getProtocolManager();
            this.packetAdapter = new PacketAdapter(plugin,
                    PacketType.Play.Client.WINDOW_CLICK) {
                @Override
                public void onPacketReceiving(final PacketEvent event) {
                    final Player player = event.getPlayer();
                    if (player == null) return;
                    final UUID id = player.getUniqueId();
                    final PlayerTotemState state = states.get(id);
                    // The listener never creates state. Players without an entry are ignored.
                    if (state == null) return;

                    // Only track clicks while a pop is pending
                    final AutoTotemState s = state.state.get();
                    // Clicks are ignored in IDLE, FLAGGED and EXPIRED. Any other state counts as a
                    // pending pop.
                    if (s == AutoTotemState.IDLE || s == AutoTotemState.FLAGGED
                            || s == AutoTotemState.EXPIRED) return;

                    // Record the click time; it is used as a more precise
                    // refill timestamp than the later inventory event.
                    state.packetRefillDetected = true;
                    // Uses the same nanoTime clock as popNano, so tryProcessRefill can subtract
                    // one from the other.
                    state.lastWindowClickNano = System.nanoTime();
                }
            };
            protocolManager.addPacketListener(packetAdapter);
        } catch (Exception e) {
            plugin.getLogger().warning("[AutoTotem] Failed to register packet listener: " + e.getMessage());
        }
    }

    /**
     * Called from cleanup. It skips removal when either field is null.
     */
    public void unregisterPacketListener() {
        if (protocolManager != null && packetAdapter != null) {
            protocolManager.removePacketListener(packetAdapter);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Pop detection                                                       */
    /* ------------------------------------------------------------------ */

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        // Pre-creates the entry so that the swap, click, drag and packet paths, which only look
        // state up, find one. onResurrect also creates it if it is missing.
        getOrCreateState(event.getPlayer().getUniqueId());
    }

    /**
     * Pop signal — registers the pop time and starts the repeating
     * offhand watcher.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onResurrect(final EntityResurrectEvent event) {
        // Non-player resurrections are ignored before the enabled check.
        if (!(event.getEntity() instanceof final Player player)) return;
        if (!isEnabled()) return;

        final UUID id = player.getUniqueId();
        final PlayerTotemState state = getOrCreateState(id);

        final long nowNano = System.nanoTime();

        // After a flag, pops are ignored until the cooldown ends, and the state is left as it is.
        if (nowNano < state.cooldownUntilNano.get()) return; // within cooldown

        // Register pop and start the offhand watcher
        state.state.set(AutoTotemState.POPPED);
        state.popNano.set(nowNano);
        // Per-pop fields are reset so that a click stamp from an earlier pop cannot be used. A
        // lastWindowClickNano of 0 means no click was seen.
        state.checkTick = 0;
        state.packetRefillDetected = false;
        state.lastWindowClickNano = 0;

        // A new pop replaces any running watcher, so two tasks never poll the same state and
        // timing restarts from this pop.
        if (state.schedulerTask != null) {
            state.schedulerTask.cancel();
        }

        startScheduler(player, state);
    }

    /* ------------------------------------------------------------------ */
    /*  Refill detection                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Fires when a player presses the swap-offhand key.
     * The ItemStack returned by getOffHandItem() is what will be placed in
     * the player's off-hand. If it is a Totem we treat it as a refill.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwapHands(final PlayerSwapHandItemsEvent event) {
        final Player player = event.getPlayer();
        final PlayerTotemState state = states.get(player.getUniqueId());
        // Only a pending pop that no other path has handled yet (POPPED or WAITING) is considered.
        if (state == null
                || (state.state.get() != AutoTotemState.WAITING
                && state.state.get() != AutoTotemState.POPPED)) return;

        final ItemStack offhandAfter = event.getOffHandItem();
        // getOffHandItem is the item that ends up in the offhand after the swap, so a totem here
        // means the totem is moving in.
        if (offhandAfter != null && offhandAfter.getType() == Material.TOTEM_OF_UNDYING) {
            tryProcessRefill(player, state);
        }
    }

    /**
     * Fires when a player clicks a totem in an inventory in a way that moves
     * it into the offhand.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(final InventoryClickEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getWhoClicked() instanceof final Player player)) return;

        final PlayerTotemState state = states.get(player.getUniqueId());
        if (state == null
                || (state.state.get() != AutoTotemState.WAITING
                && state.state.get() != AutoTotemState.POPPED)) return;

        final ItemStack current = event.getCurrentItem();
        final ItemStack cursor = event.getCursor();
        // Either the clicked slot or the cursor must hold a totem. This covers placing a totem
        // carried on the cursor as well as a hotkey swap on a hovered totem.
        if ((current == null || current.getType() != Material.TOTEM_OF_UNDYING)
                && (cursor == null || cursor.getType() != Material.TOTEM_OF_UNDYING)) return;

        // SWAP_OFFHAND = offhand swap key pressed on the hovered slot
        // Anything else targeting offhand = potential totem placement
        final boolean swapToOffhand = event.getClick() == ClickType.SWAP_OFFHAND;
        if (!swapToOffhand && !OffhandClickDetector.isOffhandDestination(event)) return;

        tryProcessRefill(player, state);
    }

    /**
     * Covers drag clicks that spread items across slots and include the
     * offhand slot.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(final InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof final Player player)) return;

        final PlayerTotemState state = states.get(player.getUniqueId());
        if (state == null
                || (state.state.get() != AutoTotemState.WAITING
                && state.state.get() != AutoTotemState.POPPED)) return;

        // Only drags that include the offhand slot count as refills.
        if (!OffhandClickDetector.isDragIntoOffhand(event)) return;

        tryProcessRefill(player, state);
    }

    /* ------------------------------------------------------------------ */
    /*  Scheduler-based inventory check                                     */
    /* ------------------------------------------------------------------ */

    private void startScheduler(final Player player,
                                final PlayerTotemState state) {
        // maxTicks is the number of polls that may find no totem before the pop expires. The
        // interval is clamped to at least 1, so a zero or negative config value cannot give a zero
        // period.
        final long maxTicks = AutoTotemConfig.getCheckTicks();
        final long interval = Math.max(1L, AutoTotemConfig.getCheckInterval());
        // Single-element array so the lambda can increment the counter. Each pop gets a fresh
        // counter at 0.
        final int[] tick = {0};

        state.schedulerTask = GoatSchedulerProvider.get().runEntityTaskRepeating(plugin, player,
                () -> {
                    // The player is looked up again on every run to detect a logout. The pop then
                    // becomes EXPIRED without any scoring.
                    final Player p = Bukkit.getPlayer(player.getUniqueId());
                    if (p == null || !p.isOnline()) {
                        if (state.schedulerTask != null) state.schedulerTask.cancel();
                        state.state.set(AutoTotemState.EXPIRED);
                        return;
                    }

                    final AutoTotemState currentState = state.state.get();
                    // An event path or an earlier poll already handled the refill, so polling
                    // stops.
                    if (currentState == AutoTotemState.REFILL_DETECTED
                            || currentState == AutoTotemState.FLAGGED) {
                        if (state.schedulerTask != null) state.schedulerTask.cancel();
                        return;
                    }
                    // The first run moves POPPED to WAITING. The event handlers accept either
                    // state.
                    if (state.state.get() == AutoTotemState.POPPED) {
                        state.state.set(AutoTotemState.WAITING);
                    }

                    final ItemStack offhand = p.getInventory().getItemInOffHand();
                    final boolean hasTotem = offhand != null && offhand.getType() == Material.TOTEM_OF_UNDYING;
                    state.packetRefillDetected = false;

                    if (hasTotem) {
                        // REFILL_DETECTED is set before scoring so the event handlers, which need
                        // POPPED or WAITING, stop reacting. The measured delay is then the poll
                        // time, or a click stamp within 200 ms, so poll-only timing is coarsened
                        // to the poll interval.
                        state.state.set(AutoTotemState.REFILL_DETECTED);
                        tryProcessRefill(p, state);
                        if (state.schedulerTask != null) state.schedulerTask.cancel();
                        return;
                    }

                    tick[0]++;
                    state.checkTick = tick[0];

                    // For example, with checkTicks 20, the 20th poll that finds no totem marks the
                    // pop EXPIRED. There is no violation and no decay.
                    if (tick[0] >= maxTicks) {
                        state.state.set(AutoTotemState.EXPIRED);
                        if (state.schedulerTask != null) state.schedulerTask.cancel();
                    }
                },
                () -> state.state.set(AutoTotemState.EXPIRED),
                interval, interval);
    }

    /* ------------------------------------------------------------------ */
    /*  Core refill processing — shared by all detection paths              */
    /* ------------------------------------------------------------------ */

    private void tryProcessRefill(final Player player,
                                  final PlayerTotemState state) {
        if (state.state.get() != AutoTotemState.REFILL_DETECTED
                && state.state.get() == AutoTotemState.FLAGGED) {}

        final UUID id = player.getUniqueId();
        final long nowNano = System.nanoTime();

        // A refill during cooldown resets the state to IDLE without being scored or recorded.
        if (nowNano < state.cooldownUntilNano.get()) {
            state.state.set(AutoTotemState.IDLE);
            return;
        }
        // Stops the watcher when an event path got here first. On the polling path the task is
        // cancelled again after this returns.
        if (state.schedulerTask != null) {
            state.schedulerTask.cancel();
        }

        // Prefer the window-click packet timestamp (more precise) if it came after
        // the pop and within CLICK_HINT_WINDOW_NS of now.
        final long clickNano = state.lastWindowClickNano;
        // Example: pop at 0, click at 120 ms, inventory event at 170 ms gives 50 ms since the
        // click, so the click is used and the delta is 120 ms. If the event instead came at 400
        // ms, the click is 280 ms old, so 400 ms is used.
        final long observedNano = clickNano != 0 && clickNano >= state.popNano.get()
                && (nowNano - clickNano) <= CLICK_HINT_WINDOW_NS
                ? clickNano : nowNano;

        final long deltaNano = observedNano - state.popNano.get();
        // Integer division truncates, so 149.9 ms becomes 149.
        final long deltaMs = deltaNano / 1_000_000L;

        // Deltas below the configured minimum are discarded. They are neither scored nor added to
        // the history.
        if (deltaMs < AutoTotemConfig.getMinDeltaMs()) {
            state.state.set(AutoTotemState.IDLE);
            return;
        }

        final int ping = player.getPing();
        // The allowance is 15% of ping, capped at 50 ms. Ping 200 gives 30 ms, and ping 400 gives
        // 60, which is capped to 50.
        final double pingComp = Math.min(50.0, ping * 0.15);

        // TPS allowance applies only when the server is lagging and region TPS is below 18. For
        // example, TPS 15 gives (20 - 15) * 5 = 25 ms.
        double tpsComp = 0.0;
        if (isServerLagging(player)) {
            final double tps = getRegionTps(player);
            if (tps < 18.0) {
                tpsComp = (20.0 - tps) * 5.0;
            }
        }

        final double maxRefillMs = AutoTotemConfig.getMaxRefillMs();
        // For example, with ping 200 and TPS 15, cutoff is the configured maximum plus 55 ms.
        final double cutoff = maxRefillMs + pingComp + tpsComp;

        // The sample is added before scoring, so the consistency test includes the current refill.
        recordHistory(state, deltaMs);

        // Ping is clamped to 0..250. For example, delta 180 with ping 120 gives 60, which is fast
        // (at most 90) but not very fast (above 40). Ping 400 counts as 250.
        final long overPingMs = deltaMs - Math.min(250, Math.max(0, ping));
        // The ping-relative tests are switched off while the server lags, leaving only the cutoff
        // and consistency tests.
        final boolean relativeReliable = !isServerLagging(player);
        final boolean fastByPing = relativeReliable && overPingMs <= FAST_OVER_PING_MS;
        final boolean veryFastByPing = relativeReliable && overPingMs <= VERY_FAST_OVER_PING_MS;

        final boolean fastCycle = deltaMs < cutoff || fastByPing;
        final boolean suspiciouslyConsistent = RefillConsistency.isSuspiciouslyConsistent(state.refillHistoryMs);

        if (fastCycle || suspiciouslyConsistent) {
            vlTracker.addViolation(id);
            // A very fast refill adds two violations in total.
            if (veryFastByPing) vlTracker.addViolation(id);

            final double threshold = AutoTotemConfig.getVlThreshold();
            // Flags only when checkAndReset returns true for the configured threshold. Otherwise
            // the pop just closes as IDLE.
            if (vlTracker.checkAndReset(id, threshold)) {
                final String reason;
                // Fast-timing details take priority. The consistency reason with CoV and sample
                // count is used only when the timing itself was not fast.
                if (fastCycle) {
                    reason = "refill=" + deltaMs + "ms,ping=" + ping
                            + ",over-ping=" + overPingMs + "ms";
                } else {
                    reason = "consistency,cov=" + String.format("%.3f", RefillConsistency.computeCoV(state.refillHistoryMs))
                            + ",samples=" + state.refillHistoryMs.size();
                }
                flag(player, reason);
                // The cooldown in milliseconds is converted to nanoseconds. Both onResurrect and
                // tryProcessRefill ignore events until it passes.
                state.cooldownUntilNano.set(nowNano + AutoTotemConfig.getCooldownMs() * 1_000_000L);
                state.state.set(AutoTotemState.FLAGGED);
            } else {
                state.state.set(AutoTotemState.IDLE);
            }
        } else {
            // A normal refill decays the player's violations by the configured amount.
            vlTracker.decay(id, AutoTotemConfig.getDecay());
            state.state.set(AutoTotemState.IDLE);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Helpers                                                             */
    /* ------------------------------------------------------------------ */

    private void recordHistory(final PlayerTotemState state, final long deltaMs) {
        // Keeps the deque bounded. For example, the ninth sample evicts the first.
        if (state.refillHistoryMs.size() >= HISTORY_SIZE) {
            state.refillHistoryMs.pollFirst();
        }
        state.refillHistoryMs.addLast(deltaMs);
    }

    private PlayerTotemState getOrCreateState(final UUID id) {
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, so
        // concurrent callers share one state object.
        return states.computeIfAbsent(id, k -> new PlayerTotemState());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // The entry is removed and its watcher cancelled, so no task keeps running for a player
        // who has left.
        final PlayerTotemState state = states.remove(event.getPlayer().getUniqueId());
        if (state != null && state.schedulerTask != null) {
            state.schedulerTask.cancel();
        }
    }

    @Override
    public void clearData(final UUID playerId) {
        super.clearData(playerId);
        final PlayerTotemState state = states.remove(playerId);
        if (state != null && state.schedulerTask != null) {
            state.schedulerTask.cancel();
        }
    }

    /**
     * Removes the packet listener first, then cancels every watcher before emptying the map.
     */
    public void cleanup() {
        unregisterPacketListener();
        for (final PlayerTotemState state : states.values()) {
            if (state.schedulerTask != null) state.schedulerTask.cancel();
        }
        states.clear();
    }
}
