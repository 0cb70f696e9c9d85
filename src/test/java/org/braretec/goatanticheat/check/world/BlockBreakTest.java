/*
 * Tests the checks that watch digging, block clicks and inventory use: FastBreak, BlockReach and
 * InvMove. Each case joins a fresh player through WorldAlerts at its own coordinates, shapes the
 * blocks through world(), sends client packets with ticks run in between, and then reads the
 * alerts the staff player received. Honest actions (pickaxe mining, creative reach, clicking while
 * standing) are checked to stay clean next to the flagged ones.
 */
package org.braretec.goatanticheat.check.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.WorldImpl;

/** FastBreak, BlockReach and InvMove on digging, clicking and inventory use. */
class BlockBreakTest {

    private static WorldImpl world() { return TestServer.server().world(); }

    @Test
    void fastBreakFlagsRestartLoopsAndTickStreamsButNotPickaxeMining() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl miner = WorldAlerts.join("Pick");
        WorldAlerts.at(miner, 300, 120, 0f, 60f);
        miner.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        // Three blocks at z 121 to 123, each with five ticks between starting and finishing the
        // dig.
        for (int i = 1; i <= 3; i++) {
            miner.client().dig("start", 300, 63, 120 + i);
            TestServer.server().runTicks(5);
            miner.client().dig("finish", 300, 63, 120 + i);
            TestServer.server().runTicks(1);
        }
        // The last block is gone, so the finished digs were accepted and not just left unflagged.
        assertEquals(Material.AIR, world().type(300, 63, 123));
        assertFalse(WorldAlerts.anyOf(staff, miner, "FastBreak"));

        PlayerImpl p = WorldAlerts.join("Rest");
        WorldAlerts.at(p, 300, 100, 0f, 45f);
        world().setType(300, 64, 101, Material.OBSIDIAN);
        // Six restarts four ticks apart make 24 ticks on obsidian without a break.
        for (int i = 0; i < 6; i++) {    // digging restarted every 4 ticks, never finished
            p.client().dig("start", 300, 64, 101);
            TestServer.server().runTicks(4);
        }
        assertTrue(WorldAlerts.flagged(staff, p, "FastBreak", "Restart"));

        PlayerImpl s = WorldAlerts.join("Strm");
        WorldAlerts.at(s, 320, 100, 0f, 60f);
        int n = 0;
        // The 5×5 grid around 320 100 without its centre, stopped after 14 torches. The first two
        // columns give 10, and the dx 0 column adds dz −2, −1, 1 and 2 to reach 14. The n < 14
        // test in both loops ends the outer loop as well.
        for (int dx = -2; dx <= 2 && n < 14; dx++) {
            for (int dz = -2; dz <= 2 && n < 14; dz++) {
                if (dx == 0 && dz == 0) continue;
                world().setType(320 + dx, 64, 100 + dz, Material.TORCH);
                s.client().dig("start", 320 + dx, 64, 100 + dz);   // instant: one block every tick
                TestServer.server().runTicks(1);
                n++;
            }
        }
        assertTrue(WorldAlerts.flagged(staff, s, "FastBreak", "Stream"));
    }

    @Test
    void blockReachUsesTheSurvivalAndCreativeLimits() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Brch");
        WorldAlerts.at(p, 340, 100, 0f, 0f);
        world().setType(345, 66, 102, Material.STONE);   // 4.76 from the eyes
        p.client().useOn(345, 66, 102, BlockFace.WEST, null);
        assertTrue(WorldAlerts.flagged(staff, p, "BlockReach", null));
        // The dig is at the same block and the same position as p's click.
        PlayerImpl d = WorldAlerts.join("Bdig");   // the flag's prevention refuses p's next interactions
        WorldAlerts.at(d, 340, 100, 0f, 0f);
        d.client().dig("start", 345, 66, 102);
        assertTrue(WorldAlerts.flagged(staff, d, "BlockReach", "Dig"));

        PlayerImpl c = WorldAlerts.join("Bcre");
        WorldAlerts.at(c, 360, 100, 0f, 0f);
        c.setGameMode(GameMode.CREATIVE);
        // The same offset as p's click, but under the creative limit.
        world().setType(365, 66, 102, Material.STONE);
        c.client().useOn(365, 66, 102, BlockFace.WEST, null);
        // One tick lets any alert arrive before the negative assertion.
        TestServer.server().runTicks(1);
        assertFalse(WorldAlerts.anyOf(staff, c, "BlockReach"));
    }

    @Test
    void inventoryClickWhileStillWalkingIsFlagged() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl still = WorldAlerts.join("Stil");
        WorldAlerts.at(still, 380, 100, -90f, 0f);
        // This player never moves, so the click happens with the inventory open and no walking.
        still.client().open("chest");
        still.client().click(0, "left");
        TestServer.server().runTicks(2);
        assertFalse(WorldAlerts.anyOf(staff, still, "InvMove"));

        PlayerImpl p = WorldAlerts.join("Invm");
        WorldAlerts.at(p, 400, 100, -90f, 0f);
        p.client().open("chest");
        // Four moves of 0.2 along x (400.7 to 401.3), one a tick, with the chest open, then a
        // click.
        for (int i = 1; i <= 4; i++) {
            p.client().move(400.5 + 0.2 * i, 64, 100.5, null, null, null);
            TestServer.server().runTicks(1);
        }
        p.client().click(0, "left");
        assertTrue(WorldAlerts.flagged(staff, p, "InvMove", "Walk"));
    }
}
