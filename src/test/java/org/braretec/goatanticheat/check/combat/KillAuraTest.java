/*
 * Each test scripts one packet pattern against a zombie and expects the matching KillAura check to
 * alert staff. The patterns are a separate look before each attack, attacks locked to the
 * cooldown, separate move and look packets, aim at the nearest box corner, and rotation steps that
 * leave the sensitivity grid in combat. The dual-rotation test also runs an honest player beside
 * the flagged one, and that player must stay silent. Fight supplies fighters without join grace,
 * spawns the zombies, and removes everything on close.
 */
package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** The KillAura sub-checks that read the client's packet rhythm and aim: Types U, V, W, X, Y. */
class KillAuraTest {

    @Test
    void aSeparateLookRightBeforeEachAttackIsFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Silent");
            Zombie z = f.zombie(0.5, 64, 3.5);
            for (int i = 0; i < 14; i++) {
                // Yaw alternates 0.5 and 0, so every look packet really changes the rotation
                // before the attack that follows.
                p.client().look(i % 2 == 0 ? 0.5f : 0f, 0); // the aura's rotation, sent alone
                p.client().attack(z);
                f.ticks(1);
            }
            assertTrue(f.alerted(p, "KillAuraSilentRotation", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void attacksLockedOnTheFullCooldownAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Cadence");
            p.getAttribute(Attribute.ATTACK_SPEED).setBaseValue(10); // a 2-tick cooldown keeps the test short
            Zombie z = f.zombie(0.5, 64, 3.5);
            // Twenty-four attacks, each exactly 2 ticks apart, the length of the lowered cooldown.
            for (int i = 0; i < 24; i++) {
                p.client().attack(z);
                f.ticks(2);
            }
            assertTrue(f.alerted(p, "KillAuraCadence", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void aLookPacketBesideEveryMovePacketInCombatIsFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl honest = f.fighter("OneRot");
            PlayerImpl p = f.fighter("Dual");
            Zombie z = f.zombie(0.5, 64, 3.5);
            for (int i = 0; i < 40; i++) {
                // An attack every 10 steps keeps both players in combat.
                if (i % 10 == 0) {
                    honest.client().attack(z);
                    p.client().attack(z);
                }
                // x walks from 0.5 up to 1.4 over ten steps, then from 1.5 back down to 0.6.
                double x = 0.5 + (i % 20 < 10 ? 0.1 * (i % 10) : 1 - 0.1 * (i % 10));
                // The honest player puts each rotation inside its move packet; p sends a move
                // without rotation followed by a separate look.
                honest.client().move(x, 64, 0.5, (float) i, 0f, null);
                final float yaw = i;
                p.client().flush(() -> { // move and look leave the client back to back
                    p.client().move(x, 64, 0.5, null, null, null);
                    p.client().look(yaw, 0);
                });
                f.ticks(1);
            }
            assertFalse(f.alerted(honest, "KillAuraDualRotation", null));
            assertTrue(f.alerted(p, "KillAuraDualRotation", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void hitsAimedExactlyAtTheNearestHitboxPointWhileMovingAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("AimLock");
            Zombie z = f.zombie(1.5, 64, 2.5); // box x 1.2..1.8, z 2.2..2.8
            for (int i = 0; i < 20; i++) {
                // Aims at the box corner (1.2, 2.2) while x moves 0.05 further away each step. At
                // step 0, dx = 0.7 and dz = 1.7, which gives a yaw of about -22.4.
                double x = 0.5 - 0.05 * i, dx = 1.2 - x, dz = 2.2 - 0.5;
                float yaw = (float) -Math.toDegrees(Math.atan2(dx, dz));
                p.client().move(x, 64, 0.5, yaw, 0f, null);
                p.client().attack(z);
                f.ticks(1);
            }
            assertTrue(f.alerted(p, "KillAuraAimLock", null), String.join("\n", f.about(p)));
        }
    }

    @Test
    void gridRotationsOutOfCombatThenOffGridRotationsInCombatAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Grid");
            Zombie z = f.zombie(0.5, 64, 3.5);
            float[] yaw = {0};
            int n = 0;
            for (int t = 0; t < 80; t++) {
                boolean combat = t >= 26; // the baseline is taken after a second out of combat
                // From tick 26 on, an attack every 20 ticks keeps the player in combat.
                if (combat && (t - 26) % 20 == 0) p.client().attack(z);
                for (int k = 0; k < 3; k++, n++) {
                    // Out of combat: steps on a 0.15 degree sensitivity grid; in combat: steps off any grid.
                    double step = combat ? 0.5 + (n * 0.618034 % 1) * 1.3 : 0.15 * (3 + n % 7);
                    // Alternating the sign keeps yaw close to its start.
                    yaw[0] += (float) (n % 2 == 0 ? step : -step);
                    // The first of the three rotations each tick goes with a small move; the other
                    // two are sent as look-only packets.
                    if (k == 0) p.client().move(0.5 + 0.07 * (t % 2), 64, 0.5, yaw[0], 0f, null);
                    else p.client().look(yaw[0], 0);
                }
                f.ticks(1);
            }
            assertTrue(f.alerted(p, "KillAuraSensitivityGrid", null), String.join("\n", f.about(p)));
        }
    }
}
