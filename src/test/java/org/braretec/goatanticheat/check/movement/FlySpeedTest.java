/*
 * Tests the Fly and Speed checks alongside honest walking, sprinting and jumping that must pass.
 * Players come from Moves.ready and are driven with step, jump and to, one packet per tick.
 * Flagged cases check both the alert line in the staff player's lines and a teleport line sent
 * back to the cheater.
 */
package org.braretec.goatanticheat.check.movement;

import static org.braretec.goatanticheat.check.movement.Moves.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Fly and Speed and the ordinary walking and jumping they must let through. */
class FlySpeedTest {

    static PlayerImpl staff, flyer, speeder, walker, hoverer;

    @AfterAll
    static void tearDown() {
        restore();
    }

    @BeforeAll
    static void setUp() {
        staff = TestServer.staff();
        PlayerImpl[] p = ready("Flyer", "Speeder", "Walker", "Hoverer");
        flyer = p[0];
        speeder = p[1];
        walker = p[2];
        hoverer = p[3];
    }

    @Test
    void risingFasterThanAJumpIsFlyAndSetBack() {
        // The player rises 0.6 per tick, above the 0.42 of a jump, for 22 ticks.
        step(flyer, 0, 0.6, 0, 22);
        assertTrue(flagged(staff, flyer, "Fly", null));
        // The search looks for any line starting with "teleport:" among those the player received.
        assertTrue(TestServer.received(flyer.getName()).stream().anyMatch(l -> l.startsWith("teleport:")), "spike set back");
    }

    @Test
    void flyingLevelOverSoulSandWithNoWaterIsFly() {
        Location s = at(hoverer);
        // Soul sand fills y 63 from x to x+12 over z -1 to 1. The player is lifted two blocks and
        // waits 35 ticks, then moves east at a fixed height.
        fill(s.getBlockX(), 63, -1, s.getBlockX() + 12, 63, 1, Material.SOUL_SAND);
        hoverer.teleport(s.add(0, 2, 0));
        server().runTicks(35);
        step(hoverer, 0.25, 0, 0, 30);
        assertTrue(flagged(staff, hoverer, "Fly", null));
    }

    @Test
    void runningAtTwiceSprintSpeedIsSpeedAndSetBack() {
        // The player moves 0.8 per tick for 24 ticks.
        step(speeder, 0.8, 0, 0, 24);
        assertTrue(flagged(staff, speeder, "Speed", null));
        assertTrue(TestServer.received(speeder.getName()).stream().anyMatch(l -> l.startsWith("teleport:")), "spike set back");
    }

    @Test
    void walkingSprintingAndJumpingIsNotFlagged() {
        // The player walks 20 ticks at 0.2158 and sprints 20 at 0.2806. Four jumps at 0.3 per tick
        // follow, each with two sprint steps after it.
        step(walker, 0.2158, 0, 0, 20);
        step(walker, 0.2806, 0, 0, 20);
        for (int i = 0; i < 4; i++) {
            jump(walker, 0.3);
            step(walker, 0.2806, 0, 0, 2);
        }
        List<String> got = alerts(staff, walker);
        assertEquals(List.of(), got);
    }
}
