/*
 * Checks that AuraCrystal's Cadence check flags crystal place and break locked to one tick each,
 * but not uneven timing. cycle places a crystal on the obsidian at (x, 63, 2) and runs the first
 * wait. It then attacks every ender crystal within half a block of that block's top centre and
 * runs the second wait. The bot runs 16 cycles of 1 and 1 ticks. The human runs 9 cycles, drawing
 * its place waits from the uneven table forwards and its break waits from the same table
 * backwards.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;
import standin.server.WorldImpl;

/** AuraCrystal (class AutoCrystal): crystal place and break locked to the tick. */
class CrystalCadenceTest {

    /** Places a crystal on the obsidian in front, waits, breaks it, waits. */
    private static void cycle(ServerImpl server, PlayerImpl p, int x, int afterPlace, int afterBreak) {
        WorldImpl w = server.world();
        // r lies in [0, 0.4), so the cursor's x runs from 0.2 to 0.6 and its z from 0.7 to 0.3.
        double r = Math.random() * 0.4; // an ordinary cursor, off the exact face centre
        p.client().useOn(x, 63, 2, BlockFace.UP, new Vector(0.2 + r, 1, 0.7 - r));
        server.runTicks(afterPlace);
        // The search box is centred on the top face of the obsidian, where the placed crystal
        // stands.
        for (Entity e : w.getNearbyEntities(new Location(w, x + 0.5, 64, 2.5), 0.5, 0.5, 0.5))
            if (e instanceof EnderCrystal crystal) p.client().attack(crystal);
        server.runTicks(afterBreak);
    }

    @Test
    void tickLockedPlaceAndBreakIsFlaggedButUnevenPvpIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        WorldImpl w = server.world();
        PlayerImpl bot = Alerts.joinNoGrace("Crystal");
        PlayerImpl human = Alerts.joinNoGrace("Cpvp");
        // Each setup sits 100 blocks apart on x.
        int[] xs = {2000, 2100};
        PlayerImpl[] ps = {bot, human};
        for (int i = 0; i < 2; i++) {
            w.setType(xs[i], 63, 2, Material.OBSIDIAN);
            // Yaw 0 and pitch 30 face +z and downward, toward the obsidian at z 2.
            ps[i].teleport(new Location(w, xs[i] + 0.5, 64, 0.5, 0, 30));
            ps[i].getInventory().setItemInMainHand(new ItemStack(Material.END_CRYSTAL, 64));
        }
        for (int i = 0; i < 16; i++) cycle(server, bot, xs[0], 1, 1); // a late tick on a busy machine still leaves 16 gaps in step
        int[] uneven = {2, 4, 3, 6, 2, 5, 3, 4, 1};
        // The first cycle waits 2 ticks then 1, the second 4 then 4, the fourth 6 then 5, and the
        // last 1 then 2.
        for (int i = 0; i < 9; i++) cycle(server, human, xs[1], uneven[i], uneven[8 - i]);
        assertTrue(Alerts.flagged(staff, bot, "AuraCrystal", "Cadence"));
        assertFalse(Alerts.flagged(staff, human, "AuraCrystal", "Cadence"));
    }
}
