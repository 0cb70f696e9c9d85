/*
 * Tests that AutoClick flags click rates above its limit on both buttons and leaves mining and
 * creative players alone. The clicks helper sends swings or uses 15 ms apart, and each test judges
 * the players it joined by the alerts the staff player received. A burst of 12 clicks must stay
 * clean and 55 must flag; a player who has started digging, and one in creative, must not flag.
 */
package org.braretec.goatanticheat.check.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** AutoClick: 50 clicks a second on either button; mining and creative excluded. */
class AutoClickTest {

    /**
     * Left sends swings and right sends uses, n times in all.
     */
    private static void clicks(PlayerImpl p, boolean left, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (left) p.client().swing(); else p.client().use();
            // A 15 ms gap is about 66 clicks a second, above the 50 limit. Sleep can only run
            // longer, which lowers the real rate.
            Thread.sleep(15);
        }
    }

    @Test
    void fiftyClicksASecondAreFlaggedOnEachButton() throws InterruptedException {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Clk");
        clicks(p, true, 12);   // an ordinary burst stays under the limit
        assertFalse(WorldAlerts.anyOf(staff, p, "AutoClick"));
        // On the same player as the clean burst, so the earlier 12 clicks may add to this window.
        clicks(p, true, 55);
        assertTrue(WorldAlerts.flagged(staff, p, "AutoClick", "Left"));
        p.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        // Right clicks are sent with a stick in the main hand.
        clicks(p, false, 55);
        assertTrue(WorldAlerts.flagged(staff, p, "AutoClick", "Right"));
    }

    @Test
    void miningAndCreativeExcludeTheClicks() throws InterruptedException {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl miner = WorldAlerts.join("Mine");
        WorldAlerts.at(miner, 40, 0, 0f, 60f);
        miner.client().dig("start", 40, 63, 1);  // stone by hand: not instant, digging goes on
        // The dig was started and never finished, so the swings arrive while digging is in
        // progress.
        clicks(miner, true, 55);
        assertFalse(WorldAlerts.anyOf(staff, miner, "AutoClick"));

        PlayerImpl builder = WorldAlerts.join("Crea");
        builder.setGameMode(GameMode.CREATIVE);
        clicks(builder, true, 55);
        assertFalse(WorldAlerts.anyOf(staff, builder, "AutoClick"));
    }
}
