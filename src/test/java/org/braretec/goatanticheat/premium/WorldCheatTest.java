/*
 * Checks three checks on how blocks and items are handled. BedAura's Swap fires on a bed used
 * through a slot switch undone at once, in the nether only. XrayESP fires on diamond ores dug with
 * no tunnel leading to them. DupeGuard's Type Spike fires on diamonds that appear while an ender
 * chest is open, but not on ones taken out of it. mine sets the block first, turns the player's
 * look to the block's centre and starts digging.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** BedAura, XrayESP and DupeGuard's spike: blocks and items handled as no hand handles them. */
class WorldCheatTest {

    @Test
    void bedUsedInASwapUndoneWithin150msIsFlaggedInTheNetherOnly() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = TestServer.join("BedAura");
        PlayerImpl human = TestServer.join("Sleeper");
        PlayerImpl overworld = TestServer.join("BedHome");
        // The bot and the human go to the nether. The third player stays in the overworld and
        // makes the same swaps as the bot.
        bot.teleport(new Location(server.nether(), 0.5, 64, 0.5));
        human.teleport(new Location(server.nether(), 20.5, 64, 0.5));
        for (PlayerImpl p : new PlayerImpl[]{bot, human, overworld}) {
            p.getInventory().setItem(1, new ItemStack(Material.RED_BED));
            p.client().look(0, 65);
        }
        for (int i = 0; i < 3; i++) {
            // Switch, use and switch back come in one tick for the bot and the overworld player.
            for (PlayerImpl p : new PlayerImpl[]{bot, overworld}) {
                p.client().slot(1);
                p.client().useOn(p.getLocation().getBlockX(), 63, 1, BlockFace.UP, null);
                p.client().slot(0);
            }
            // The human holds the bed 3 ticks before using it and 4 after, 350 ms in all, well
            // past 150 ms.
            human.client().slot(1);
            server.runTicks(3);
            human.client().useOn(20, 63, 1, BlockFace.UP, null);
            server.runTicks(4);
            human.client().slot(0);
        }
        assertTrue(Alerts.flagged(staff, bot, "BedAura", "Swap"));
        assertFalse(Alerts.said(staff, overworld, "BedAura"), "beds do not explode in the overworld");
        assertFalse(Alerts.said(staff, human, "BedAura"));
    }

    /** Looks at the block (set to the material first) and digs it. */
    private static void mine(PlayerImpl p, int x, int y, int z, Material as) {
        TestServer.server().world().setType(x, y, z, as);
        Location eye = p.getEyeLocation();
        // The direction runs from the eye to the block's centre, and setDirection turns it into
        // the yaw and pitch sent.
        eye.setDirection(new Vector(x + 0.5, y + 0.5, z + 0.5).subtract(eye.toVector()));
        p.client().look(eye.getYaw(), eye.getPitch());
        p.client().dig("start", x, y, z);
    }

    @Test
    void diamondsDugStraightThroughStoneAreFlaggedButDiamondsMetWhileTunnellingAreNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = TestServer.join("Xray");
        PlayerImpl miner = TestServer.join("Tunneler");
        for (PlayerImpl p : new PlayerImpl[]{bot, miner}) p.setGameMode(GameMode.CREATIVE);
        miner.client().move(0.6, 64, 0.5, null, null, null); // walked into this chunk before digging
        bot.teleport(new Location(server.world(), 500.5, 64, 0.5));
        // A step of 2 from -4 to 4 gives 5 by 5, that is 25 ores, two blocks apart, so none sits
        // next to another dug block.
        for (int x = -4; x <= 4; x += 2)
            for (int z = -4; z <= 4; z += 2) mine(bot, 500 + x, 63, z, Material.DIAMOND_ORE);
        assertTrue(Alerts.flagged(staff, bot, "XrayESP", null), "25 ores, none next to a dug block, nothing else dug");
        server.runTicks(62);
        int n = 0;
        // Two layers of 7 by 7 less the centre are 96 blocks. Every 9th count is diamond (n 9, 18
        // up to 90), which makes 10 ores among 86 stone.
        for (int y = 63; y >= 62; y--)
            for (int z = -3; z <= 3; z++)
                for (int x = -3; x <= 3; x++)
                    if (x != 0 || z != 0) mine(miner, x, y, z, ++n % 9 == 0 ? Material.DIAMOND_ORE : Material.STONE);
        assertFalse(Alerts.said(staff, miner, "XrayESP"));
    }

    @Test
    void diamondsAppearingWhileAnEnderChestIsOpenAreFlaggedButOnesTakenOutOfItAreNot() {
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl duper = TestServer.join("Duper");
        PlayerImpl honest = TestServer.join("Banker");
        for (PlayerImpl p : new PlayerImpl[]{duper, honest}) {
            p.getEnderChest().setItem(0, new ItemStack(Material.DIAMOND, 16));
            p.openInventory(p.getEnderChest());
        }
        // Sixteen diamonds are added to the duper's inventory while the chest still holds its own
        // 16.
        duper.getInventory().addItem(new ItemStack(Material.DIAMOND, 16)); // what a dupe glitch leaves behind
        // A shift-click on slot 0 moves the honest player's stack out of the open ender chest into
        // the inventory.
        honest.client().click(0, "shift");
        for (PlayerImpl p : new PlayerImpl[]{duper, honest}) p.client().close();
        assertNull(honest.getEnderChest().getItem(0), "the stack left the chest");
        assertTrue(Alerts.flagged(staff, duper, "DupeGuard", "Type Spike"));
        assertFalse(Alerts.said(staff, honest, "DupeGuard"));
    }
}
