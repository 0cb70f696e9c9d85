package org.braretec.goatanticheat.violation;

import java.util.Locale;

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
 * The GoatAntiCheat trombone-shield punishment with a three-stage cycle:
 *
 * <ol>
 *   <li>0.0-1.0 s: shrinking ground ring + frozen position</li>
 *   <li>1.0-2.0 s: trombone shield grows to its full 2x3-block size with a
 *       tiny goat-head glyph inside</li>
 *   <li>2.0 s+: the entity rises at a constant speed until it has risen
 *       {@code maxRise} blocks, then stays there until the duration expires;
 *       the kick/ban particle style draws in alongside</li>
 * </ol>
 *
 * <p>While frozen, the entity is teleported back to its locked origin each
 * tick so synced-movement clients cannot drift.</p>
 */
@SuppressWarnings("deprecation")
public final class ShieldEffect {

    /**
     * Trombone shield dimensions: 3 blocks tall, 2 blocks wide.
     */
    private static final double SHIELD_HEIGHT = 3.0;
    private static final double SHIELD_WIDTH = 2.0;
    /**
     * Parametric height (0 = bottom point) at which the shield reaches its
     * full half-width.
     */
    private static final double SHOULDER = 0.55;
    private static final int OUTLINE_LEVELS = 16;
    private static final double SHIELD_DISTANCE = 3.0;

    /**
     * Visual styles for the shield effect. The shield shape itself stays
     * the same for every style.
     */
    public enum Style {
        DEFAULT, SPIRAL, BURST, DOME
    }

    /**
     * Half width at parametric height {@code t} in [0, 1] (0 = bottom point,
     * 1 = top): widens from the point up to {@link #SHOULDER}, stays full,
     * then rounds off slightly above 0.93.
     */
    private static double halfWidthAt(double t) {
        double half = 1.0;
        if (t < SHOULDER) {
            // The exponent 0.6 widens the shield quickly near the point: t=0 gives 0, and t=0.275
            // gives about 0.66.
            return half * Math.pow(t / SHOULDER, 0.6);
        }
        if (t >= 0.93) {
            double k = (t - 0.93) / 0.07;
            // At t=1, k=1, so the top half-width is sqrt(0.45), about 0.67. Of the 16 outline
            // levels, only the top two fall in this zone.
            return half * Math.sqrt(Math.max(0.0, 1.0 - k * k * 0.55));
        }
        return half;
    }

    // --- stage schedule (ticks) ---
    private static final long STAGE_LOCK_END = 20;   // 1.0 s - hold + ground ring shrinks
    private static final long STAGE_SHIELD_END = 40; // 2.0 s - shield builds in, head appears
    private static final Color WHITE = Color.fromRGB(235, 245, 255);

    private ShieldEffect() {
    }

    /**
     * Starts the shield punishment with the kick style.
     */
    public static GoatScheduledTask play(LivingEntity player,
                                         long totalTicks,
                                         Runnable onComplete) {
        return play(player, totalTicks, onComplete, false);
    }

    /**
     * Starts the shield punishment. Once more than {@code totalTicks} ticks
     * have passed since the start, the task is cancelled and
     * {@code onComplete} is dispatched; if the entity becomes invalid earlier,
     * the task is cancelled without it. If {@code isBan} is {@code true}, the
     * configured ban style is drawn instead of the kick style.
     */
    public static GoatScheduledTask play(LivingEntity player,
                                         long totalTicks,
                                         Runnable onComplete,
                                         boolean isBan) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        double riseBlocksPerTick = cfg.getDouble("punishment.effects.shield.rise-per-tick", 0.18);
        double maxRise = cfg.getDouble("punishment.effects.shield.max-rise", 12.0);
        // The density is the particle count per point, and it is clamped so it never drops below
        // 1.
        int density = Math.max(1, cfg.getInt("punishment.effects.shield.particle-density", 1));
        Style style = parseStyle(cfg.getString("punishment.effects.shield.style", "DEFAULT"));
        double styleRadius = cfg.getDouble("punishment.effects.radius", 3.0);

        Location origin = player.getLocation().clone();
        // Single-element arrays give the lambda mutable state that survives between runs.
        double[] risen = {0.0};
        long[] tick = {0};
        final GoatScheduledTask[] holder = new GoatScheduledTask[1];

