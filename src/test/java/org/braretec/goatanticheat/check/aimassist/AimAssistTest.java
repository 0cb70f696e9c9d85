/*
 * Drives AimFight scripts that each produce one rotation pattern, and waits until the matching
 * AimAssist check and letter show up in a staff alert. Each test gets its own arena and players
 * from AimFight, and closing the fight removes them. Two tests change config values: one writes a
 * sensitivity directly and restores it in finally, and AimFight itself lowers the teleport grace
 * while it sets up. A noisy human-like script confirms that no AimAssist alert appears.
 */
package org.braretec.goatanticheat.check.aimassist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;
import org.junit.jupiter.api.Test;

/**
 * The AimAssist checks on the running plug-in: each scripted fight carries one evidence rule of
 * AimAssistPipeline and the check reading it flags "AimAssist<Name> | <L>" to staff.
 */
class AimAssistTest {

    /**
     * Keeps yaw on the target and alternates pitch between +35 and -35 from the exact pitch, so
     * consecutive looks differ by about 70 degrees.
     */
    private static final AimFight.Aim PITCH_FLIPS = (i, yaw, pitch) -> new float[] {(float) yaw, (float) pitch + (i % 2 == 0 ? 35 : -35)};

    /**
     * Writes into the live config object, so the caller has to put the old value back.
     */
    private static void set(String path, Object value) { ConfigManager.getInstance().getConfig().set(path, value); }

    @Test
    void pitchStepsOfSeventyFlagInvalidPitchAtTheSoloCapScaledBySensitivity() {
        try (AimFight f = new AimFight().engage()) {
            // Up to 20 strafe steps, stopping as soon as InvalidPitch type H appears.
            assertTrue(f.until(20, PITCH_FLIPS, "AimAssistInvalidPitch|H"));
            // raw confidence 0.95 is capped at 0.34 before the sensitivity (80 = unchanged)
            assertTrue(f.lines(SmallCaps.of("AimAssistInvalidPitch") + " | ").allMatch(l -> l.contains("ᴄ 0.34")));
            // The old value is restored in finally so later tests see the original sensitivity.
            Object old = ConfigManager.getInstance().getConfig().get("checks.AimAssistInvalidPitch.type_sensitivity.H");
            set("checks.AimAssistInvalidPitch.type_sensitivity.H", 40);
            try {
                assertTrue(f.until(25, PITCH_FLIPS, () -> f.lines(SmallCaps.of("AimAssistInvalidPitch") + " | ")
                        .anyMatch(l -> l.contains("ᴄ 0.17"))));
            } finally {
                set("checks.AimAssistInvalidPitch.type_sensitivity.H", old);
            }
        }
    }

    @Test
    void noCombatContextOrNoTargetInViewGivesNoEvidence() {
        try (AimFight f = new AimFight()) { // no hit or swing: outside combat context
            assertFalse(f.until(20, PITCH_FLIPS, "AimAssistInvalidPitch|H"));
        }
        try (AimFight f = new AimFight().engage()) { // in combat, but the target is 90° off the view cone
            // Pitch flips between the fixed values +35 and -35 while yaw points 90 degrees away,
            // so the target is outside the view.
            assertFalse(f.until(20, (i, yaw, pitch) -> new float[] {(float) yaw + 90, (i % 2 == 0 ? 35 : -35)},
                    "AimAssistInvalidPitch|H"));
        }
    }

    @Test
    void wideYawSwingsFlagInvalidYawAndYawAccelThenLargeYawPastNinetyFive() {
        try (AimFight f = new AimFight().engage()) {
            // Yaw swings ±25 around the target yaw, so consecutive looks are about 50 degrees
            // apart.
            assertTrue(f.until(40, (i, yaw, pitch) -> new float[] {(float) yaw + (i % 2 == 0 ? 25 : -25), (float) pitch},
                    "AimAssistInvalidYaw|I", "AimAssistYawAccel|P"));
            assertFalse(f.flagged("AimAssistLargeYaw|L"), "steps of about 50° are under the large-yaw bound");
            // Swings of ±49.5 make steps of about 99 degrees, above the 95-degree bound.
            assertTrue(f.until(30, (i, yaw, pitch) -> new float[] {(float) yaw + (i % 2 == 0 ? 49.5f : -49.5f), (float) pitch},
                    "AimAssistLargeYaw|L"));
        }
    }

    @Test
    void identicalYawStepsFlagRepeatedYaw() {
        try (AimFight f = new AimFight().engage()) {
            // Ignores the target and raises yaw by exactly 0.5 each step, so every yaw delta is
            // the same.
            assertTrue(f.until(35, (i, yaw, pitch) -> new float[] {-6f + 0.5f * i, (float) pitch}, "AimAssistRepeatedYaw|J"));
        }
    }

