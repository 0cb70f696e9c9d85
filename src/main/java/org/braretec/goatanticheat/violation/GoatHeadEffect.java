package org.braretec.goatanticheat.violation;

import java.util.List;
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
 * Renders a brief floating "goat head" particle effect in front of a player. The silhouette is
 * defined in grid units: x in [-10, 10] (positive right), y in [-9.5, 9.5] (positive up). It's
 * scaled into world units by the {@code scale} config value relative to that 19-unit height.
 *
 * <p>Particle rendering animates over the effect's duration: the outline appears first (30%), then
 * interior detail is added (30-70%), then the whole head flashes brighter and bigger (70-90%), then
 * fades out (90-100%) and finishes with a particle burst. When {@code rotate-with-player} is true
 * (the default), the head faces the player's yaw at the moment the effect starts; otherwise a fixed
 * yaw from config is used. A 1-tick repeating entity task drives the whole thing.
 */
public final class GoatHeadEffect {

    private GoatHeadEffect() {}

    /** Outline of the head and horns. */
    static final double[][] OUTLINE_POINTS = {
        { 7.0,  9.5}, {-7.0,  9.5}, { 8.0,  9.5}, {-8.0,  9.5},
        { 8.0,  8.5}, {-8.0,  8.5}, { 9.0,  8.5}, {-9.0,  8.5},
        { 9.0,  7.5}, {-9.0,  7.5}, {10.0,  7.5}, {-10.0, 7.5},
        { 9.0,  6.5}, {-9.0,  6.5}, { 9.0,  5.5}, {-9.0,  5.5},
        { 8.0,  4.5}, {-8.0,  4.5},
        { 8.0,  3.5}, {-8.0,  3.5}, { 7.0,  2.5}, {-7.0,  2.5},
        { 6.0,  1.5}, {-6.0,  1.5},
        { 4.0,  0.5}, {-4.0,  0.5}, { 5.0,  0.5}, {-5.0,  0.5},
        { 3.0, -0.5}, {-3.0, -0.5}, { 4.0, -0.5}, {-4.0, -0.5},
        { 3.0, -1.5}, {-3.0, -1.5},
        { 3.0, -2.5}, {-3.0, -2.5}, { 3.0, -3.5}, {-3.0, -3.5},
        { 2.0, -4.5}, {-2.0, -4.5}, { 2.0, -5.5}, {-2.0, -5.5},
        { 1.0, -6.5}, {-1.0, -6.5}, { 0.0, -7.5},
    };

    /** Interior detail points drawn after the outline. */
    static final double[][] DETAIL_POINTS = {
        { 4.0,  2.5}, {-4.0,  2.5},
        { 4.0,  1.5}, {-4.0,  1.5}, { 5.0,  1.5}, {-5.0,  1.5},
        { 1.0, -1.5}, {-1.0, -1.5},
        { 0.0, -8.5}, { 1.0, -8.5}, {-1.0, -8.5},
        { 0.0, -9.5}, { 1.0, -9.5}, {-1.0, -9.5},
    };

    /** Total height of the mask in unit space; the configured scale is divided by this to get the pixel size. */
    static final double MASK_HEIGHT_UNITS = 19.0;

    private static final Random RANDOM = new Random();

    /**
     * Draws the head and calls onComplete after the final burst. If the effect is disabled,
     * onComplete runs before this returns. If the entity becomes invalid, the effect stops without
     * calling it.
     */
    public static void play(LivingEntity player, Runnable onComplete) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        if (!cfg.getBoolean("punishment.effects.goat-head.enabled", true)) {
            onComplete.run();
            return;
        }
        double scale = cfg.getDouble("punishment.effects.goat-head.scale", 2.5);
        long durationMs = cfg.getLong("punishment.effects.goat-head.duration-ms", 1000L);
        boolean rotateWithPlayer = cfg.getBoolean("punishment.effects.goat-head.rotate-with-player", true);
        // This is the particle count spawned per mask point each tick.
        int density = cfg.getInt("punishment.effects.goat-head.density", 1);
        List<Integer> rgb = cfg.getIntegerList("punishment.effects.goat-head.color");
        // Exactly three entries are required, otherwise the default green is used. Bukkit's
        // Color.fromRGB rejects channels outside 0..255.
        Color color = rgb.size() == 3 ? Color.fromRGB(rgb.get(0), rgb.get(1), rgb.get(2)) : Color.fromRGB(80, 220, 90);

        double pixelSize = scale / MASK_HEIGHT_UNITS;
        // The duration is in ticks at 50 ms each, with a minimum of 4. The default 1000 ms gives
        // 20 ticks.
        long durationTicks = Math.max(4L, durationMs / 50L);
        // If not rotating with the player, lock onto a fixed facing from config (never read the player's yaw).
        double fixedYawDeg = rotateWithPlayer ? player.getLocation().getYaw() : (float) cfg.getDouble("punishment.effects.goat-head.fixed-yaw", 0.0);

