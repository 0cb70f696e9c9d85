/*
 * Checks three checks that catch acting where the open screen or the look rules it out.
 * InventoryAttack fires on attacks made with a chest open and, as Type B, on attacks right after
 * clicks in the player's own inventory. AutoAnchor's Swap fires when the slot is switched to an
 * anchor, the anchor used and the switch undone three times. FreecamAim's Type D fires on two digs
 * on a block far off the look, but not on digging what one looks at.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** InventoryAttack, AutoAnchor's silent swap and FreecamAim: acting where the screen or the look says one cannot. */
class ScreenAndSwapTest {

    @Test
    void attacksWithAChestOpenOrRightAfterOwnInventoryClicksAreFlagged() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        Zombie target = server.world().spawn(new Location(server.world(), 0.5, 64, 2.5), Zombie.class);
        PlayerImpl chest = Alerts.joinNoGrace("InvAtk");
        PlayerImpl own = Alerts.joinNoGrace("OwnInv");
        PlayerImpl honest = Alerts.joinNoGrace("Fighter");
        chest.client().open("chest");
        // The chest is open for 4 ticks before the first attack.
        server.runTicks(4);
        for (int i = 0; i < 3; i++) {
            chest.client().attack(target);
            // The click on slot 20 and the attack come in the same tick, with no screen open.
            own.client().click(20, "left");
            own.client().attack(target);
            honest.client().attack(target);
            // Three rounds, 12 ticks apart, give each player three attacks.
            server.runTicks(12);
        }
        assertTrue(Alerts.flagged(staff, chest, "InventoryAttack", null));
        assertTrue(Alerts.flagged(staff, own, "InventoryAttack", "Type B"));
        assertFalse(Alerts.said(staff, honest, "InventoryAttack"));
    }

    @Test
    void anchorUsedInASwapThatIsUndoneWithin150msThreeTimesIsFlagged() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = Alerts.joinNoGrace("Anchor");
        p.getInventory().setItem(1, new ItemStack(Material.RESPAWN_ANCHOR, 64));
        p.client().look(0, 65);
        for (int i = 0; i < 3; i++) {
            // The switch to the anchor, its use on the block's top face and the switch back all
            // come within one tick. The 4 ticks (200 ms) between rounds set the three swaps apart.
            p.client().slot(1);
            p.client().useOn(0, 63, 1, BlockFace.UP, null);
            p.client().slot(0);
            server.runTicks(4);
        }
        assertTrue(Alerts.flagged(staff, p, "AutoAnchor", "Swap"));
    }

    @Test
    void diggingFarOffTheLookIsFlaggedButDiggingWhatOneLooksAtIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl cam = Alerts.joinNoGrace("Cam");
        PlayerImpl honest = Alerts.joinNoGrace("Digger");
        // Yaw 90 with pitch 0 faces -x and level, away from the block at (0, 63, 1) that cam digs.
        // The honest player looks down at it with pitch 65.
        cam.client().look(90, 0);
        honest.client().look(0, 65);
        cam.client().dig("start", 0, 63, 1);
        honest.client().dig("start", 0, 63, 1);
        // One dig is one miss; FreecamAim asks for two.
        assertFalse(Alerts.said(staff, cam, "FreecamAim"));
        // Aborting then restarting makes the second dig start, the one that completes the two
        // misses.
        cam.client().dig("abort", 0, 63, 1);
        cam.client().dig("start", 0, 63, 1);
        assertTrue(Alerts.flagged(staff, cam, "FreecamAim", "Type D"));
        assertFalse(Alerts.said(staff, honest, "FreecamAim"));
    }
}