        holder[0] = GoatSchedulerProvider.get().runEntityTaskRepeating(
                GoatAntiCheat.getInstance(), player, () -> {
                    // The counter advances before the check, so drawing runs for t = 0..totalTicks
                    // (totalTicks + 1 runs) and the task ends on the following run.
                    long t = tick[0]++;
                    // An entity that is no longer valid stops the task without onComplete;
                    // onComplete runs only once the duration has passed.
                    if (!player.isValid() || t > totalTicks) {
                        // The null check covers a run that happens before the scheduler's handle
                        // has been stored in holder[0].
                        if (holder[0] != null) holder[0].cancel();
                        if (t > totalTicks && onComplete != null) onComplete.run();
                        return;
                    }
                    if (t < STAGE_LOCK_END) {
                        // Stage 1: held in place, ground ring shrinks from
                        // radius 2 toward 1 around the origin
                        holdInPlace(player, origin);
                        // The radius falls linearly: t=0 gives 2.0, t=10 gives 1.5, t=19 gives
                        // 1.05. Stage 2 then continues at exactly 1.0.
                        double shrink = 1.0 + (STAGE_LOCK_END - t) / (double)
                                STAGE_LOCK_END;
                        drawGroundRing(player, origin, shrink, density);
                    } else if (t < STAGE_SHIELD_END) {
                        // Stage 2: held, shield building in, head appears
                        holdInPlace(player, origin);
                        // Progress runs from 0.0 at t=20 to 0.5 at t=30 and 0.95 at t=39. The top
                        // cap and head therefore already appear on the last tick of stage 2.
                        double progress = (t - STAGE_LOCK_END) /
                                (double) (STAGE_SHIELD_END - STAGE_LOCK_END);
                        drawGroundRing(player, origin, 1.0 , density);
                        drawShield(player, density, progress, style, t);
                    } else {
                        // Stage 3: shield fully built - rise until maxRise,
                        // then stay there until the duration expires
                        if (risen[0] < maxRise) {
                            // The step is added before the teleport, so the last step can
                            // overshoot. With 0.18 and 12, it takes 67 ticks and ends at 12.06.
                            risen[0] += riseBlocksPerTick;
                            Location current = player.getLocation();
                            // While rising, velocity is not zeroed. Only X/Z are reset, and
                            // holdInPlace takes over at the top.
                            player.teleportAsync(new Location(current.getWorld(),
                                    origin.getX(),
                                    origin.getY() + risen[0],
                                    origin.getZ(),
                                    current.getYaw(),
                                    current.getPitch()));
                        } else {
                            holdInPlace(player, origin.clone().add(0, risen[0], 0));
                        }
                        // The base follows the tracked rise rather than the entity's reported
                        // position, so the particles do not lag behind an async teleport.
                        Location risingBase = origin.clone().add(0, risen[0], 0);
                        drawGroundRing(player, risingBase, 1.0, density);
                        drawShield(player, density, 1.0, style, t);
                        if (isBan) {
                            PunishmentStyles.drawBan(player, risingBase,
                                    PunishmentStyles.parseBan(cfg.getString("punishment.effects.ban-style", "BLOOD_MOON")), t,
                                    density, styleRadius);
                        } else {
                            PunishmentStyles.drawKick(player, risingBase,
                                    PunishmentStyles.parseKick(cfg.getString("punishment.effects.kick-style", "GOAT_SHIELD")), t,
                                    density, styleRadius);
                        }
                    }
                }, null, 0L, 1L);

