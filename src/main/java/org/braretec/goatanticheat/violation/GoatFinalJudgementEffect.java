/*
 * Plays a four-phase particle sequence (charge, power-up, beam, aftermath) in front of an entity,
 * then runs a completion callback. play reads the phase lengths and sizes from config and fixes a
 * view basis (forward, right, up) from the eye direction once, at the start. It then schedules a
 * 1-tick repeating entity task whose counter picks the phase by comparing against cumulative end
 * ticks. Each phase method gets its own 0..1 progress and spawns particles around an anchor two
 * blocks along that fixed forward from the current eye position. The power-up phase keeps ring
 * angles in an array that lives across ticks, and the mask pixels come from GoatHeadEffect's point
 * tables.
 */
package org.braretec.goatanticheat.violation;

import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/**
 * Final Judgement animation. This is <strong>pure particle display only</strong> - no damage, no
 * knockback, no block/item/player changes.
 *
 * <p>Reuses the goat mask from {@link GoatHeadEffect}, played as a multi-phase animation anchored in
 * front of the player's eyes. Everything is drawn directly as spawned particles each tick.
 */
public final class GoatFinalJudgementEffect {

    private GoatFinalJudgementEffect() {}

    /**
     * Shared generator for the random flame and mote positions in the power-up and aftermath
     * phases, so these differ on every run.
     */
    private static final Random RANDOM = new Random();

    private static final Color BRAND_GREEN = Color.fromRGB(80, 220, 90);
    private static final Color CORE_WHITE = Color.fromRGB(255, 250, 210);

    /**
     * Plays the Final Judgement animation, calling {@code onComplete} when done. Falls back to
     * {@code onComplete.run()} immediately if the feature is disabled in config so callers never
     * need to branch on enabled state themselves.
     */
    public static void play(LivingEntity player, Runnable onComplete) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        if (!cfg.getBoolean("punishment.effects.goat-judgement.enabled", true)) {
            onComplete.run();
            return;
        }

        // Each phase length has a floor, so every phase lasts at least a few ticks and the
        // progress divisions below never divide by zero; e.g. a configured charge-ticks of 0
        // becomes 4.
        long chargeTicks = Math.max(4L, cfg.getLong("punishment.effects.goat-judgement.charge-ticks", 16L));
        long powerUpTicks = Math.max(2L, cfg.getLong("punishment.effects.goat-judgement.power-up-ticks", 8L));
        long beamTicks = Math.max(2L, cfg.getLong("punishment.effects.goat-judgement.beam-ticks", 6L));
        long aftermathTicks = Math.max(2L, cfg.getLong("punishment.effects.goat-judgement.aftermath-ticks", 14L));
        // The beam length is clamped into [50, 150]; e.g. 200 becomes 150 and 20 becomes 50.
        double beamLength = Math.max(50.0, Math.min(150.0, cfg.getDouble("punishment.effects.goat-judgement.beam-length", 75.0)));
        // Unclamped world-space height of the mask, divided by the mask's unit height to get the
        // pixel size.
        double scale = cfg.getDouble("punishment.effects.goat-judgement.head-scale", 2.0);

        // Cumulative phase boundaries; with the defaults they are 16, 24, 30 and 44.
        long chargeEnd = chargeTicks;
        long powerUpEnd = chargeEnd + powerUpTicks;
        long beamEnd = powerUpEnd + beamTicks;
        long totalTicks = beamEnd + aftermathTicks;

        // The basis is captured once, so if the player turns during the animation the effect keeps
        // its original orientation.
        Vector forward = player.getEyeLocation().getDirection().normalize();
        Vector worldUp = new Vector(0, 1, 0);
        Vector rawRight = forward.getCrossProduct(worldUp);
        // Looking straight up or down makes forward parallel to world up, so the cross product is
        // near zero; world x is used instead so right stays a unit vector.
        Vector right = (rawRight.lengthSquared() < 0.0001 ? new Vector(1, 0, 0) : rawRight).normalize();
        // Perpendicular to both right and forward, so right and up span the plane facing the
        // player in which the mask and rings are drawn.
        Vector up = right.getCrossProduct(forward).normalize();

        // Mask's natural pixel grid is 19 units tall; scale is the desired world-space height.
        double pixelSize = scale / GoatHeadEffect.MASK_HEIGHT_UNITS;

        // One-element arrays let the lambda change state between ticks while the variables stay
        // effectively final; rotation holds one angle per power-up ring.
        double[] rotation = new double[] {0.0, 0.0, 0.0};
        long[] tickCounter = new long[] {0L};

