/*
 * Tracks which player each staff member is testing and shows the tested player's latest flag on
 * that staff member's action bar. test and untest fill the watcher-to-target map. recordFlag
 * stores a flag only for players someone is testing. tick, called repeatedly from elsewhere,
 * renders one bar per watcher. clearForQuit has to run when a player leaves so neither map keeps
 * their UUID.
 */
package org.braretec.goatanticheat.debug;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.util.SmallCaps;

public final class TestManager {

    /**
     * Keyed by watcher with the target as value, so each watcher tests one target at a time while
     * one target may have several watchers.
     */
    private static final Map<UUID, UUID> testers = new ConcurrentHashMap<>();
    /**
     * Holds the latest flag per target, and a newer flag replaces it. Entries survive untest, so
     * testing the same target again shows the old flag, grayed once stale.
     */
    private static final Map<UUID, LastFlag> lastFlags = new ConcurrentHashMap<>();
    /**
     * A flag stored at 1000 ms is stale from 9001 ms on, which turns the bar from yellow to gray.
     */
    private static final long STALE_AFTER_MS = 8_000L;

    public record LastFlag(String checkName, String type, double vl, double maxVl, long atMs) {}

    private TestManager() {}

    public static void test(UUID watcherId, UUID targetId) {
        testers.put(watcherId, targetId);
    }

    public static void untest(UUID watcherId) {
        testers.remove(watcherId);
    }

    public static UUID getTestTarget(UUID watcherId) {
        return testers.get(watcherId);
    }

    public static void clearForQuit(UUID playerId) {
        testers.remove(playerId);
        // Also ends every test aimed at the leaving player by removing those entries through the
        // map's live values view.
        testers.values().removeIf(target -> target.equals(playerId));
        lastFlags.remove(playerId);
    }

    public static void recordFlag(UUID targetId, String checkName, String type, double vl, double maxVl) {
        // Flags for players nobody is testing are dropped, so the map only holds watched targets.
        if (testers.isEmpty() || !testers.containsValue(targetId)) return;
        lastFlags.put(targetId, new LastFlag(checkName, type, vl, maxVl, System.currentTimeMillis()));
    }

    public static void tick() {
        if (testers.isEmpty()) return;

        for (Map.Entry<UUID, UUID> e : testers.entrySet()) {
            final Player watcher = Bukkit.getPlayer(e.getKey());
            if (watcher == null) continue;

            final Player target = Bukkit.getPlayer(e.getValue());
            final String targetName = target != null ? target.getName() : "???";
            final LastFlag last = lastFlags.get(e.getValue());

            final Component bar;
            // An offline target gives a red bar, and an online target with no recorded flag gives
            // a gray one.
            if (target == null) {
                bar = AlertStyle.prefix().append(Component.text(
                        SmallCaps.of("Testing " + targetName) + " » đã offline")
                        .color(NamedTextColor.RED));
            } else if (last == null) {
                bar = AlertStyle.prefix().append(Component.text(
                        SmallCaps.of("Testing " + targetName) + " » chưa bắt được gì")
                        .color(NamedTextColor.GRAY));
            } else {
                boolean stale = System.currentTimeMillis() - last.atMs() > STALE_AFTER_MS;
                String typeSuffix = last.type() != null && !last.type().isBlank()
                        ? " (" + AlertStyle.variant(last.type()) + ")"
                        : "";
                // "%.0f" rounds, so a vl of 3.6 against a max of 10 prints as 4/10.
                String text = SmallCaps.of("Testing " + targetName) + " » "
                        + SmallCaps.of(last.checkName() + typeSuffix)
                        + " [ᴠʟ " + String.format("%.0f", last.vl()) + "/" + String.format("%.0f", last.maxVl()) + "]";
                bar = AlertStyle.prefix().append(Component.text(text)
                        .color(stale ? NamedTextColor.GRAY : NamedTextColor.YELLOW));
            }

            // The bar is sent from a zero-delay task bound to the watcher entity, not directly
            // from this loop.
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), watcher,
                    () -> watcher.sendActionBar(bar), null, 0L);
        }
    }
}
