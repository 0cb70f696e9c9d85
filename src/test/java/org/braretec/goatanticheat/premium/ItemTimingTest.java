/*
 * Covers four item checks, each pairing a timing or aim no hand produces with a human one.
 * AutoFish reacts to a bite in 100 ms against 400 ms. AutoTotem refills the off hand 30 ms after a
 * pop against 12 ticks. AutoTool switches slot and digs in one burst against a 3-tick pause.
 * EnderPearlClip throws a pearl into cleared blocks under the floor against one that lands on it.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** AutoFish, AutoTotem, AutoTool and EnderPearlClip: item use timed or aimed as no hand does it. */
class ItemTimingTest {

    /**
     * The wait is wall-clock sleep, not ticks, so the bite-to-reel gap is measured in real
     * milliseconds.
     */
    private static void fishCycle(PlayerImpl p, long reactionMs) throws InterruptedException {
        p.client().fish("cast");
        p.client().fish("bite");
        Thread.sleep(reactionMs);
        p.client().fish("reel");
    }

    @Test
    void biteToReelIn100msIsFlaggedButAHumanReactionIsNot() throws Exception {
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = Alerts.joinNoGrace("Fish");
        PlayerImpl human = Alerts.joinNoGrace("Angler");
        for (PlayerImpl p : new PlayerImpl[]{bot, human}) p.getInventory().setItemInMainHand(new ItemStack(Material.FISHING_ROD));
        // The bot and the human alternate for three cycles each, the bot reeling after 100 ms and
        // the human after 400 ms.
        for (int i = 0; i < 3; i++) { fishCycle(bot, 100); fishCycle(human, 400); }
        assertTrue(Alerts.flagged(staff, bot, "AutoFish", "Type Reaction"));
        assertFalse(Alerts.flagged(staff, human, "AutoFish", "Type Reaction"));
    }

    /** A lethal hit with a totem in the off hand, then the next totem moved there (raw slot) after the wait. */
    private static void popAndRefill(ServerImpl server, PlayerImpl p, int raw, int waitTicks) throws InterruptedException {
        // Damage of 40 is beyond a full 20 health, so it is lethal unless the off-hand totem pops.
        p.damage(40);
        // A wait of 0 means 30 ms of real time with no tick run; any other value runs that many
        // ticks, so 12 is 600 ms at 20 ticks a second.
        if (waitTicks == 0) Thread.sleep(30); else server.runTicks(waitTicks);
        p.client().click(raw, "swap");
    }

    @Test
    void totemRefilled30msAfterAPopIsFlaggedButASlowRefillIsNot() throws Exception {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = TestServer.join("Totem");
        PlayerImpl human = TestServer.join("Hand");
        for (PlayerImpl p : new PlayerImpl[]{bot, human})
            for (int slot : new int[]{9, 10, 40}) p.getInventory().setItem(slot, new ItemStack(Material.TOTEM_OF_UNDYING));
        popAndRefill(server, human, 9, 12);
        popAndRefill(server, human, 10, 12);
        // A popped totem leaves the player at 1 health rather than dead.
        assertEquals(1.0, human.getHealth(), "the totem saved the player");
        assertFalse(Alerts.flagged(staff, human, "AutoTotem", null));
        popAndRefill(server, bot, 9, 0);
        popAndRefill(server, bot, 10, 0);
        assertTrue(Alerts.flagged(staff, bot, "AutoTotem", null));
    }

    @Test
    void toolSwitchInTheSamePacketBurstAsTheDigIsFlaggedButAPausedSwitchIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = Alerts.joinNoGrace("Tool");
        PlayerImpl human = Alerts.joinNoGrace("Miner");
        for (PlayerImpl p : new PlayerImpl[]{bot, human}) p.getInventory().setItem(1, new ItemStack(Material.DIAMOND_PICKAXE));
        for (PlayerImpl p : new PlayerImpl[]{bot, human}) p.client().look(0, 65); // at the block dug below
        for (int i = 0; i < 6; i++) {
            // The bot switches to the pickaxe and starts digging with no tick between. The human
            // below lets 3 ticks pass first.
            bot.client().slot(1);
            bot.client().dig("start", 0, 63, 1);
            human.client().slot(1);
            server.runTicks(3);
            human.client().dig("start", 0, 63, 1);
            // Aborting the dig and going back to slot 0 makes the next round's switch a real
            // change again.
            for (PlayerImpl p : new PlayerImpl[]{bot, human}) { p.client().dig("abort", 0, 63, 1); p.client().slot(0); }
            server.runTicks(2);
        }
        assertTrue(Alerts.flagged(staff, bot, "AutoTool", "Type Burst"));
        assertFalse(Alerts.flagged(staff, human, "AutoTool", "Type Burst"));
    }

    @Test
    void pearlThrownDownThatLandsBelowTheFloorIsFlaggedButOneOnTheFloorIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl honest = TestServer.join("Pearl");
        // Yaw -90 faces +x and pitch 80 looks nearly straight down, from x 300.9 near the block's
        // east edge.
        honest.teleport(new Location(server.world(), 300.9, 64, 0.5, -90, 80));
        honest.client().pearl();
        server.runTicks(4);
        assertEquals(64.0, honest.getLocation().getY(), 1e-6, "landed on the floor");
        assertFalse(Alerts.flagged(staff, honest, "EnderPearlClip", null));

        PlayerImpl clip = TestServer.join("Clip");
        // Clearing y 61 to 63 at x 321 opens a shaft below the floor where the clip player's pearl
        // comes down.
        for (int y = 61; y <= 63; y++) server.world().setType(321, y, 0, Material.AIR);
        clip.teleport(new Location(server.world(), 320.9, 64, 0.5, -90, 80));
        clip.client().pearl();
        server.runTicks(8);
        assertTrue(Alerts.flagged(staff, clip, "EnderPearlClip", null));
        assertEquals(64.0, clip.getLocation().getY(), 1e-6, "prevention cancels the clipping pearl teleport");
    }
}
