/*
 * Tests four movement checks, NoFall, Step, Spider and Phase, which judge moves against the
 * surrounding blocks. Players come from Moves.ready, and alerts are read from the staff player's
 * received lines. Each test reshapes the terrain on its player's plot with fill or setType. It
 * then drives the player with step, to or arc and checks alerts, health or the rolled-back
 * position. Two tests share the pit helper: one fall is spoofed and one is honest.
 */
package org.braretec.goatanticheat.check.movement;

import static org.braretec.goatanticheat.check.movement.Moves.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** NoFall, Step, Spider and Phase: moves against the blocks around the player. */
class BlockMovesTest {

    static PlayerImpl staff, spoofer, faller, stepper, spider, phaser;

    @AfterAll
    static void tearDown() {
        restore();
    }

    @BeforeAll
    static void setUp() {
        staff = TestServer.staff();
        PlayerImpl[] p = ready("Spoofer", "Faller", "Stepper", "Spider", "Phaser");
        spoofer = p[0];
        faller = p[1];
        stepper = p[2];
        spider = p[3];
        phaser = p[4];
    }

    /** A pit six blocks deep east of the player. */
    private static void pitEastOf(PlayerImpl p) {
        int x = at(p).getBlockX();
        // Air fills x+1 to x+4 and y 58 to 63. With the six blocks gone, the new floor is stood on
        // at y 58.
        fill(x + 1, 58, -2, x + 4, 63, 2, Material.AIR);
    }

    @Test
    void claimingGroundWhileFallingIsNoFall() {
        pitEastOf(spoofer);
        // Four 0.25 steps take the player from x+0.5 to x+1.5, over the pit.
        step(spoofer, 0.25, 0, 0, 4);
        // The arc starts at vy 0 and claims ground on every move above y 58. The landing move
        // itself reports honestly.
        arc(spoofer, 0, 0, 58, true);
        assertTrue(flagged(staff, spoofer, "NoFall", null));
        assertEquals(20.0, spoofer.getHealth(), "the spoofed ground took the fall damage away");
    }

    @Test
    void anHonestSixBlockFallTakesDamageAndIsNotFlagged() {
        pitEastOf(faller);
        step(faller, 0.25, 0, 0, 4);
        arc(faller, 0, 0, 58, null);
        // The player walks twelve more ticks after landing before health and alerts are read.
        step(faller, 0.2, 0, 0, 12);
        assertTrue(faller.getHealth() < 20.0);
        assertEquals(List.of(), alerts(staff, faller));
    }

    @Test
    void steppingAFullBlockInOneTickIsStepAndCancelled() {
        int x = at(stepper).getBlockX();
        // The slab at x+1 is a half-block step. The stone at x+2 with a slab on top puts the next
        // surface at 65.5, a full block above the first.
        server().world().setType(x + 1, 64, 0, Material.STONE_SLAB);
        server().world().setType(x + 2, 64, 0, Material.STONE);
        server().world().setType(x + 2, 65, 0, Material.STONE_SLAB);
        step(stepper, 0.19, 0, 0, 1);
        to(stepper, x + 0.95, 64.5, 0.5);          // half a block: a vanilla step
        step(stepper, 0.22, 0, 0, 3);
        assertEquals(List.of(), alerts(staff, stepper));
        to(stepper, x + 1.95, 65.5, 0.5);          // a full block in one tick
        assertTrue(flagged(staff, stepper, "Step", null));
        assertTrue(at(stepper).getY() < 65, "the step is rolled back");
    }

    @Test
    void climbingABareWallIsSpider() {
        int x = at(spider).getBlockX();
        // A stone column at x+1 on z 0 rises from y 64 to 75.
        fill(x + 1, 64, 0, x + 1, 75, 0, Material.STONE);
        step(spider, 0.2, 0, 0, 1);
        // After one step toward the column, the player rises 0.2 per tick with no horizontal
        // motion for 40 ticks, which is eight blocks.
        step(spider, 0, 0.2, 0, 40);
        assertTrue(flagged(staff, spider, "Spider", null));
    }

    @Test
    void walkingThroughAWallIsPhase() {
        int x = at(phaser).getBlockX();
        // The wall is two blocks thick (x+2 to x+3), two high, and three wide.
        fill(x + 2, 64, -1, x + 3, 65, 1, Material.STONE);
        step(phaser, 0.2, 0, 0, 3);                 // up to the face: touching is not inside
        assertEquals(List.of(), alerts(staff, phaser));
        // Eight more steps carry the player 1.6 further east, into the stone.
        step(phaser, 0.2, 0, 0, 8);
        assertTrue(flagged(staff, phaser, "Phase", null));
    }
}
