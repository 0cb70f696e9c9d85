/*
 * Tests the fight rules for item use. Each player is built by holding, which puts sixteen of one
 * material in the main hand. Eating or drawing starts with client().use(). The tests then attack,
 * send bursts of look packets within a single tick, or move at set speeds, and read alerts through
 * the Fight harness. Each test sets players who must pass beside one who must be flagged, on the
 * same zombie or the same tick loop.
 */
package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Item use in a fight: AttackWhileUsing, FastBow, FastUse, NoSlowCombat. */
class UseTest {

    /**
     * Every player made here gets a fresh fighter name from base and a stack of 16 of the material
     * m.
     */
    private static PlayerImpl holding(Fight f, String base, Material m) {
        PlayerImpl p = f.fighter(base);
        p.getInventory().setItemInMainHand(new ItemStack(m, 16));
        return p;
    }

    @Test
    void anAttackWhileEatingIsFlaggedButNotWhileBlockingOrIdle() {
        try (Fight f = new Fight()) {
            Zombie z = f.zombie(0.5, 64, 3.5);
            // Idle holds food but never calls use(), so holding an item alone must not count as
            // using it.
            PlayerImpl idle = holding(f, "Idle", Material.COOKED_BEEF);
            f.ticks(3);
            idle.client().attack(z);
            PlayerImpl shield = holding(f, "Shield", Material.SHIELD); // shields only count with include_shield
            shield.client().use();
            f.ticks(3);
            shield.client().attack(z);
            assertFalse(f.alerted(idle, "AttackWhileUsing", null));
            assertFalse(f.alerted(shield, "AttackWhileUsing", null));

            PlayerImpl p = holding(f, "Eater", Material.COOKED_BEEF);
            p.client().use();
            f.ticks(3);
            p.client().attack(z);
            assertTrue(f.alerted(p, "AttackWhileUsing", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void aPacketBurstWhileDrawingABowIsFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = holding(f, "FastBow", Material.BOW);
            p.client().use();
            // All twelve looks arrive before any tick runs. The two ticks after them let the
            // server process the burst before the alerts are read.
            for (int i = 0; i < 12; i++) p.client().look(i, 0); // twelve move packets inside one tick
            f.ticks(2);
            assertTrue(f.alerted(p, "FastBow", "Burst"), String.join("\n", f.about(p)));
        }
    }

    @Test
    void packetBurstsWhileEatingAreFlaggedButOnePacketATickIsNot() {
        try (Fight f = new Fight()) {
            PlayerImpl honest = holding(f, "Eat", Material.COOKED_BEEF);
            PlayerImpl p = holding(f, "FastUse", Material.COOKED_BEEF);
            honest.client().use();
            p.client().use();
            // Over seven ticks the honest eater sends one look per tick and the other sends four,
            // which totals 7 against 28 packets. One extra tick runs before the alerts are read.
            for (int t = 0; t < 7; t++) {
                honest.client().look(t, 0);
                for (int i = 0; i < 4; i++) p.client().look(t + i, 0);
                f.ticks(1);
            }
            f.ticks(1);
            assertFalse(f.alerted(honest, "FastUse", "Burst"));
            assertTrue(f.alerted(p, "FastUse", "Burst"), String.join("\n", f.about(p)));
        }
    }

    @Test
    void sprintingWhileEatingIsFlaggedButSlowWalkingIsNot() {
        try (Fight f = new Fight()) {
            PlayerImpl honest = holding(f, "Slow", Material.COOKED_BEEF);
            PlayerImpl p = holding(f, "NoSlow", Material.COOKED_BEEF);
            // Only p sprints. Both players start eating on the same tick.
            p.client().sprint(true);
            honest.client().use();
            p.client().use();
            for (int i = 1; i <= 16; i++) {
                // The honest player drifts 0.07 per tick west. The sprinting eater moves 0.25 per
                // tick east, which covers four blocks over the sixteen ticks.
                honest.client().move(0.5 - 0.07 * i, 64, 0.5, null, null, null);
                p.client().move(0.5 + 0.25 * i, 64, 0.5, null, null, null);
                f.ticks(1);
            }
            assertFalse(f.alerted(honest, "NoSlowCombat", "Sprint"));
            assertTrue(f.alerted(p, "NoSlowCombat", "Sprint"), String.join("\n", f.about(p)));
        }
    }
}
