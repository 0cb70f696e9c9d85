package org.braretec.goatanticheat.check.aimassist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;
import org.bukkit.Location;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/**
 * A scripted fight away from spawn: the attacker strafes along x (0.15-block steps, so every step is
 * a PlayerMoveEvent) 3 blocks in front of a standing target; the script picks each step's look from
 * the angle that would face the target's mid-height from the new eye position.
 */
final class AimFight implements AutoCloseable {

    /** Look for step i, given the yaw/pitch that exactly faces the target after the step. */
    interface Aim { float[] look(int i, double yaw, double pitch); }

    private static final AtomicInteger ARENA = new AtomicInteger();
    final ServerImpl server = TestServer.server();
    final PlayerImpl staff = TestServer.staff();
    final PlayerImpl attacker, target;
    private final List<PlayerImpl> players = new ArrayList<>();
    private final double ox, oz;
    private double x;
    private int step, dir = 1, leg;
    /** Steps per strafe leg before turning back (2 makes the target's yaw reverse every other step). */
    int legLength = 12;

    AimFight() {
        ox = 3000 + 40 * ARENA.incrementAndGet();
        oz = 0.5;
        var cfg = ConfigManager.getInstance().getConfig();
        Object old = cfg.get("detection.teleport-grace-period-ms");
        cfg.set("detection.teleport-grace-period-ms", 0);
        try {
            attacker = enter("Aim", ox - 0.9, oz);
            target = enter("Foe", ox, oz + 3);
        } finally {
            cfg.set("detection.teleport-grace-period-ms", old);
        }
        x = ox - 0.9;
    }

    private PlayerImpl enter(String base, double px, double pz) {
        PlayerImpl p = TestServer.join(base);
        players.add(p);
        p.teleport(new Location(server.world(), px, 64, pz, 0f, 0f));
        return p;
    }

    /** Faces the target and swings near it: combat context for the next 8 s. */
    AimFight engage() {
        float[] r = required();
        attacker.client().look(r[0], r[1]);
        attacker.client().swing();
        server.runTicks(1);
        return this;
    }

    float[] required() {
        Location eye = attacker.getEyeLocation();
        Location mid = target.getLocation().add(0, target.getHeight() / 2, 0);
        double dx = mid.getX() - eye.getX(), dy = mid.getY() - eye.getY(), dz = mid.getZ() - eye.getZ();
        return new float[] {(float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))};
    }

    /** One strafe step, one tick; the look is chosen by the script for the new position. */
    void move(Aim aim) {
        if (++leg > legLength) { leg = 1; dir = -dir; }
        x += 0.15 * dir;
        Location eye = new Location(server.world(), x, 64 + attacker.getEyeHeight(), oz);
        Location mid = target.getLocation().add(0, target.getHeight() / 2, 0);
        double dx = mid.getX() - eye.getX(), dy = mid.getY() - eye.getY(), dz = mid.getZ() - eye.getZ();
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        double pitch = Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        float[] look = aim.look(step++, yaw, pitch);
        attacker.client().move(x, 64, oz, look[0], look[1], null);
        server.runTicks(1);
    }

    /** Moves until every named check ("Check|L") has flagged the attacker, at most max steps. */
    boolean until(int max, Aim aim, String... checks) {
        return until(max, aim, () -> List.of(checks).stream().allMatch(this::flagged));
    }

    boolean until(int max, Aim aim, BooleanSupplier done) {
        for (int i = 0; i < max; i++) {
            move(aim);
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** "Check|L": the staff alert line "<attacker> ꜰᴀɪʟᴇᴅ <check> | <L>" in small capitals. */
    boolean flagged(String checkAndLetter) {
        String[] c = checkAndLetter.split("\\|");
        return lines(SmallCaps.of(c[0]) + " | " + SmallCaps.of(c[1]) + " [").findAny().isPresent();
    }

    /** Staff lines about the attacker that contain the text. */
    java.util.stream.Stream<String> lines(String text) {
        String who = SmallCaps.of(attacker.getName()) + " ";
        return TestServer.received(staff.getName()).stream().filter(l -> l.contains(who) && l.contains(text));
    }

    @Override
    public void close() {
        for (PlayerImpl p : players) server.quit(p);
        server.quit(staff);
    }
}
