/*
 * Drives simulated players through Velocity, SafeWalk and the exemptions that movement checks rely
 * on, then reads the alerts the staff player received. One victim never answers knockback, while
 * the other follows the knockback physics step by step. An edger stands at a ledge and toggles
 * sneak. Creative, allowed-flight and levitating players rise freely, and a traveller is moved by
 * server teleports. All players are created once in setUp and shared by the tests, so each test
 * keeps to its own players, and tearDown calls restore after the last one.
 */
package org.braretec.goatanticheat.check.movement;

import static org.braretec.goatanticheat.check.movement.Moves.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.data.DataManager;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Velocity and SafeWalk, and the exemptions the movement checks rest on. */
class PushEdgeAndGraceTest {

    static PlayerImpl staff, still, taker, hitter1, hitter2, edger, creative, flier, levitating, traveller;

    @AfterAll
    static void tearDown() {
        restore();
    }

    @BeforeAll
    static void setUp() {
        staff = TestServer.staff();
        // The array follows the order of the names. Both hitters share the name "Hitter", so they
        // are told apart only by their index.
        PlayerImpl[] p = ready("Still", "Taker", "Hitter", "Hitter", "Edger", "Creative", "Flier", "Levitate", "Travel");
        still = p[0];
        taker = p[1];
        hitter1 = p[2];
        hitter2 = p[3];
        edger = p[4];
        creative = p[5];
        flier = p[6];
        levitating = p[7];
        traveller = p[8];
        // Each hitter stands 1.5 behind its victim, facing it (+z).
        hitter1.teleport(at(still).add(0, 0, -1.5));
        hitter2.teleport(at(taker).add(0, 0, -1.5));
    }

    @Test
    void ignoringKnockbackThreeTimesIsVelocityTakingItIsNot() {
        for (int hit = 0; hit < 3; hit++) {
            // Both victims take the same hit each round. Only taker sends the moves a client would
            // make in answer, while still sends none.
            hitter1.client().attack(still);
            hitter2.client().attack(taker);
            // One tick lets the server apply the knockback before taker's velocity is read.
            server().runTicks(1);
            // The honest client flies with the knockback it was given (gravity, air drag) and lands.
            Vector v = taker.getVelocity();
            double vy = v.getY(), vz = v.getZ(), y = at(taker).getY();
            // Vanilla air physics, one move per pass. The height is clamped at the ground (64),
            // vertical speed loses 0.08 to gravity and is then scaled by 0.98 drag, and forward
            // speed is scaled by 0.91. For example, with vy 0.4 from y 64, the first pass goes to
            // 64.4 and leaves vy at 0.3136. The loop ends on the pass where y is clamped back to
            // 64.
            do {
                y = Math.max(64, y + vy);
                vy = (vy - 0.08) * 0.98;
                to(taker, at(taker).getX(), y, at(taker).getZ() + vz);
                vz *= 0.91;
            } while (y > 64);
            server().runTicks(12);
            // Taker has been carried forward along +z, so hitter2 is put back 1.5 behind it for
            // the next hit. Still never moves, so hitter1 keeps its place.
            hitter2.teleport(at(taker).add(0, 0, -1.5));
        }
        assertTrue(flagged(staff, still, "Velocity", "Type A"));
        assertEquals(List.of(), alerts(staff, taker));
    }

    @Test
    void sneakingOnAtTheLedgeEveryStepIsSafeWalkSneak() {
        int x = at(edger).getBlockX();
        // Clears everything beyond block x down to y 60, so x+1 is a drop of at least four blocks.
        fill(x + 1, 60, -2, x + 4, 63, 2, Material.AIR);
        to(edger, x + 1.1, 64, 0.5);
        // Five rounds, each stepping between x+1.0 and x+1.2 over the drop and pressing then
        // releasing sneak.
        for (int i = 0; i < 5; i++) {
            to(edger, x + 1.0, 64, 0.5);
            to(edger, x + 1.2, 64, 0.5);
            edger.client().sneak(true);
            edger.client().sneak(false);
        }
        assertTrue(flagged(staff, edger, "SafeWalk", "Sneak"));
    }

    @Test
    void creativeAllowedFlightAndLevitationMayRise() {
        creative.setGameMode(GameMode.CREATIVE);
        creative.client().fly(true);
        flier.setAllowFlight(true);
        flier.client().fly(true);
        // Levitation with amplifier 4 for 200 ticks, which lasts well past the 30 ticks of moves
        // below.
        levitating.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 200, 4));
        for (int i = 0; i < 30; i++) {
            // Creative and flier each rise 0.6 and move 0.6 along x every tick, while the
            // levitating player rises 0.25 a tick in place.
            for (PlayerImpl p : new PlayerImpl[] {creative, flier}) p.client().move(at(p).getX() + 0.6, at(p).getY() + 0.6, 0.5, null, null, false);
            levitating.client().move(at(levitating).getX(), at(levitating).getY() + 0.25, 0.5, null, null, false);
            server().runTicks(1);
        }
        assertEquals(List.of(), alerts(staff, creative));
        assertEquals(List.of(), alerts(staff, flier));
        assertEquals(List.of(), alerts(staff, levitating));
    }

    @Test
    void aServerTeleportIsNotASpeedJump() {
        step(traveller, 0.2, 0, 0, 5);
        // A console teleport 40 blocks along x, taken from the current position.
        TestServer.console("tp " + traveller.getName() + " " + (at(traveller).getX() + 40) + " 64 0.5");
        // Read right after the teleport and before any further move, while the exemption is still
        // set.
        assertTrue(DataManager.getInstance().getData(traveller.getUniqueId()).isTeleportExempt());
        step(traveller, 0.2, 0, 0, 5);
        // A plugin-API teleport 60 blocks back, followed by 40 ordinary moves, none of which may
        // count as a jump.
        traveller.teleport(new Location(server().world(), at(traveller).getX() - 60, 64, 0.5));
        step(traveller, 0.2, 0, 0, 40);
        assertEquals(List.of(), alerts(staff, traveller));
    }
}
