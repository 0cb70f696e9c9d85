package org.braretec.goatanticheat.check.combat;

import java.util.ArrayList;
import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** Shared set-up for the combat tests: fighters past their join grace, targets, alert lookup, clean-up. */
final class Fight implements AutoCloseable {

    final ServerImpl server = TestServer.server();
    final PlayerImpl staff = TestServer.staff();
    private final List<Entity> spawned = new ArrayList<>();
    private final List<Object[]> blocks = new ArrayList<>();

    /** A player who joined with no join grace (the grace itself is tested on its own). */
    PlayerImpl fighter(String base) {
        var cfg = ConfigManager.getInstance().getConfig();
        Object old = cfg.get("detection.join-grace-period-ms");
        cfg.set("detection.join-grace-period-ms", 0);
        try {
            PlayerImpl p = TestServer.join(base);
            spawned.add(p);
            return p;
        } finally {
            cfg.set("detection.join-grace-period-ms", old);
        }
    }

    Zombie zombie(double x, double y, double z) {
        Zombie e = server.world().spawn(new Location(server.world(), x, y, z), Zombie.class);
        spawned.add(e);
        return e;
    }

    /** Sets a block; it is put back on close. */
    void block(int x, int y, int z, Material m) {
        blocks.add(new Object[] {x, y, z, server.world().type(x, y, z)});
        server.world().setType(x, y, z, m);
    }

    /** The alert line "<Check> | <Type>" (small capitals, as staff see it) for the player reached staff. */
    boolean alerted(PlayerImpl p, String check, String type) {
        String what = SmallCaps.of(check) + (type == null ? " " : " | " + SmallCaps.of(AlertStyle.variant(type)));
        return TestServer.alerted(staff, SmallCaps.of(p.getName()), what);
    }

    /** Each line staff got about the player. */
    List<String> about(PlayerImpl p) {
        String n = SmallCaps.of(p.getName());
        return TestServer.received(staff.getName()).stream().filter(l -> l.contains(n)).toList();
    }

    void ticks(int n) { server.runTicks(n); }

    @Override
    public void close() {
        for (Entity e : spawned) {
            if (e instanceof PlayerImpl p) server.quit(p);
            else e.remove();
        }
        server.quit(staff);
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Object[] b = blocks.get(i);
            server.world().setType((int) b[0], (int) b[1], (int) b[2], (Material) b[3]);
        }
    }
}
