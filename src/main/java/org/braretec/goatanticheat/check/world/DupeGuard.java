package org.braretec.goatanticheat.check.world;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.dupeguard.ClickStormTracker;
import org.braretec.goatanticheat.check.world.dupeguard.CursorItemReturner;
import org.braretec.goatanticheat.check.world.dupeguard.DupeSessionTracker;
import org.braretec.goatanticheat.check.world.dupeguard.DupeSpikeAnalyzer;
import org.braretec.goatanticheat.check.world.dupeguard.WatchedMaterialRegistry;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Duplication deterrent.
 *
 * <ul>
 *   <li><b>Quit</b> — {@link CursorItemReturner} returns an item the quitting
 *       player still holds on the cursor.</li>
 *   <li><b>Click storm</b> — {@link ClickStormTracker} flags bursts of inventory
 *       WINDOW_CLICK packets inside one second, counted only while the server is
 *       lagging for the player.</li>
 *   <li><b>Container session</b> — watched-item counts are captured when a real
 *       container opens (creative excluded), watched pickups are tallied while it
 *       is open, and on close {@link DupeSpikeAnalyzer} computes the gain that
 *       neither the container nor the pickups explain. A gain at or above
 *       {@code checks.DupeGuard.spike_threshold} (default 8) is flagged.</li>
 * </ul>
 */
public class DupeGuard extends Check implements Listener {
    public DupeGuard(ViolationManager violationManager) {
        super("DupeGuard", "World", violationManager);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        try {
            Player player = event.getPlayer();
            // MONITOR runs after every other quit handler. A null return means no cursor item was
            // handed back, so there is nothing to log.
            ItemStack cursor = CursorItemReturner.returnCursorItem(player);
            if (cursor == null) return;
            debugLog(player, "returned cursor item on quit (dupe-seam closure): " + cursor.getType() + " x" + cursor.getAmount());
        } catch (Throwable ignored) {
            // cleanup must never throw
        }
    }

    // Inventory clicks within one second that count as a storm.
    private static final long STORM_CLICK_THRESHOLD = 12;
    // Minimum time between two storm flags for the same player.
    private static final long STORM_COOLDOWN_MS = 5_000;

    // Per-player one-second click window and flag cooldown.
    private final ClickStormTracker clickStormTracker = new ClickStormTracker();

    /**
     * Click-storm deterrent on the packet path. Only WINDOW_CLICK packets are
     * considered, and only while the server is lagging for the player; a storm
     * is flagged at most once per cooldown.
     */
    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        try {
            if (!isEnabled()) return;
            if (event.getPacketType() != PacketType.Play.Client.WINDOW_CLICK) return;
            Player player = event.getPlayer();
            // Some packet events arrive without a player.
            if (player == null) return;
            // Only count clicks while the server is lagging for this player.
            if (!isServerLagging(player)) return;
            java.util.UUID id = player.getUniqueId();
            long now = System.currentTimeMillis();
            ClickStormTracker.Evaluation eval =
                    clickStormTracker.recordClick(id, now, STORM_CLICK_THRESHOLD, STORM_COOLDOWN_MS);
            // fired() is true at most once per STORM_COOLDOWN_MS for a player. A sustained burst
            // therefore gives one flag every 5 s, not one per click past 12.
            if (eval.fired()) {
                // Logged and flagged for staff review
                debugLog(player, "inventory click-storm (" + eval.count() + " in <1s) while region stalled - possible dupe-window abuse, logged for staff review");
                flag(player, "Type Storm", String.format("%d inventory clicks within 1s while region TPS was stalled - review for item duplication", eval.count()), 1.0);
            }
        } catch (Throwable ignored) {
            // packet path — never throw
        }
    }

    // ---------------------------------------------------------------------
    // Container session tracking.
    //
    // Watched-item counts are captured on a real container open, watched
    // pickups are tallied while it is open, and the counts are reconciled on
    // close. Only a gain that is not explained by the container or by pickups
    // is reported.
    // ---------------------------------------------------------------------

    private final DupeSessionTracker sessionTracker = new DupeSessionTracker();

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!isEnabled()) return;
        if (!(event.getPlayer() instanceof Player player)) return;

        try {
            // Creative-exempt + real-container only.
            if (player.getGameMode() == GameMode.CREATIVE
                    || !WatchedMaterialRegistry.realContainer(event.getInventory())) {
                // An earlier session is dropped here, so a later close cannot be reconciled
                // against a stale baseline from another container.
                sessionTracker.cancel(player.getUniqueId());
                return;
            }

            Set<Material> watched = WatchedMaterialRegistry.watchedMaterials();
            // Baseline of watched items in the player's inventory and the container.
            sessionTracker.start(player.getUniqueId(),
                    WatchedMaterialRegistry.countIn(player.getInventory().getContents(), watched),
                    WatchedMaterialRegistry.countIn(event.getInventory().getContents(), watched));
        } catch (Throwable ignored) {
            // observe-only
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        UUID id = player.getUniqueId();
        // This runs before the try, so pickups are counted only between a real-container open and
        // its close. Players without a session skip the material lookup.
        if (!sessionTracker.hasSession(id)) return;
        try {
            ItemStack st = event.getItem().getItemStack();
            if (!WatchedMaterialRegistry.watchedMaterials().contains(st.getType())) return;
            // Only watched types are tallied, which keeps pickups in the same units as the
            // baseline counts they offset on close.
            sessionTracker.recordPickup(id, st.getAmount());
        } catch (Throwable ignored) {
            // observe-only
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID id = player.getUniqueId();
        // Baseline {inventory, container, pickups}, or null when no session was started.
        int[] ses = sessionTracker.end(id);
        if (ses == null) return;
        if (!isEnabled()) return;

        try {
            Set<Material> watched = WatchedMaterialRegistry.watchedMaterials();
            int invNow = WatchedMaterialRegistry.countIn(player.getInventory().getContents(), watched);
            int topNow = WatchedMaterialRegistry.countIn(event.getInventory().getContents(), watched);

            int unexplained = DupeSpikeAnalyzer.unexplainedGain(ses, invNow, topNow);
            // Read on every close. A missing key gives 8.
            int threshold = ConfigManager.getInstance().getConfig()
                    .getInt("checks.DupeGuard.spike_threshold", 8);
            // A gain exactly equal to the threshold flags.
            if (unexplained >= threshold) {
                // Ender chest count is informational only.
                int ender = WatchedMaterialRegistry.countIn(player.getEnderChest().getContents(), watched);
                debugLog(player, "unexplained watched-item gain +" + unexplained + " in one container session");
                flag(player, "Type Spike", String.format(
                        "item quý tăng +%d trong 1 lần mở rương mà container không giảm tương ứng "
                                + "(túi %d -> %d, container %d -> %d, nhặt %d; ender chest hiện %d) - "
                                + "xem tài sản trước khi kết luận",
                        unexplained, ses[0], invNow, ses[1], topNow, ses[2], ender), 1.0);
            }
        } catch (Throwable ignored) {
            // observe-only
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // Both trackers are keyed by player UUID. Removing them here keeps click windows and open
        // sessions from outliving the player.
        super.clearData(playerId);
        clickStormTracker.removeAll(playerId);
        sessionTracker.removeAll(playerId);
    }

}
