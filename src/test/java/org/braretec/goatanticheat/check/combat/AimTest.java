/*
 * Scripts one rotation pattern per test around a zombie and expects an alert for AimSnap type B,
 * AimAssistDecaySignature type K or Criticals type Packet. Every test uses a Fight, which skips
 * join grace for the fighter and removes players and entities on close. Ticks are run between
 * steps so the checks see the packets spread over time.
 */
package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Rotation shapes: AimSnap (Type B), AimAssistDecaySignature (Type K), Criticals' packet signature. */
class AimTest {

    @Test
    void snapsOntoTheHitboxCentreRightAfterEachAttackAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Snap");
            Zombie z = f.zombie(0.5, 64, 3.5);
            // Eye (0.5, 65.62, 0.5) to the box centre (0.5, 64.975, 3.5): yaw 0, pitch 12.14.
            float centre = (float) Math.toDegrees(Math.atan2(65.62 - 64.975, 3.0));
            for (int i = 0; i < 20; i++) {
                // Looks 12 degrees above the centre before the attack, so the following look is a
                // sudden 12-degree snap.
                p.client().look(0, centre - 12);
                p.client().attack(z);
                p.client().look(0, centre); // snaps onto the centre inside 120 ms
                // Three ticks between rounds keep each attack-and-snap pair separate.
                f.ticks(3);
            }
            assertTrue(f.alerted(p, "AimSnap", "Type B"), String.join("\n", f.about(p)));
        }
    }

    @Test
    void yawStepsShrinkingByAConstantRatioTowardATargetAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Decay");
            f.zombie(0.5, 64, 4);
            f.ticks(2);
            int step = 0;
            // Gives episodes of 5, 6, 7 and 8 shrinking steps.
            for (int ratios = 5; ratios <= 8; ratios++) { // each episode one step longer than the last
                float yaw = -15;
                double d = 6;
                for (int k = 0; k <= ratios + 1; k++) {
                    // Each step is 0.82 times the last, starting at 6: 6, 4.92, about 4.03, and so
                    // on.
                    if (k > 0) { yaw += (float) d; d *= 0.82; }
                    // x alternates between 0.5 and 0.57, so each packet is a real move carrying
                    // the new yaw.
                    p.client().move(0.5 + 0.07 * (step++ % 2), 64, 0.5, yaw, 0f, null);
                    f.ticks(1);
                }
            }
            assertTrue(f.alerted(p, "AimAssistDecaySignature", "Type K"), String.join("\n", f.about(p)));
        }
    }

    @Test
    void miniHopPositionPacketsBeforeEachAttackAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Crits");
            Zombie z = f.zombie(0.5, 64, 3.5);
            for (int i = 0; i < 4; i++) {
                // flush sends the two hops and the hit together, with no tick in between.
                p.client().flush(() -> { // 0.0625 up and back, claimed airborne, then the attack
                    p.client().move(0.5, 64.0625, 0.5, null, null, false);
                    p.client().move(0.5, 64, 0.5, null, null, false);
                    p.client().hit(z);
                });
                p.client().swing();
                // An on-ground move ends each round before the next hop.
                p.client().move(0.5, 64, 0.5, null, null, true);
                f.ticks(2);
            }
            assertTrue(f.alerted(p, "Criticals", "Type Packet"), String.join("\n", f.about(p)));
        }
    }
}