        // The holder lets the lambda cancel its own task; it is filled only after scheduling
        // returns, hence the null check inside.
        GoatScheduledTask[] taskHolder = new GoatScheduledTask[1];
        taskHolder[0] = GoatSchedulerProvider.get().runEntityTaskRepeating(GoatAntiCheat.getInstance(), player, () -> {
            // Post-increment, so the first run sees t = 0.
            long t = tickCounter[0]++;
            // Drawing happens for t = 0 through totalTicks (45 ticks with the defaults), and the
            // task stops at totalTicks + 1. If the entity becomes invalid first, the task is
            // cancelled without running onComplete.
            if (!player.isValid() || t > totalTicks) {
                if (taskHolder[0] != null) {
                    taskHolder[0].cancel();
                }
                if (t > totalTicks) {
                    onComplete.run();
                }
                return;
            }

            // Recomputed each tick, so the anchor follows the eye position but always lies along
            // the starting forward direction.
            Location anchor = player.getEyeLocation().add(forward.clone().multiply(2.0));

            if (t < chargeEnd) {
                phaseCharge(player, anchor, forward, right, up, pixelSize, (double) t / chargeEnd, t);
            } else if (t < powerUpEnd) {
                // The flag is true on the last power-up tick, which triggers the flash.
                phasePowerUp(player, anchor, forward, right, up, pixelSize, (double) (t - chargeEnd) / powerUpTicks, rotation,
                        t == powerUpEnd - 1);
            } else if (t < beamEnd) {
                // The flag is true on the first beam tick, which draws the one-time ignition.
                phaseBeam(player, anchor, forward, right, up, (double) (t - powerUpEnd) / beamTicks, beamLength, t == powerUpEnd);
            } else {
                // Progress reaches exactly 1.0 on the final drawn tick; with the defaults, t = 44
                // gives (44 - 30) / 14.
                phaseAftermath(player, anchor, (double) (t - beamEnd) / aftermathTicks);
            }
        }, null, 0L, 1L);
    }

    /** Phase 1: a green energy ring widens around the player while the mask resolves. */
    private static void phaseCharge(LivingEntity player, Location anchor, Vector forward, Vector right, Vector up, double pixelSize,
                                    double progress, long tick) {
        // Ring grows from a small radius and gains points as progress increases.
        double ringRadius = 0.3 + progress * 1.3;
        // Progress stays below 1 in this phase, so density grows from 3 to at most 12; e.g. with
        // 16 charge ticks the last tick gives 3 + (int) 9.375 = 12.
        int ringDensity = 3 + (int) (progress * 10);
        // The ring turns 25 degrees per tick.
        double ringAngle = tick * Math.toRadians(25.0);

        Particle.DustOptions ringDust = new Particle.DustOptions(BRAND_GREEN, 0.7f);
        Location playerCenter = player.getLocation().add(0, 1.0, 0);
        for (int i = 0; i < ringDensity; i++) {
            double a = ringAngle + (2.0 * Math.PI * i / ringDensity);
            Location p = playerCenter.clone()
                    .add(right.clone().multiply(Math.cos(a) * ringRadius))
                    .add(up.clone().multiply(Math.sin(a) * ringRadius * 0.6));
            player.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, ringDust);
        }

        // Mask resolves in layers as progress increases (whole face drawn once progress reaches 1).
        double[][] all = combinedMaskPoints();
        // Points appear in array order, outline first and then detail. With 45 outline and 14
        // detail points (59 in all), tick 15 of 16 shows 55 of them, and power-up then draws the
        // full set.
        int visibleCount = (int) (progress * all.length);
        Particle.DustOptions headDust = new Particle.DustOptions(BRAND_GREEN, 0.9f);
        for (int i = 0; i < visibleCount; i++) {
            double[] pt = all[i];
            Location p = anchor.clone()
                    .add(right.clone().multiply(pt[0] * pixelSize))
                    .add(up.clone().multiply(pt[1] * pixelSize));
            player.getWorld().spawnParticle(Particle.DUST, p, 1, 0.02, 0.02, 0.02, 0, headDust);
        }
    }

    /** Phase 2: full mask with counter-rotating energy rings, edge flames and a flash at the end. */
    private static void phasePowerUp(LivingEntity player, Location anchor, Vector forward, Vector right, Vector up, double pixelSize,
                                     double progress, double[] rotation, boolean isLastFrame) {
        // Three energy rings at different radii, each counter-rotating.
        double[] radii = {0.5, 0.8, 1.1};
        double[] speeds = {18.0, -25.0, 12.0}; // degrees/tick
        // Angles accumulate in the caller's array, so the rings keep spinning smoothly across
        // ticks; the middle ring turns the opposite way.
        rotation[0] += Math.toRadians(speeds[0]);
        rotation[1] += Math.toRadians(speeds[1]);
        rotation[2] += Math.toRadians(speeds[2]);

        for (int ring = 0; ring < radii.length; ring++) {
            // The middle ring is white and the inner and outer rings are green.
            Particle.DustOptions dust = new Particle.DustOptions(ring == 1 ? CORE_WHITE : BRAND_GREEN, 0.8f);
            int density = 14;
            for (int i = 0; i < density; i++) {
                double a = rotation[ring] + (2.0 * Math.PI * i / density);
                Location p = anchor.clone()
                        .add(right.clone().multiply(Math.cos(a) * radii[ring]))
                        .add(up.clone().multiply(Math.sin(a) * radii[ring]));
                player.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, dust);
            }
        }

        double[][] all = combinedMaskPoints();
        Particle.DustOptions headDust = new Particle.DustOptions(CORE_WHITE, 1.0f);
        for (double[] pt : all) {
            Location p = anchor.clone()
                    .add(right.clone().multiply(pt[0] * pixelSize))
                    .add(up.clone().multiply(pt[1] * pixelSize));
            player.getWorld().spawnParticle(Particle.DUST, p, 1, 0.02, 0.02, 0.02, 0, headDust);
        }

        // A few random edge flames around the mask each tick.
        for (int i = 0; i < 4; i++) {
            // Each flame sits at a random angle and a radius between 0.8 and 1.6.
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            double dist = 0.8 + RANDOM.nextDouble() * 0.8;
            Location p = anchor.clone()
                    .add(right.clone().multiply(Math.cos(a) * dist))
                    .add(up.clone().multiply(Math.sin(a) * dist));
            player.getWorld().spawnParticle(Particle.FLAME, p, 1, 0.05, 0.05, 0.05, 0);
        }

        if (isLastFrame) {
            player.getWorld().spawnParticle(Particle.FLASH, anchor, 1, 0, 0, 0, 0, CORE_WHITE);
            player.getWorld().spawnParticle(Particle.DUST, anchor, 30, 0.3, 0.3, 0.3, 0,
                    new Particle.DustOptions(CORE_WHITE, 1.5f));
        }
    }

    /** Phase 3: a wide beam fires forward from the mask, with impact burst and shockwave. */
    private static void phaseBeam(LivingEntity player, Location anchor, Vector forward, Vector right, Vector up,
                                  double progress, double beamLength, boolean isFirstFrame) {
        Particle.DustOptions coreDust = new Particle.DustOptions(CORE_WHITE, 1.4f);
        Particle.DustOptions innerDust = new Particle.DustOptions(BRAND_GREEN, 1.0f);

        // The dense core line, inner rings, explosion and shockwave are drawn only on the first
        // beam tick; later ticks add only the outer swirl and the flame trail.
        if (isFirstFrame) {
            // Near-instant beam ignition: dense line along the whole length, plus impact + shockwave.
            double coreStep = 2.5;
            // With the default length of 75, d runs over 0, 2.5, ..., 75, which is 31 positions
            // with 6 particles each.
            for (double d = 0; d <= beamLength; d += coreStep) {
                Location p = anchor.clone().add(forward.clone().multiply(d));
                player.getWorld().spawnParticle(Particle.DUST, p, 6, 0.2, 0.2, 0.2, 0, coreDust);
            }
            for (double d = 0; d <= beamLength; d += 4.0) {
                // The inner ring radius widens from 0.4 at the anchor to 0.55 at the end of the
                // beam.
                double radius = 0.4 + (0.15 * (d / beamLength));
                Location center = anchor.clone().add(forward.clone().multiply(d));
                for (int r = 0; r < 6; r++) {
                    double a = (2.0 * Math.PI * r / 6.0);
                    Location p = center.clone()
                            .add(right.clone().multiply(Math.cos(a) * radius))
                            .add(up.clone().multiply(Math.sin(a) * radius));
                    player.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, innerDust);
                }
            }

            player.getWorld().spawnParticle(Particle.EXPLOSION, anchor, 1);
            Particle.DustOptions shockDust = new Particle.DustOptions(CORE_WHITE, 1.0f);
            for (int i = 0; i < 20; i++) {
                double a = (2.0 * Math.PI * i / 20.0);
                Location p = anchor.clone()
                        .add(right.clone().multiply(Math.cos(a) * 1.5))
                        .add(up.clone().multiply(Math.sin(a) * 1.5));
                player.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, shockDust);
            }

            // Impact burst at the beam's terminus.
            Location impactPoint = anchor.clone().add(forward.clone().multiply(beamLength));
            player.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, impactPoint, 1);
            for (int ring = 0; ring < 3; ring++) {
                // The three latitudes are -60, 0 and 60 degrees, giving ring radii 1, 2 and 1 at
                // vertical offsets of about -1.73, 0 and 1.73.
                double lat = Math.toRadians(-60 + 120.0 * ring / 2);
                double ringRadius = 2.0 * Math.cos(lat);
                double y = 2.0 * Math.sin(lat);
                for (int p = 0; p < 10; p++) {
                    double a = (2.0 * Math.PI * p / 10.0);
                    Location pt = impactPoint.clone()
                            .add(right.clone().multiply(Math.cos(a) * ringRadius))
                            .add(up.clone().multiply(y + Math.sin(a) * ringRadius * 0.3));
                    player.getWorld().spawnParticle(Particle.DUST, pt, 1, 0, 0, 0, 0, coreDust);
                }
            }
        }

        // Outer beam (wider, dimmer, glowing) sweeps along as a swirling wave front.
        double outerStep = 8.0;
        // The outer rings turn through two full revolutions over the phase.
        double outerAngle = progress * Math.PI * 4.0;
        Particle.DustOptions outerDust = new Particle.DustOptions(BRAND_GREEN, 0.7f);
        for (double d = 0; d <= beamLength; d += outerStep) {
            Location center = anchor.clone().add(forward.clone().multiply(d));
            for (int r = 0; r < 6; r++) {
                double a = outerAngle + (2.0 * Math.PI * r / 6.0);
                double radius = 1.1;
                Location p = center.clone()
                        .add(right.clone().multiply(Math.cos(a) * radius))
                        .add(up.clone().multiply(Math.sin(a) * radius));
                player.getWorld().spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, outerDust);
            }
        }

        // Residual flame trail following the wave front.
        double waveWindow = 15.0;
        // The flame window is 15 blocks long and slides from behind the anchor toward the end of
        // the beam. With length 75 and progress 0.5, wavePos is 30, so flames are drawn from 30 to
        // 44 in steps of 2. At progress 0 only d = 0 is drawn.
        double wavePos = progress * (beamLength + waveWindow) - waveWindow;
        for (double d = Math.max(0, wavePos); d <= Math.min(beamLength, wavePos + waveWindow); d += 2.0) {
            Location p = anchor.clone().add(forward.clone().multiply(d));
            player.getWorld().spawnParticle(Particle.FLAME, p, 2, 0.15, 0.15, 0.15, 0.02);
        }
    }

    /** Phase 4: particles expand into a sphere around the player and fade out. */
    private static void phaseAftermath(LivingEntity player, Location anchor, double progress) {
        // The sphere is centred one block above the entity's feet and uses world x/z axes rather
        // than the view basis.
        Location center = player.getLocation().add(0, 1.0, 0);
        // The radius is 0 on the first aftermath tick, so all ring points start at the centre.
        double radius = progress * 3.0;
        int rings = 3;
        int pointsPerRing = 12;

        // Dust size shrinks from 1.0 and stops at the 0.2 floor from progress 0.8 on.
        float fadeSize = Math.max(0.2f, 1.0f * (float) (1.0 - progress));
        Particle.DustOptions dust = new Particle.DustOptions(BRAND_GREEN, fadeSize);
        for (int ring = 0; ring < rings; ring++) {
            // The max(1, ...) guard avoids dividing by zero when only one ring is set; with 3
            // rings the latitudes are -60, 0 and 60 degrees.
            double lat = Math.toRadians(-60 + 120.0 * ring / Math.max(1, rings - 1));
            double ringRadius = radius * Math.cos(lat);
            double y = radius * Math.sin(lat);
            for (int p = 0; p < pointsPerRing; p++) {
                double angle = (2.0 * Math.PI * p / pointsPerRing);
                double x = Math.cos(angle) * ringRadius;
                double z = Math.sin(angle) * ringRadius;
                player.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, y, z), 1, 0, 0, 0, 0, dust);
            }
        }

        // A few leftover dust motes drifting away, fewer as the phase progresses.
        int leftoverCount = Math.max(0, (int) (6 * (1.0 - progress)));
        for (int i = 0; i < leftoverCount; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            double dist = 0.5 + progress * 2.0 + RANDOM.nextDouble();
            // The motes scatter around the anchor on world axes, farther out as the phase goes on.
            Location p = anchor.clone().add(Math.cos(a) * dist, (RANDOM.nextDouble() - 0.5) * dist, Math.sin(a) * dist);
            player.getWorld().spawnParticle(Particle.DUST, p, 1, 0.05, 0.05, 0.05, 0, dust);
        }
    }

    /** Combined outline + detail pixel list for reuse across phases that draw the full mask. */
    private static double[][] combinedMaskPoints() {
        double[][] outline = GoatHeadEffect.OUTLINE_POINTS;
        double[][] detail = GoatHeadEffect.DETAIL_POINTS;
        // A new outer array is built on every call (every tick of charge and power-up), but
        // arraycopy copies row references, so the rows are the same arrays as GoatHeadEffect's
        // tables; outline points come first so charge reveals them before detail.
        double[][] combined = new double[outline.length + detail.length][];
        System.arraycopy(outline, 0, combined, 0, outline.length);
        System.arraycopy(detail, 0, combined, outline.length, detail.length);
        return combined;
    }
}
