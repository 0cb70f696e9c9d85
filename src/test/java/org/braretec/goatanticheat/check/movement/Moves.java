package org.braretec.goatanticheat.check.movement;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** Shared moves for the movement tests: players on plots of their own, vanilla arcs, the alert line. */
final class Moves {

    private static int plots;

    private Moves() {}

    static ServerImpl server() { return TestServer.server(); }

    private static Object lagCompensation;

    /**
     * The stand-in server shares the machine with other builds and can fall behind 20 TPS; the
     * checks would then (rightly) hold back. These tests judge the rules at full speed, so lag
     * compensation is off while a class runs; {@link #restore()} puts the setting back.
     */
    static void noLagCompensation() {
        var cfg = ConfigManager.getInstance().getConfig();
        lagCompensation = cfg.get("detection.lag-compensation");
        cfg.set("detection.lag-compensation", false);
    }

    static void restore() {
        ConfigManager.getInstance().getConfig().set("detection.lag-compensation", lagCompensation);
    }

    /** Joins the players, puts each on a plot of its own (x = 300·n) and waits out the join grace once. */
    static PlayerImpl[] ready(String... bases) {
        noLagCompensation();
        PlayerImpl[] out = new PlayerImpl[bases.length];
        for (int i = 0; i < bases.length; i++) {
            out[i] = TestServer.join(bases[i]);
            // Plots far west, away from what the other test classes build.
            out[i].teleport(new Location(server().world(), -10000 - 300 * ++plots + 0.5, 64, 0.5));
        }
        server().runTicks(64);
        return out;
    }

    static Location at(PlayerImpl p) { return p.getLocation(); }

    /** One position packet (honest onGround), then one tick. */
    static void to(PlayerImpl p, double x, double y, double z) {
        p.client().move(x, y, z, null, null, null);
        server().runTicks(1);
    }

    /** One move by the offset per tick, n ticks. */
    static void step(PlayerImpl p, double dx, double dy, double dz, int n) {
        for (int i = 0; i < n; i++) {
            Location l = at(p);
            to(p, l.getX() + dx, l.getY() + dy, l.getZ() + dz);
        }
    }

    /** A vanilla jump (0.42 up) moving dx per tick, until back on the floor it left. */
    static void jump(PlayerImpl p, double dx) {
        arc(p, 0.42, dx, at(p).getY(), null);
    }

    /** Vanilla air physics (gravity 0.08, drag 0.98) from vy, dx per tick, down to the floor y; ground as claimed (null: honest). */
    static void arc(PlayerImpl p, double vy, double dx, double floor, Boolean ground) {
        double y = at(p).getY();
        do {
            y = Math.max(floor, y + vy);
            vy = (vy - 0.08) * 0.98;
            p.client().move(at(p).getX() + dx, y, at(p).getZ(), null, null, y > floor ? ground : null);
            server().runTicks(1);
        } while (y > floor);
    }

    /** n ticks of vanilla air physics from vy, dx per tick, claiming no ground. */
    static void air(PlayerImpl p, double vy, double dx, int n) {
        for (int i = 0; i < n; i++) {
            p.client().move(at(p).getX() + dx, at(p).getY() + vy, at(p).getZ(), null, null, false);
            vy = (vy - 0.08) * 0.98;
            server().runTicks(1);
        }
    }

    static boolean teleported(PlayerImpl p) {
        // The first teleport line is ready() putting the player on its plot.
        return TestServer.received(p.getName()).stream().filter(l -> l.startsWith("teleport:")).count() > 1;
    }

    /** Sets every block in the box (inclusive corners). */
    static void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++) server().world().setType(x, y, z, m);
    }

    /** The alert line as ViolationManager writes it: "<name> failed <Check>[ | <type>] [vl", in small capitals. */
    static boolean flagged(PlayerImpl staff, PlayerImpl p, String check, String type) {
        String mark = SmallCaps.of(p.getName()) + " ꜰᴀɪʟᴇᴅ " + SmallCaps.of(check) + (type == null ? "" : " | " + SmallCaps.of(AlertStyle.variant(type))) + " [";
        return TestServer.alerted(staff, mark, mark);
    }

    /** Alert lines about the player (any check). */
    static List<String> alerts(PlayerImpl staff, PlayerImpl p) {
        server().runTicks(1);
        String who = SmallCaps.of(p.getName()) + " ꜰᴀɪʟᴇᴅ";
        return TestServer.received(staff.getName()).stream().filter(l -> l.contains(who)).toList();
    }
}