        return holder[0];
    }

    /**
     * Keeps the player exactly at the locked origin and never lets the
     * client move them - preserves yaw/pitch so the camera doesn't spin,
     * but resets position and zeros velocity so synced-movement packets cannot
     * sneak through.
     */
    private static void holdInPlace(LivingEntity player, Location origin) {
        Location current = player.getLocation();
        player.teleportAsync(new Location(current.getWorld(),
                origin.getX(),
                origin.getY(),
                origin.getZ(),
                current.getYaw(),
                current.getPitch()));
        player.setVelocity(new Vector(0, 0, 0));
    }

    private static Style parseStyle(String raw) {
        if (raw == null) return Style.DEFAULT;
        try {
            // Locale.ROOT keeps the upper-casing independent of the server locale. Unknown names
            // fall back to DEFAULT.
            return Style.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Style.DEFAULT;
        }
    }

    // ---------------------------------------------------------------------
    //  Shield-side drawing
    // ---------------------------------------------------------------------

    /**
     * Draws the trombone shield at {@code progress} (0 = nothing,
     * 1 = fully built). The outline is cropped by Y as a whole (never per
     * half-row) so the shape can only close symmetrically. The shield is
     * placed in front of the player's eyes; moving the player is the
     * caller's job.
     */
    private static void drawShield(LivingEntity player, int density, double progress, Style style, long t) {
        Location base = player.getLocation();
        double yawRad = Math.toRadians(base.getYaw());
        Vector right = new Vector(Math.cos(yawRad), 0, Math.sin(yawRad)).normalize();
        // Bukkit yaw 0 faces +Z; this is the horizontal facing direction, and right is
        // perpendicular to it.
        Vector forward = new Vector(-Math.sin(yawRad), 0, Math.cos(yawRad)).normalize();

        // Shifting down by half the height centres the 3-block shield on eye level, 3 blocks
        // ahead. multiply changes forward in place, so it is not reused afterwards.
        Location center = player.getEyeLocation().clone()
                .add(forward.multiply(SHIELD_DISTANCE))
                .add(0, -(SHIELD_HEIGHT / 2.0), 0);

        // At progress 0, levels is 0, yet the loop still draws the single bottom point.
        int levels = (int) Math.ceil(OUTLINE_LEVELS * Math.min(1.0, progress));
        for (int i = 0; i <= levels; i++) {
            double t01 = i / (double) OUTLINE_LEVELS;
            double y = SHIELD_HEIGHT * t01;
            double hw = halfWidthAt(t01);
            // Only the bottom point (half-width 0) gets a single particle, instead of two that
            // would overlap.
            if (hw < 0.03) {
                spawn(player, center.clone().add(0, y, 0), density);
            } else {
                spawn(player, center.clone().add(right.clone().multiply(-hw)).add(0, y, 0), density);
                spawn(player, center.clone().add(right.clone().multiply(hw)).add(0, y, 0), density);
            }
        }
        if (progress >= 0.95) {
            double topHalf = halfWidthAt(1.0);
            for (int i = 0; i <= 5; i++) {
                // Six points span -0.67..0.67 in steps of about 0.27 to close the top edge.
                double x = -topHalf + (2.0 * topHalf * i / 5.0);
                spawn(player, center.clone().add(right.clone().multiply(x)).add(0, SHIELD_HEIGHT, 0), density);
            }
            drawGoatHeadInside(player, center, right, density);
        }
    }
    /**
     * Small goat-head glyph inside the trombone shield, built from
     * {@link GoatHeadEffect#OUTLINE_POINTS} + {@link GoatHeadEffect#DETAIL_POINTS}.
     */
    private static void drawGoatHeadInside(LivingEntity player, Location center, Vector right, int density) {
        double halfHead = 0.63;     // head spans ~63% of the full shield width
        // One glyph unit is about 0.066 blocks, so glyph coordinates of ±9.5 reach ±0.63 blocks.
        double pixel = halfHead / 9.5;
        // The head sits 1.8 blocks above the shield bottom, which is 0.3 above eye level.
        Location headCenter = center.clone().add(0, SHIELD_HEIGHT * 0.60, 0);
        Particle.DustOptions dust = new Particle.DustOptions(WHITE, 0.8f);
        for (double[][] set : new double[][][]{
                GoatHeadEffect.OUTLINE_POINTS, GoatHeadEffect.DETAIL_POINTS}) {
            for (double[] p : set) {
                Location at = headCenter.clone()
                        .add(right.clone().multiply(p[0] * pixel))
                        .add(0, p[1] * pixel, 0);
                // This spawns directly instead of through spawn(), because the white dust needs
                // DustOptions and spawn() always uses END_ROD.
                player.getWorld().spawnParticle(Particle.DUST, at, density, 0, 0, 0, 0, dust);
            }
        }
    }

    private static void drawGroundRing(LivingEntity player, Location origin, double radius, int density) {
        // The 24 points are 15° apart, and the 0.05 lift keeps them just above the ground surface.
        int points = 24;
        for (int i = 0; i < points; i++) {
            double a = 2.0 * Math.PI * i / points;
            Location p = origin.clone().add(Math.cos(a) * radius, 0.05, Math.sin(a) * radius);
            spawn(player, p, density);
        }
    }

    private static void spawn(LivingEntity player, Location loc, int density) {
        player.getWorld().spawnParticle(Particle.END_ROD, loc, density, 0, 0, 0, 0);
    }
}
