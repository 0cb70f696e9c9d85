/*
 * Tests the checks for surfaces a player must sink into or climb slowly: water, lava, powder snow
 * and ladders. Players come from Moves.ready, and alerts are read from the staff player's received
 * lines. Each test builds its pool or ladder on the player's plot. It then sends moves claiming
 * ground at a height the surface should not hold, or at honest speeds, and compares alerts and
 * teleports between cheating and honest players.
 */
package org.braretec.goatanticheat.check.movement;

import static org.braretec.goatanticheat.check.movement.Moves.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Jesus, Satan, SnowWalking and FastClimb: surfaces the player must sink into or climb slowly. */
class LiquidAndClimbTest {

    static PlayerImpl staff, jesus, swimmer, satan, snow, booted, climber, ladder;

    @AfterAll
    static void tearDown() {
        restore();
    }

    @BeforeAll
    static void setUp() {
        staff = TestServer.staff();
        PlayerImpl[] p = ready("Jesus", "Swimmer", "Satan", "Snow", "Booted", "Climber", "Ladder");
        jesus = p[0];
        swimmer = p[1];
        satan = p[2];
        snow = p[3];
        booted = p[4];
        climber = p[5];
        ladder = p[6];
    }

    /** A pool of the liquid (or a floor of powder snow) east of the player, depth blocks deep. */
    private static void poolEastOf(PlayerImpl p, Material m, int depth) {
        int x = at(p).getBlockX();
        // Blocks fill y 64-depth to 63. Depth 5 gives y 59 to 63, and depth 1 lays only the top
        // layer at y 63.
        fill(x + 1, 64 - depth, -2, x + 10, 63, 2, m);
    }

    @Test
    void walkingOnDeepWaterIsJesusAndCancelled() {
        poolEastOf(jesus, Material.WATER, 5);
        for (int i = 0; i < 14; i++) {
            // Each move keeps y 64 and claims ground while passing over the water. The fourteen
            // moves of 0.2 cover 2.8 blocks.
            jesus.client().move(at(jesus).getX() + 0.2, 64, 0.5, null, null, true);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, jesus, "Jesus", null));
        // This passes only when there is more than the one teleport line that ready sends.
        assertTrue(teleported(jesus), "move cancelled, player put back");
    }

    @Test
    void swimmingThroughWaterIsNotFlagged() {
        poolEastOf(swimmer, Material.WATER, 5);
        step(swimmer, 0.2, 0, 0, 4);
        // After entering, the swimmer sinks 0.1 per tick for six ticks, 0.6 in all, then swims
        // level for twenty ticks.
        step(swimmer, 0.1, -0.1, 0, 6);
        step(swimmer, 0.1, 0, 0, 20);
        assertEquals(List.of(), alerts(staff, swimmer));
    }

    @Test
    void walkingOnLavaIsSatan() {
        poolEastOf(satan, Material.LAVA, 5);
        for (int i = 0; i < 14; i++) {
            satan.client().move(at(satan).getX() + 0.2, 64, 0.5, null, null, true);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, satan, "Satan", null));
    }

    @Test
    void walkingOnPowderSnowNeedsLeatherBoots() {
        poolEastOf(snow, Material.POWDER_SNOW, 1);
        // Both players get the same one-deep snow floor. Only booted is given leather boots.
        poolEastOf(booted, Material.POWDER_SNOW, 1);
        booted.getInventory().setBoots(new ItemStack(Material.LEATHER_BOOTS));
        for (int i = 0; i < 24; i++) {
            // Both players make the same ground-claiming move on each tick, so boots are the only
            // difference.
            for (PlayerImpl p : new PlayerImpl[] {snow, booted}) p.client().move(at(p).getX() + 0.2, 64, 0.5, null, null, true);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, snow, "SnowWalking", null));
        assertTrue(teleported(snow), "put back where it was safe");
        assertEquals(List.of(), alerts(staff, booted));
    }

    @Test
    void climbingALadderFastIsFastClimbAtLadderSpeedNot() {
        for (PlayerImpl p : new PlayerImpl[] {climber, ladder}) {
            int x = at(p).getBlockX();
            // Ladders fill z 0 from y 64 to 80 on each player's column, with stone behind them at
            // z 1.
            fill(x, 64, 0, x, 80, 0, Material.LADDER);
            fill(x, 64, 1, x, 80, 1, Material.STONE);
        }
        for (int i = 0; i < 30; i++) {
            // Over 30 ticks, the climber rises 0.4 per tick (twelve blocks) while ladder rises
            // 0.1176 per tick (about 3.5 blocks).
            climber.client().move(at(climber).getX(), at(climber).getY() + 0.4, 0.5, null, null, false);
            ladder.client().move(at(ladder).getX(), at(ladder).getY() + 0.1176, 0.5, null, null, false);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, climber, "FastClimb", null));
        assertEquals(List.of(), alerts(staff, ladder));
    }
}