    @Test
    void tinyYawAndPitchStepsFlagSmallYawAndSmallPitch() {
        try (AimFight f = new AimFight().engage()) {
            // Yaw deltas alternate +0.11 and -0.07 (0.02 ± 0.09), and pitch deltas alternate +0.08
            // and -0.06 (0.01 ± 0.07), all far below a degree.
            assertTrue(f.until(35, (i, yaw, pitch) -> new float[] {0.02f * i + (i % 2 == 0 ? 0 : 0.09f), 13f + 0.01f * i + (i % 2 == 0 ? 0 : 0.07f)},
                    "AimAssistSmallYaw|M", "AimAssistSmallPitch|N"));
        }
    }

    @Test
    void yawStepsOnACoarseGridFlagGcd() {
        try (AimFight f = new AimFight().engage()) {
            // Yaw jumps between 0 and 3.5, so every step is a whole multiple of 3.5.
            assertTrue(f.until(35, (i, yaw, pitch) -> new float[] {i % 2 == 0 ? 0f : 3.5f, (float) pitch}, "AimAssistGcd|D"));
        }
    }

    @Test
    void smoothLargeYawSwingsFlagJerk() {
        try (AimFight f = new AimFight().engage()) {
            // Amplitude 28 at 0.3 rad per step gives a peak step of about 8.4 degrees, which rises
            // and falls smoothly.
            assertTrue(f.until(40, (i, yaw, pitch) -> new float[] {(float) (28 * Math.sin(0.3 * i)), (float) pitch}, "AimAssistJerk|C"));
        }
    }

    @Test
    void turningOneMoveAfterEachTargetReversalFlagsTemporalReaction() {
        try (AimFight f = new AimFight().engage()) {
            // A leg of 2 steps reverses the strafe every other move, so the yaw that faces the
            // target keeps changing direction.
            f.legLength = 2;
            // Seeded with the current exact yaw, so the first step faces where the target was
            // before that move.
            double[] last = {f.required()[0]};
            assertTrue(f.until(80, (i, yaw, pitch) -> {
                // Returns the previous step's exact yaw and stores the new one, so the aim always
                // follows one move late.
                float lagging = (float) last[0];
                last[0] = yaw;
                return new float[] {lagging, (float) pitch};
            }, "AimAssistTemporalReaction|E"));
        }
    }

    @Test
    void yawStepsOnAFineGridWithNoiseFlagGcdBypass() {
        // Fixed seeds make the noise, and so the result, the same on every run.
        Random r = new Random(3);
        double[] yaw = {Double.NaN};
        try (AimFight f = new AimFight().engage()) {
            assertTrue(f.until(45, (i, want, pitch) -> {
                if (Double.isNaN(yaw[0])) yaw[0] = want;
                // Rounds the gap to whole 0.9-degree steps with at least one. For example, a gap
                // of 2.0 becomes 2 steps, or 1.8 degrees.
                double steps = Math.max(1, Math.round(Math.abs(want - yaw[0]) / 0.9));
                // Adds noise of ±0.2, so steps sit close to the 0.9 grid but not exactly on it.
                yaw[0] += Math.signum(want - yaw[0]) * steps * 0.9 + (r.nextDouble() - 0.5) * 0.4;
                return new float[] {(float) yaw[0], (float) pitch};
            }, "AimAssistGcdBypass|F"));
        }
    }

    @Test
    void exactTrackingAfterLooseAimFlagsCorrelationSmoothnessAndSustainedLock() {
        try (AimFight f = new AimFight().engage()) {
            // For the first 14 steps the look jitters ±1.8 around the target; after that it tracks
            // the target exactly.
            assertTrue(f.until(130, (i, yaw, pitch) -> new float[] {(float) yaw + (i < 14 ? (i % 2 == 0 ? 1.8f : -1.8f) : 0), (float) pitch},
                    "AimAssistCorrelation|A", "AimAssistSmoothness|B", "AimAssistSustainedLock|G"));
        }
    }

    @Test
    void humanAimWithNoiseIsNotFlagged() {
        Random r = new Random(7);
        double[] n = {0, 0};
        try (AimFight f = new AimFight().engage()) {
            f.until(45, (i, yaw, pitch) -> {
                // Each axis keeps 0.6 of its last offset and adds new Gaussian noise, sd 2.5 for
                // yaw and 0.8 for pitch, so the errors wander instead of repeating.
                n[0] = n[0] * 0.6 + r.nextGaussian() * 2.5;
                n[1] = n[1] * 0.6 + r.nextGaussian() * 0.8;
                return new float[] {(float) (yaw + n[0]), (float) (pitch + n[1])};
            }, () -> false);
            // Fails on any staff line about the attacker that names an AimAssist check, and prints
            // every such line.
            assertFalse(f.lines(SmallCaps.of("AimAssist")).findAny().isPresent(),
                    () -> String.join("\n", f.lines("").toList()));
        }
    }
}
