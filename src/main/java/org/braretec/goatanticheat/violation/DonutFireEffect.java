package org.braretec.goatanticheat.violation;

import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/**
 * A compact fire-themed particle effect: two small rings (red/orange)
 * orbiting a small dark core sphere with a yellow star, positioned the
 * configured number of blocks above the player's head. Settings are read
 * from {@code punishment.effects.fire-donut}.
 *
 * <p>The animation rises, holds, widens, then disperses; it stops early if
 * the entity is no longer valid.
 */
public final class DonutFireEffect {

    private DonutFireEffect() {}

    /**
     * Shared by all running effects. Only spawnShards draws from it.
     */
    private static final Random RANDOM = new Random();

    // Ember palette: deep red/orange shell with brighter yellow accents.
    private static final Color CORE_WHITE = Color.fromRGB(255, 245, 200);
    private static final Color STAR_YELLOW = Color.fromRGB(255, 220, 80);  // core star
    private static final Color MID_ORANGE = Color.fromRGB(255, 140, 20);
    private static final Color OUTER_RED = Color.fromRGB(220, 40, 10);
    private static final Color SPHERE_DARK = Color.fromRGB(25, 10, 20);

    /** A single orbiting ring around the core sphere. */
    private record Ring(double majorRadius, double minorRadius, double rotSpeedDeg, Color color, float dustSize) {}

    private static final Ring[] RINGS = {
            // outer ring: red
            new Ring(1.00, 0.22, 14.0, OUTER_RED, 0.90f),
            // inner ring: a touch smaller, counter-rotating, orange
            new Ring(0.70, 0.18, -20.0, MID_ORANGE, 0.85f),
    };

    /** Radius of the small core sphere the rings orbit around. */
    private static final double SPHERE_RADIUS = 0.42;
    /** Degrees per tick the core sphere turns, scaled by the configured rotation-speed. */
    private static final double SPHERE_ROT_SPEED_DEG = 18.0;

    /**
     * Start the fire effect above {@code player}: rise, hold at full height
     * with a flashing core, widen while shards drift off, then disperse.
     * Driven by one repeating task with a 1-tick period.
     *
     * @param overrideDurationTicks base animation length; values {@code <= 0}
     *                              fall back to {@code punishment.effects.fire-donut.duration}.
     * @return handle of the repeating animation task
     */
    public static GoatScheduledTask play(LivingEntity player, long overrideDurationTicks) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        double heightAboveHead = cfg.getDouble("punishment.effects.fire-donut.height", 5.0);
        double rotationSpeed = cfg.getDouble("punishment.effects.fire-donut.rotation-speed", 1.0);
        int particleDensity = Math.max(1, cfg.getInt("punishment.effects.fire-donut.particle-density", 1));
        int fireDensity = Math.max(1, cfg.getInt("punishment.effects.fire-donut.fire-density", 1));
        // The 8-tick minimum applies only to the configured duration. An override is used as
        // given.
        long durationTicks = overrideDurationTicks > 0
                ? overrideDurationTicks
                : Math.max(8L, cfg.getLong("punishment.effects.fire-donut.duration", 24L));

        // Each later phase lasts at least 2 ticks, and riseTicks is at least 1 for any positive
        // duration, so no divisor below is zero. With the default of 24 ticks: rise is ticks 0-12,
        // hold 13-16, widen 17-21 and disperse 22-24, and the task cancels on tick 25.
        long riseTicks = Math.round(durationTicks * 0.55);   // rise up to full height
        long fireTicks = riseTicks + Math.max(2L, Math.round(durationTicks * 0.15)); // hold, core flashes
        long detachTicks = fireTicks + Math.max(2L, Math.round(durationTicks * 0.20)); // rings widen, shards drift off
        long totalTicks = detachTicks + Math.max(2L, Math.round(durationTicks * 0.10)); // disperse

        // The height is measured from the feet, so the center sits height blocks above the top of
        // the head. A 1.8-tall player with the default of 5 gives 6.8.
        double maxHeightAbovePlayer = player.getHeight() + heightAboveHead;

        // Holds one angle per ring, so its length must match RINGS.
        double[] ringAngles = {0.0, 0.0};
        double[] sphereAngle = {0.0};
        long[] tick = {0L};
        // The task cancels itself through this holder. The holder is filled only after scheduling
        // returns, hence the null check.
        GoatScheduledTask[] taskHolder = new GoatScheduledTask[1];

