/*
 * Checks the MaceKill rule with a Fight harness, in which a player holds a mace and hits a zombie.
 * The test then checks whether an alert was raised and whether the mace is still in the main hand.
 * In the first case the client reports a ten-block rise and drop with no ticks in between, and the
 * test expects an alert and an empty hand. In the second case the player walks off a stone pillar
 * and falls with vanilla gravity. A 14-damage hit is then raised directly, and the test expects no
 * alert and the mace kept.
 */
package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

class MaceTest {

    @Test
    void aSmashWithoutARealFallIsFlaggedAndTheMaceTakenAway() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Mace");
            p.getInventory().setItemInMainHand(new ItemStack(Material.MACE));
            Zombie z = f.zombie(0.5, 64, 2.5);
            f.ticks(2);
            // The rise and the drop come with no server tick between them, so no real fall time
            // passes before the attack.
            p.client().flush(() -> { // up ten blocks and straight back down, claimed airborne
                p.client().move(0.5, 74, 0.5, null, null, false);
                p.client().move(0.5, 64.1, 0.5, null, null, false);
            });
            p.client().attack(z);
            assertTrue(f.alerted(p, "MaceKill", null), String.join("\n", f.about(p)));
            // An AIR hand shows that the check removed the mace as well as raising the alert.
            assertEquals(Material.AIR, p.getInventory().getItemInMainHand().getType());
        }
    }

    @Test
    void aSmashOnTheTouchdownTickAfterARealFallIsNotFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Landed");
            p.getInventory().setItemInMainHand(new ItemStack(Material.MACE));
            // Stone at x 3 for y 64, 65 and 66 makes a pillar whose top is at y 67, where the
            // player is teleported.
            for (int y = 64; y < 67; y++) f.block(3, y, 0, Material.STONE);
            Zombie z = f.zombie(5.5, 64, 0.5);
            p.teleport(new Location(f.server.world(), 3.5, 67, 0.5));
            f.ticks(40);
            double y = 67, vy = 0;
            p.client().move(4.0, y, 0.5, -90f, 0f, null); // facing the zombie
            f.ticks(1);
            while (y > 64) { // walks off the pillar and falls three blocks, then lands
                // Gravity comes first and drag second, as in vanilla. Tick one gives vy = (0 -
                // 0.08) * 0.98 = -0.0784 and y ≈ 66.92. Math.max clamps the last step to exactly
                // 64, which ends the loop on the landing move.
                vy = (vy - 0.08) * 0.98;
                y = Math.max(64, y + vy);
                p.client().move(4.5, y, 0.5, -90f, 0f, null);
                f.ticks(1);
            }
            // the smash-level hit the server deals on the touchdown tick
            Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(p, z, DamageCause.ENTITY_ATTACK, 14.0));
            assertFalse(f.alerted(p, "MaceKill", null), String.join("\n", f.about(p)));
            assertEquals(Material.MACE, p.getInventory().getItemInMainHand().getType());
        }
    }
}
