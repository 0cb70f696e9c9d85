/*
 * Drives attack packets at zombies through Fight and checks which click-level checks alert staff.
 * Each test builds a flagged pattern, and several also run an honest pattern on the same target
 * that must stay silent. Fight skips join grace for its fighters and removes players, entities and
 * staff on close. Alert lookup goes through Fight.alerted, where a null type matches the check
 * name alone.
 */
package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** The click-level combat checks: NoSwing, MultiAura, Hitbox, DoubleClick, FastAttack. */
class ClickTest {

    @Test
    void attacksWithoutSwingAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("NoSwing");
            Zombie z = f.zombie(0.5, 64, 3.5);
            for (int i = 0; i < 10; i++) {
                // hit sends only the attack, without a swing, ten times one tick apart.
                p.client().hit(z);
                f.ticks(1);
            }
            for (int i = 0; i < 10; i++) { // packets after the 350 ms settle time
                // Yaw alternates 0 and 20, so each look is a new packet the check can read after
                // the attacks.
                p.client().look(i % 2 * 20, 0);
                f.ticks(1);
            }
            assertTrue(f.alerted(p, "NoSwing", "Type Packet"), String.join("\n", f.about(p)));
        }
    }

    @Test
    void twoTargetsInOneTickAreFlaggedButASweepIsNot() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Multi");
            Zombie a = f.zombie(0.5, 64, 2.5), b = f.zombie(1.5, 64, 2.5);
            p.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
            p.client().attack(a); // charged, on the ground: the sword sweep also hurts b
            f.ticks(1);
            // The sweep took b from 20 to 19 health, which proves both zombies were hurt in that
            // one tick.
            assertEquals(19, b.getHealth(), 1e-9);
            // Damage from a sweep must not be taken as hitting two targets.
            assertFalse(f.alerted(p, "MultiAura", null));

            // Two attack packets on different targets with no tick between them.
            p.client().attack(a);
            p.client().attack(b);
            assertTrue(f.alerted(p, "MultiAura", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void hitsOffTheLookRayAndSwingFirstClicksAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Hitbox");
            Zombie z = f.zombie(0.5, 64, 3.5);
            // The default look faces +z, straight at the zombie 3 blocks ahead.
            p.client().attack(z); // looking straight at it
            assertFalse(f.alerted(p, "Hitbox", "Type A"));
            // Yaw 90 turns the look sideways, so the next attack is off the look ray.
            p.client().look(90, 0);
            p.client().attack(z);
            assertTrue(f.alerted(p, "Hitbox", "Type A"), String.join("\n", f.about(p)));

            PlayerImpl q = f.fighter("SwingFirst");
            for (int i = 0; i < 5; i++) { // a swing that belongs to no attack, then the attack
                q.client().swing();
                q.client().hit(z);
                // Six ticks between rounds keep each swing-then-hit pair apart.
                f.ticks(6);
            }
            assertTrue(f.alerted(q, "Hitbox", "Type B"), String.join("\n", f.about(q)));
        }
    }

    @Test
    void doubleClicksAreFlaggedButTickPacedClicksAreNot() {
        try (Fight f = new Fight()) {
            PlayerImpl honest = f.fighter("Clicks");
            Zombie z = f.zombie(0.5, 64, 3.5);
            for (int i = 0; i < 25; i++) {
                // One attack per tick keeps each click about 50 ms after the last.
                honest.client().attack(z);
                f.ticks(1);
            }
            assertFalse(f.alerted(honest, "DoubleClick", null));

            PlayerImpl p = f.fighter("Double");
            // Sixty attacks with no tick between them arrive almost at once.
            for (int i = 0; i < 60; i++) p.client().attack(z); // a stream far under 15 ms a click
            assertTrue(f.alerted(p, "DoubleClick", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void aSteadyRhythmFasterThanTheCooldownIsFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("FastAtk");
            Zombie z = f.zombie(0.5, 64, 3.5);
            for (int i = 0; i < 36; i++) { // every 100 ms against a 250 ms cooldown
                p.client().attack(z);
                f.ticks(2);
            }
            assertTrue(f.alerted(p, "FastAttack", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void aVanillaFightIsNotFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Vanilla");
            Zombie z = f.zombie(0.5, 64, 3.5);
            int[] gaps = {6, 8, 5, 7, 9, 6, 7, 5, 8, 6}; // a human's uneven pace, each past the 5-tick cooldown
            for (int gap : gaps) {
                p.client().attack(z);
                for (int t = 0; t < gap; t++) {
                    // Small back-and-forth steps with slight yaw changes make each tick a real
                    // move.
                    p.client().move(0.5, 64, 0.5 - 0.02 * (t % 2), (t % 3) * 0.4f, 12f, null);
                    f.ticks(1);
                }
            }
            // Passes only if no staff line about this player reports any failed check.
            assertTrue(f.about(p).stream().noneMatch(l -> l.contains("ꜰᴀɪʟᴇᴅ")), String.join("\n", f.about(p)));
        }
    }
}
