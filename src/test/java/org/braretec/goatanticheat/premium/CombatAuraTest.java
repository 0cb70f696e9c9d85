/*
 * Runs three combat scenarios on a simulated server, each pairing a scripted player with a player
 * who acts unevenly, and asserts through the staff player's alerts that only the scripted one is
 * flagged. In the TPAura case, a 3-block step out, a hit and the step back are packed into one
 * flush. In the KillauraLegit case, the look offset shrinks by a fixed ratio each tick, against a
 * human whose offset decays unevenly. In the AutoBowAim case, the bot releases on AimLockFormula's
 * client aim for a 6-tick draw, while the archer aims at the box centre. Each test gets the
 * server, the premium checks and the staff player before joining anyone.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.check.combat.autobowaim.AimLockFormula;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** TPAura, KillauraLegit and AutoBowAim: hits and shots placed as no hand places them. */
class CombatAuraTest {

    @Test
    void hitFromFourBlocksAwayAndBackInOneBurstIsFlaggedButAWalkUpHitIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        Zombie target = server.world().spawn(new Location(server.world(), 40.5, 64, 4.5), Zombie.class);
        PlayerImpl tp = Alerts.joinNoGrace("TpAura");
        PlayerImpl honest = Alerts.joinNoGrace("Walker");
        // Both players start at z 0.5, four blocks short of the zombie at z 4.5.
        for (PlayerImpl p : new PlayerImpl[]{tp, honest}) p.teleport(new Location(server.world(), 40.5, 64, 0.5));
        server.runTicks(40); // past the teleport grace
        for (int i = 0; i < 3; i++) { // out 3 blocks, hit, back: the packets of one flush
            // z is read again each cycle, so the burst starts from wherever the last setback left
            // the player.
            double z = tp.getLocation().getZ();
            tp.client().move(40.5, 64, z, null, null, null); // where the setback put it
            server.runTicks(1);
            tp.client().flush(() -> {
                tp.client().move(40.5, 64, z + 3, null, null, null);
                tp.client().hit(target);
                tp.client().move(40.5, 64, z, null, null, null);
            });
            // The 10 ticks between cycles keep each burst apart from the next.
            server.runTicks(10);
        }
        server.runTicks(35); // the setback's teleport grace ends; the next move reads the counted cycles
        tp.client().move(40.5, 64, tp.getLocation().getZ() + 0.2, null, null, null);
        for (int i = 1; i <= 16; i++) {
            // The honest player steps 0.25 a tick: out to z 2.5 at i 8, then back to 0.5 at i 16.
            // Its one attack comes from 2.5, two blocks from the target.
            honest.client().move(40.5, 64, 0.5 + (i <= 8 ? i : 16 - i) * 0.25, null, null, null);
            if (i == 8) honest.client().attack(target);
            server.runTicks(1);
        }
        assertTrue(Alerts.flagged(staff, tp, "TPAura", null), "a 3-block step in combat");
        // The second assertion narrows the same flag to its Type Packet subtype.
        assertTrue(Alerts.flagged(staff, tp, "TPAura", "Type Packet"));
        assertFalse(Alerts.said(staff, honest, "TPAura"));
    }

    /** Strafes one tick (+0.1 x) and looks the given yaw off the closest point of the target's box. */
    private static void strafeLookingOff(PlayerImpl p, Zombie target, double offset) {
        // Only x moves, by 0.1; z stays where it is.
        double x = p.getLocation().getX() + 0.1, z = p.getLocation().getZ();
        BoundingBox b = target.getBoundingBox();
        // Clamping the player's x and z into the box gives the box's closest horizontal point, and
        // dx and dz run from the player to that point.
        double dx = Math.max(b.getMinX(), Math.min(x, b.getMaxX())) - x, dz = Math.max(b.getMinZ(), Math.min(z, b.getMaxZ())) - z;
        // atan2(-dx, dz) follows Minecraft's yaw, where 0 faces +z and 90 faces -x. A target
        // straight ahead on +z gives dx 0 and yaw 0, before the offset is added.
        float yaw = (float) (Math.toDegrees(Math.atan2(-dx, dz)) + offset);
        p.client().move(x, 64, z, yaw, 0f, null);
    }

    @Test
    void aimClosingOnTheTargetByASteadyRatioIsFlaggedButAnUnevenTurnIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = Alerts.joinNoGrace("Legit");
        PlayerImpl human = Alerts.joinNoGrace("Aimer");
        Zombie[] targets = new Zombie[2];
        PlayerImpl[] players = {bot, human};
        for (int i = 0; i < 2; i++) {
            // Each pair is 40 blocks apart on x, with the zombie three blocks ahead of its player
            // on z.
            targets[i] = server.world().spawn(new Location(server.world(), 80.5 + 40 * i, 64, 3.5), Zombie.class);
            players[i].teleport(new Location(server.world(), 80.5 + 40 * i, 64, 0.5));
        }
        server.runTicks(32); // past the teleport grace
        for (int i = 0; i < 2; i++) {
            players[i].client().attack(targets[i]);
            strafeLookingOff(players[i], targets[i], 0); // the first look after the hit only seeds the turn
        }
        // The human's ratios vary: 38/60 is about 0.63, 30/38 about 0.79, 14/30 about 0.47 and 3/9
        // about 0.33.
        double[] uneven = {60, 38, 30, 14, 9, 3};
        // There are three runs of six looks. Each run starts again at 60 degrees off, so each
        // player sends 18 looks.
        for (int run = 0; run < 3; run++)
            for (int k = 0; k < 6; k++) {
                // The bot's offsets are 60, 42, 29.4, 20.58, 14.41 and 10.09 degrees, each 0.7 of
                // the one before.
                strafeLookingOff(bot, targets[0], 60 * Math.pow(0.7, k));
                strafeLookingOff(human, targets[1], uneven[k]);
                server.runTicks(1);
            }
        assertTrue(Alerts.flagged(staff, bot, "KillauraLegit", "Type C"));
        assertFalse(Alerts.said(staff, human, "KillauraLegit"));
    }

    @Test
    void bowReleasedOnTheBallisticAimThreeTimesIsFlaggedButAimingAtTheBodyIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = Alerts.joinNoGrace("BowAim");
        PlayerImpl human = Alerts.joinNoGrace("Archer");
        PlayerImpl[] players = {bot, human};
        for (int i = 0; i < 2; i++) {
            // Targets stand 20 blocks ahead, and the two setups are 80 blocks apart on x.
            Zombie target = server.world().spawn(new Location(server.world(), 200.5 + 80 * i, 64, 20.5), Zombie.class);
            PlayerImpl p = players[i];
            p.teleport(new Location(server.world(), 200.5 + 80 * i, 64, 0.5));
            p.getInventory().setItemInMainHand(new ItemStack(Material.BOW));
            Location eye = p.getEyeLocation();
            var c = target.getBoundingBox().getCenter();
            if (i == 0) { // the bot leads the arrow drop of a 6-tick draw
                // The result is read as yaw in aim[0] and pitch in aim[1]; the pull progress is
                // the one for a 6-tick draw.
                double[] aim = AimLockFormula.clientAim(eye.getX(), eye.getY(), eye.getZ(), c.getX(), c.getY(), c.getZ(), 0,
                        c.distance(eye.toVector()), AimLockFormula.pullProgress(6));
                p.client().look((float) aim[0], (float) aim[1]);
            } else { // the archer aims straight at the body
                // setDirection sets the eye location's yaw and pitch to point from the eye at the
                // box centre.
                eye.setDirection(c.subtract(eye.toVector()));
                p.client().look(eye.getYaw(), eye.getPitch());
            }
        }
        server.runTicks(1);
        // Each player sends three releases in turn, each after a 6-tick draw.
        for (int shot = 0; shot < 3; shot++) for (PlayerImpl p : players) p.client().bow(6);
        assertTrue(Alerts.flagged(staff, bot, "AutoBowAim", "AimLock"));
        assertFalse(Alerts.said(staff, human, "AutoBowAim"));
    }
}
