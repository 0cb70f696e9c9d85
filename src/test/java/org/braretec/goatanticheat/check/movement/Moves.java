package org.braretec.goatanticheat.check.movement;

import java.util.List;

import org.bukkit.Location;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.util.SmallCaps;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** Shared moves for the movement tests: players on plots of their own, vanilla arcs, the alert line. */
final class Moves {

    private static int plots;

    private Moves() {}

    static ServerImpl server() { return TestServer.server(); }

    /** Joins the players, puts each on a plot of its own (x = 300·n) and waits out the join grace once. */
    static PlayerImpl[] ready(String... bases) {
        PlayerImpl[] out = new PlayerImpl[bases.length];
        for (int i = 0; i < bases.length; i++) {
            out[i] = TestServer.join(bases[i]);
            out[i].teleport(new Location(server().world(), 300.5 * ++plots, 64, 0.5));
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

    /** A vanilla jump (0.42, gravity 0.08, drag 0.98) moving dx per tick, until back on the floor it left. */
    static void jump(PlayerImpl p, double dx) {
        double floor = at(p).getY(), vy = 0.42, y = floor;
        do {
            y = Math.max(floor, y + vy);
            vy = (vy - 0.08) * 0.98;
            to(p, at(p).getX() + dx, y, at(p).getZ());
        } while (y > floor);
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
