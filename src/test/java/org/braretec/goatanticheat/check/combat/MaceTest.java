package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Zombie;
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
            p.client().flush(() -> { // up ten blocks and straight back down, claimed airborne
                p.client().move(0.5, 74, 0.5, null, null, false);
                p.client().move(0.5, 64.1, 0.5, null, null, false);
            });
            p.client().attack(z);
            assertTrue(f.alerted(p, "MaceKill", null), String.join("\n", f.about(p)));
            assertEquals(Material.AIR, p.getInventory().getItemInMainHand().getType());
        }
    }
}
