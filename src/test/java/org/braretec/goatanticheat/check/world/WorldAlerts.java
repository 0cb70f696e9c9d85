package org.braretec.goatanticheat.check.world;

import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;
import standin.server.PlayerImpl;

/** Alert lines as staff see them ("<name> ꜰᴀɪʟᴇᴅ <check> | <type>", small capitals) and a spot of one's own. */
final class WorldAlerts {
    private WorldAlerts() {}

    private static String want(String check, String type) {
        return type == null ? SmallCaps.of(check) + " [" : SmallCaps.of(check + " | " + AlertStyle.variant(type));
    }

    /** type null: the untyped flag of the check. */
    static boolean flagged(PlayerImpl staff, PlayerImpl p, String check, String type) {
        return TestServer.alerted(staff, SmallCaps.of(p.getName()), want(check, type));
    }

    /** Any alert of the check (typed or not) about the player. */
    static boolean anyOf(PlayerImpl staff, PlayerImpl p, String check) {
        return TestServer.alerted(staff, SmallCaps.of(p.getName()), "ꜰᴀɪʟᴇᴅ " + SmallCaps.of(check) + " ");
    }

    static long count(PlayerImpl staff, PlayerImpl p, String check, String type) {
        TestServer.server().runTicks(1);
        String name = SmallCaps.of(p.getName()), w = want(check, type);
        return TestServer.received(staff.getName()).stream().filter(l -> l.contains(name) && l.contains(w)).count();
    }

    /** Runs the action with the config key set to the value, restoring it afterwards. */
    static <T> T with(String key, Object value, Supplier<T> action) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        Object old = cfg.get(key);
        cfg.set(key, value);
        try {
            return action.get();
        } finally {
            cfg.set(key, old);
        }
    }

    /** A fresh player whose join grace (3 s by default) is over at once. */
    static PlayerImpl join(String base) {
        TestServer.server();
        return with("detection.join-grace-period-ms", 0, () -> TestServer.join(base));
    }

    /** A fresh player who joined through Geyser (Floodgate knows it from the login on). */
    static PlayerImpl bedrock(String base) {
        String name = TestServer.name(base);
        org.geysermc.floodgate.api.FloodgateApi.getInstance().addBedrockPlayer(standin.server.ServerImpl.offlineUuid(name));
        return with("detection.join-grace-period-ms", 0, () -> TestServer.server().join(name, false));
    }

    /** Moves the player to a cell of its own on the floor (y 64), facing the given way, with no teleport grace left. */
    static void at(PlayerImpl p, int x, int z, float yaw, float pitch) {
        with("detection.teleport-grace-period-ms", 0,
                () -> p.teleport(new Location(p.getWorld(), x + 0.5, 64, z + 0.5, yaw, pitch)));
        TestServer.server().runTicks(1);
    }
}