        // There is no retired callback. An invalid player is handled by the isValid check inside.
        taskHolder[0] = GoatSchedulerProvider.get().runEntityTaskRepeating(GoatAntiCheat.getInstance(), player, () -> {
            // t is 0 on the first run.
            long t = tick[0]++;
            if (!player.isValid() || t > totalTicks) {
                if (taskHolder[0] != null) {
                    taskHolder[0].cancel();
                }
                return;
            }

            for (int i = 0; i < RINGS.length; i++) {
                // Per tick, scaled by rotation-speed, the outer ring turns 14 degrees and the
                // inner ring turns 20 degrees the other way.
                ringAngles[i] += Math.toRadians(RINGS[i].rotSpeedDeg() * rotationSpeed);
            }
            sphereAngle[0] += Math.toRadians(SPHERE_ROT_SPEED_DEG * rotationSpeed);

            if (t < riseTicks) {
                double progress = (double) t / (double) riseTicks;
                // For example, halfway through the rise eased is 0.875, so the center is already
                // seven-eighths of the way up.
                double eased = 1.0 - Math.pow(1.0 - progress, 3.0); // ease-out cubic: rises fast, settles
                double y = maxHeightAbovePlayer * eased;
                Location center = player.getLocation().add(0, y, 0);
                // Goes from 0.3 at the start of the rise to 1.0 at full height.
                double formationScale = Math.min(1.0, 0.3 + eased * 0.7); // grows from a tight compact spot to full size
                drawRings(player, center, ringAngles, formationScale, particleDensity);
                drawCoreSphere(player, center, sphereAngle[0], formationScale, particleDensity, false);
            } else if (t < fireTicks) {
                Location center = player.getLocation().add(0, maxHeightAbovePlayer, 0);
                drawRings(player, center, ringAngles, 1.0, particleDensity);
                drawCoreSphere(player, center, sphereAngle[0], 1.0, particleDensity, true);
                spawnShards(player, center, fireDensity, false);
            } else if (t < detachTicks) {
                double progress = (double) (t - fireTicks) / (double) (detachTicks - fireTicks);
                // Stays below 1.15, since progress is below 1 in this phase.
                double expandScale = 1.0 + progress * 0.15;
                Location center = player.getLocation().add(0, maxHeightAbovePlayer, 0);
                drawRings(player, center, ringAngles, expandScale, particleDensity);
                drawCoreSphere(player, center, sphereAngle[0], 1.0, particleDensity, false);
                spawnShards(player, center, fireDensity, true);
            } else {
                // Reaches exactly 1.0 on the final tick, t == totalTicks.
                double progress = (double) (t - detachTicks) / (double) (totalTicks - detachTicks);
                Location center = player.getLocation().add(0, maxHeightAbovePlayer, 0);
                drawDispersal(player, center, ringAngles, sphereAngle[0], progress, particleDensity);
            }
        }, null, 0L, 1L);
        return taskHolder[0];
    }

    /** Both orbiting rings as dust particles, at {@code scale}x their major radius. */
    private static void drawRings(LivingEntity player, Location center, double[] ringAngles, double scale, int density) {
        // Uses 12 by 5 points per ring, so 120 positions per tick. Each position spawns density
        // particles on the same spot, because the offsets are zero.
        int majorSteps = 12;
        int minorSteps = 5;
        for (int ringIdx = 0; ringIdx < RINGS.length; ringIdx++) {
            Ring ring = RINGS[ringIdx];
            double majorR = ring.majorRadius() * scale;
            Particle.DustOptions dust = new Particle.DustOptions(ring.color(), ring.dustSize());

            for (int m = 0; m < majorSteps; m++) {
                double u = ringAngles[ringIdx] + 2 * Math.PI * ((double) m / majorSteps);
                for (int n = 0; n < minorSteps; n++) {
                    double v = 2 * Math.PI * ((double) n / minorSteps);
                    // Torus parametrisation: u runs around the ring and v around its tube of
                    // minorRadius.
                    double x = (majorR + ring.minorRadius() * Math.cos(v)) * Math.cos(u);
                    double y = ring.minorRadius() * Math.sin(v);
                    double z = (majorR + ring.minorRadius() * Math.cos(v)) * Math.sin(u);
                    player.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, y, z),
                            density, 0, 0, 0, 0, dust);
                }
            }
        }
    }

    /**
     * The small core sphere at the ring group's center: dark latitude bands
     * plus radiating yellow star streaks, with an extra flash when
     * {@code flashBright} is set.
     */
    private static void drawCoreSphere(LivingEntity player, Location center, double rotationAngle, double scale,
                                        int density, boolean flashBright) {
        double radius = SPHERE_RADIUS * scale;
        int latRings = 5;
        int pointsPerRing = 8;
        Particle.DustOptions sphereDust = new Particle.DustOptions(SPHERE_DARK, 1.1f);

        for (int i = 0; i < latRings; i++) {
            // Latitudes run from -75 to 75 degrees in 37.5-degree steps, leaving the poles open.
            double lat = Math.toRadians(-75 + (150.0 * i / Math.max(1, latRings - 1)));
            double ringR = radius * Math.cos(lat);
            double y = radius * Math.sin(lat);
            for (int p = 0; p < pointsPerRing; p++) {
                double angle = rotationAngle + 2 * Math.PI * ((double) p / pointsPerRing);
                double x = Math.cos(angle) * ringR;
                double z = Math.sin(angle) * ringR;
                player.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, y, z),
                        density, 0, 0, 0, 0, sphereDust);
            }
        }

        // star: a few radiating yellow streaks, larger while the core is flashing
        float starSize = flashBright ? 1.3f : 0.9f;
        Particle.DustOptions starDust = new Particle.DustOptions(STAR_YELLOW, starSize);
        int rays = 8;
        int pointsPerRay = 3;
        double starRadius = radius * 1.10;
        for (int r = 0; r < rays; r++) {
            // The star turns at half the sphere's speed. z stays 0, so the star lies in one
            // vertical plane.
            double angle = rotationAngle * 0.5 + 2 * Math.PI * ((double) r / rays);
            for (int p = 1; p <= pointsPerRay; p++) {
                double d = starRadius * ((double) p / pointsPerRay);
                double x = Math.cos(angle) * d;
                double y = Math.sin(angle) * d * 0.3; // flat-ish star, keeps it from swallowing the whole sphere's silhouette
                player.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, y, 0),
                        density, 0, 0, 0, 0, starDust);
            }
        }

        if (flashBright) {
            player.getWorld().spawnParticle(Particle.FLASH, center, 1, 0, 0, 0, 0, STAR_YELLOW);
        }
    }

    /**
     * A few flame particles scattered around the outer ring. When
     * {@code detaching}, they are placed randomly further out from the ring.
     */
    private static void spawnShards(LivingEntity player, Location center, int density, boolean detaching) {
        // Spawns 3 to 5 shards around the outer ring's radius of 1.0. Detaching adds up to 0.8
        // more.
        int shardCount = 3 + RANDOM.nextInt(3);
        for (int i = 0; i < shardCount; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double baseRadius = RINGS[0].majorRadius();
            double detachDistance = detaching ? RANDOM.nextDouble() * 0.8 : 0.0;
            double radius = baseRadius + detachDistance;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            // Vertical jitter of plus or minus 0.2.
            double y = (RANDOM.nextDouble() - 0.5) * 0.4;
            Location shardLoc = center.clone().add(x, y, z);
            player.getWorld().spawnParticle(Particle.FLAME, shardLoc, density + 1, 0.05, 0.05, 0.05, 0.01);
        }
    }

    /** Final phase: the rings widen and shrink their dust size while the core fades slightly. */
    private static void drawDispersal(LivingEntity player, Location center, double[] ringAngles, double sphereAngle,
                                       double progress, int density) {
        // Dust shrinks linearly with progress but never below 0.15 of the ring's dust size.
        float fadeSize = Math.max(0.15f, 1.0f - (float) progress);
        int majorSteps = 10;

        for (int ringIdx = 0; ringIdx < RINGS.length; ringIdx++) {
            Ring ring = RINGS[ringIdx];
            // True only on the final tick. The rings then vanish and only the core and shards are
            // drawn.
            if (progress >= 1.0) {
                break; // fully dispersed, nothing left to draw
            }
            Particle.DustOptions dust = new Particle.DustOptions(ring.color(), fadeSize * ring.dustSize());
            double majorR = ring.majorRadius() * (1.0 + progress * 0.3); // widens as particles scatter
            for (int m = 0; m < majorSteps; m++) {
                double u = ringAngles[ringIdx] + 2 * Math.PI * ((double) m / majorSteps);
                double x = majorR * Math.cos(u);
                double z = majorR * Math.sin(u);
                player.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, 0, z),
                        density, 0.05, 0.05, 0.05, 0.0, dust);
            }
        }

        // core shrinks a little as the rings disperse
        double coreFadeProgress = progress * 0.6;
        // progress is at most 1, so this is at most 0.6. The core is therefore always drawn,
        // shrinking to 0.82 of its radius.
        if (coreFadeProgress < 1.0) {
            drawCoreSphere(player, center, sphereAngle, 1.0 - coreFadeProgress * 0.3, density, false);
        }

        // A density of 1 means two flames per shard.
        spawnShards(player, center, 1, true); // small trailing bits off the ring
    }

}