        // Basis and anchor are computed once here and reused for every tick.
        double yawRad = Math.toRadians(fixedYawDeg);
        // Right and forward are both horizontal, so pitch is ignored and the head stays upright.
        Vector right = new Vector(Math.cos(yawRad), 0, Math.sin(yawRad)).normalize();
        Vector up = new Vector(0, 1, 0);
        Vector forward = new Vector(-Math.sin(yawRad), 0, Math.cos(yawRad)).normalize();
        // The anchor is fixed at start, so the head stays where it appeared even if the player
        // moves. This call scales forward in place, and forward is not read again.
        Location anchor = player.getEyeLocation().add(forward.multiply(2.0));

        // Phase boundaries as fractions of the total duration.
        long outlineEndTick = Math.round(durationTicks * 0.3);
        // For 20 ticks the boundaries are 6, 14 and 18, so the phases are 0..6, 7..14, 15..18 and
        // 19..20. The burst comes at t = 21.
        long detailEndTick = Math.round(durationTicks * 0.7);
        long flashEndTick = Math.round(durationTicks * 0.9);

        long[] tickCounter = new long[] {0L};
        final GoatScheduledTask[] taskHolder = new GoatScheduledTask[1];
        taskHolder[0] = GoatSchedulerProvider.get().runEntityTaskRepeating(GoatAntiCheat.getInstance(), player, () -> {
            long t = tickCounter[0]++;
            // Frames run for t = 0..durationTicks, and completion happens at durationTicks + 1.
            if (!player.isValid() || t > durationTicks) {
                if (taskHolder[0] != null) {
                    taskHolder[0].cancel();
                }
                if (t > durationTicks) {
                    spawnBurst(player, anchor, right, up);
                    onComplete.run();
                }
                return;
            }

            if (t <= outlineEndTick) {
                // Phase 1 (0-30%): outline only.
                drawPoints(player, anchor, right, up, OUTLINE_POINTS, pixelSize, color, density, 1.0f);
            } else if (t <= detailEndTick) {
                // Phase 2 (30-70%): outline + interior detail.
                drawPoints(player, anchor, right, up, OUTLINE_POINTS, pixelSize, color, density, 1.0f);
                drawPoints(player, anchor, right, up, DETAIL_POINTS, pixelSize, color, density, 1.0f);
            } else if (t <= flashEndTick) {
                // Phase 3 (70-90%): flash brighter and slightly bigger by widening the dust size (continuous until fade).
                Color flash = Color.fromRGB(
                        Math.min(255, color.getRed() + 120),
                        Math.min(255, color.getGreen() + 120),
                        Math.min(255, color.getBlue() + 120));
                // Each channel is raised by 120 and capped at 255, so the default (80, 220, 90)
                // becomes (200, 255, 210).
                drawPoints(player, anchor, right, up, OUTLINE_POINTS, pixelSize, flash, density, 1.6f);
                drawPoints(player, anchor, right, up, DETAIL_POINTS, pixelSize, flash, density, 1.6f);
            } else {
                // Phase 4 (90-100%): fade out - gradually shrink the outline's dust size down to a minimum of 0.2.
                float fadeProgress = (float) (t - flashEndTick) / Math.max(1L, durationTicks - flashEndTick);
                // For 20 ticks, t = 19 gives fade 0.5 and size 0.8, and t = 20 gives the floor of
                // 0.2. The Math.max(1L, ...) above keeps the divisor nonzero when the flash phase
                // ends at durationTicks.
                float size = Math.max(0.2f, 1.6f * (1.0f - fadeProgress));
                drawPoints(player, anchor, right, up, OUTLINE_POINTS, pixelSize, color, density, size);
            }
        }, null, 0L, 1L);
    }

    private static void drawPoints(LivingEntity player, Location anchor, Vector right, Vector up, double[][] points, double pixelSize,
                                   Color color, int density, float dustSize) {
        Particle.DustOptions dust = new Particle.DustOptions(color, dustSize);
        for (double[] p : points) {
            // p[0] = lateral offset in unit-space (+x is the goat's right), p[1] = vertical (+y is up).
            Location loc = anchor.clone()
                    .add(right.clone().multiply(p[0] * pixelSize))
                    .add(up.clone().multiply(p[1] * pixelSize));
            // The small 0.02 offset jitters each point slightly.
            player.getWorld().spawnParticle(Particle.DUST, loc, density, 0.02, 0.02, 0.02, 0, dust);
        }
    }

    private static void spawnBurst(LivingEntity player, Location anchor, Vector right, Vector up) {
        // The burst is always this green, regardless of the configured color.
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(80, 220, 90), 0.8f);
        // A small radial puff of particles around the head position as it "pops".
        for (int i = 0; i < 20; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // Burst particles land 0.5 to 2.0 blocks from the anchor in the head's plane.
            double dist = 0.5 + RANDOM.nextDouble() * 1.5;
            Location loc = anchor.clone()
                    .add(right.clone().multiply(Math.cos(angle) * dist))
                    .add(up.clone().multiply(Math.sin(angle) * dist));
            player.getWorld().spawnParticle(Particle.DUST, loc, 1, 0.1, 0.1, 0.1, 0, dust);
        }
    }
}
