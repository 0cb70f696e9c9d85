/*
 * Draws animated particle shapes for kick and ban punishments around a living entity. Callers turn
 * a configured style name into an enum with parseKick or parseBan, then call drawKick or drawBan
 * with a center location, a tick counter t, a per-point particle count and a base radius. Each
 * style is built from private shape helpers that compute points around the center and end in dust
 * or direct spawnParticle calls on the entity's world. Nothing is stored between calls, so calling
 * a draw method repeatedly with increasing t animates the rotation and drift.
 */
package org.braretec.goatanticheat.violation;

import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;

public final class PunishmentStyles {
    /**
     * Private constructor blocks instantiation; every member is static.
     */
    private PunishmentStyles() {}

    /**
     * Each constant has its own branch in drawKick; parseKick matches these names regardless of
     * case.
     */
    public enum Kick { GOAT_SHIELD, SPIRAL_VORTEX, END_ROD_CIRCLE, CRYSTAL_BURST, WIND_SPIRAL,
        AQUA_RING, ELECTRIC_SURGE, ICE_SPIKES, COMET_TRAIL, MAGIC_CIRCLE, STARDUST,
        SMOKE_RING, NEON_RING, FLAME_SPIRAL, LIGHT_BEAM }

    /**
     * Each constant has its own branch in drawBan; parseBan matches these names regardless of
     * case.
     */
    public enum Ban { BLOOD_RING, DARK_SPIRAL, NETHER_FLAME, VOID_COLLAPSE, SOUL_CHAINS,
        SHADOW_EXPLOSION, CURSED_CIRCLE, RED_LIGHTNING, SKULL_SWARM, APOCALYPSE,
        DIMENSION_CRACK, ETERNAL_DARK, INFERNAL_GATE, DRAGON_WRATH, BANISH_BEAM }

    /**
     * Palette shared by both draw methods, built from 0-255 RGB components.
     */
    private static final Color BLUE = Color.fromRGB(90, 170, 255);
    private static final Color CYAN = Color.fromRGB(80, 235, 235);
    private static final Color WHITE = Color.fromRGB(235, 242, 255);
    private static final Color GOLD = Color.fromRGB(255, 205, 70);
    private static final Color PURPLE = Color.fromRGB(160, 80, 240);
    private static final Color MAGENTA = Color.fromRGB(255, 90, 230);
    private static final Color GREEN = Color.fromRGB(80, 250, 130);
    private static final Color GREY = Color.fromRGB(150, 150, 155);
    private static final Color ORANGE = Color.fromRGB(255, 140, 30);
    private static final Color RED = Color.fromRGB(225, 30, 40);
    private static final Color DARK_PURPLE = Color.fromRGB(95, 35, 150);

    /**
     * Trims and upper-cases with Locale.ROOT, so " spiral_vortex" resolves to SPIRAL_VORTEX. An
     * unknown or empty name throws IllegalArgumentException, and a null raw throws
     * NullPointerException on trim. The broad catch turns both into GOAT_SHIELD instead of
     * failing.
     */
    public static Kick parseKick(String raw) {
        try { return Kick.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return Kick.GOAT_SHIELD; }
    }
    /**
     * Same lookup as parseKick. Unknown, empty or null input falls back to BLOOD_RING.
     */
    public static Ban parseBan(String raw) {
        try { return Ban.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return Ban.BLOOD_RING; }
    }

    /**
     * r is in blocks and amount is passed as the particle count at each point. Most styles finish
     * with a ground ring raised 0.05. Example: GOAT_SHIELD with r=2 draws 6 END_ROD rods at radius
     * 1.1, 2.5 high and turning 0.04 rad per tick, plus a 24-point blue ring at radius 2.
     */
    public static void drawKick(LivingEntity entity, Location c, Kick style, long t, int amount, double r) {
        switch (style) {
            case GOAT_SHIELD -> { rods(entity, c, r * 0.55, 6, 2.5, t * 0.04); ring(entity, c, r, 24, BLUE, amount, 0.05); }
            case SPIRAL_VORTEX -> { helix(entity, c, r * 0.7, 1, 3.2, CYAN, amount, t * 0.12); ring(entity, c, r, 24, CYAN, amount, 0.05); }
            case END_ROD_CIRCLE -> { rodSpikes(entity, c, r, 10, t * 0.03); ring(entity, c, r, 24, WHITE, amount, 0.05); }
            case CRYSTAL_BURST -> { burst(entity, c, r * 1.2, 16, CYAN, amount, 1.0); ring(entity, c, r, 24, CYAN, amount, 0.05); }
            // Three stacked rings: radii 0.5r, 0.8r and 1.1r at heights 0.2, 0.9 and 1.6.
            case WIND_SPIRAL -> { for (int i = 0; i < 3; i++) ring(entity, c, r * (0.5 + i * 0.3), 22, WHITE, amount, 0.2 + i * 0.7); }
            // Concentric rings at 0.35r, 0.7r and 1.05r with 22, 26 and 30 points, so point count
            // grows with radius.
            case AQUA_RING -> { for (int i = 1; i <= 3; i++) ring(entity, c, r * 0.35 * i, 18 + i * 4, CYAN, amount, 0.05); }
            case ELECTRIC_SURGE -> { bolts(entity, c, r, 6, 3.0, GOLD, amount, t); ring(entity, c, r, 24, GOLD, amount, 0.05); }
            case ICE_SPIKES -> { spikes(entity, c, r, 10, BLUE, amount); ring(entity, c, r, 24, BLUE, amount, 0.05); }
            case COMET_TRAIL -> { comet(entity, c, r, PURPLE, amount, t); ring(entity, c, r, 22, PURPLE, amount, 0.05); }
            case MAGIC_CIRCLE -> { for (int i = 1; i <= 3; i++) ring(entity, c, r * 0.33 * i, 14 + i * 6, MAGENTA, amount, 0.05); rods(entity, c, r * 0.8, 4, 1.6, -t * 0.05); }
            case STARDUST -> { scatter(entity, c, r, 2.6, 22, GOLD, amount, t); ring(entity, c, r, 22, GOLD, amount, 0.05); }
            // Smoke is spawned directly rather than through dust, with a 0.1 spread and zero
            // speed. Its 12 points sit at height 1.0 and turn 0.03 rad per tick.
            case SMOKE_RING -> { for (int i = 0; i < 12; i++) { double a = Math.PI * 2 * i / 12 + t * 0.03; entity.getWorld().spawnParticle(Particle.LARGE_SMOKE, c.clone().add(Math.cos(a) * r, 1.0, Math.sin(a) * r), amount, 0.1, 0.1, 0.1, 0.0); } ring(entity, c, r, 22, GREY, amount, 0.05); }
            case NEON_RING -> { for (int i = 0; i < 3; i++) ring(entity, c, r * 0.8, 22, GREEN, amount, 0.2 + i * 0.8); }
            case FLAME_SPIRAL -> { helix(entity, c, r * 0.7, 1, 3.0, ORANGE, amount, t * 0.14); for (int i = 0; i < 6; i++) { double a = Math.PI * 2 * i / 6 + t * 0.1; entity.getWorld().spawnParticle(Particle.FLAME, c.clone().add(Math.cos(a) * r * 0.7, 1.2, Math.sin(a) * r * 0.7), amount, 0.05, 0.05, 0.05, 0.01); } }
            // The beam's 0.35 radius is fixed and not scaled by r. Its END_ROD particles ignore
            // amount.
            case LIGHT_BEAM -> { column(entity, c, 0.35, 6.0, 5, t * 0.2); ring(entity, c, r, 24, WHITE, amount, 0.05); }
        }
    }

    /**
     * Parameters mean the same as in drawKick.
     */
    public static void drawBan(LivingEntity entity, Location c, Ban style, long t, int amount, double r) {
        switch (style) {
            case BLOOD_RING -> { for (int i = 1; i <= 3; i++) ring(entity, c, r * 0.35 * i, 18 + i * 4, RED, amount, 0.05); }
            case DARK_SPIRAL -> { helix(entity, c, r * 0.7, 2, 3.2, DARK_PURPLE, amount, t * 0.11); ring(entity, c, r, 24, DARK_PURPLE, amount, 0.05); }
            case NETHER_FLAME -> { for (int i = 0; i < 8; i++) { double a = Math.PI * 2 * i / 8 + t * 0.05; for (double y = 0; y <= 2.4; y += 0.5) entity.getWorld().spawnParticle(Particle.FLAME, c.clone().add(Math.cos(a) * r * 0.8, y, Math.sin(a) * r * 0.8), amount, 0.05, 0.05, 0.05, 0.01); } ring(entity, c, r, 24, ORANGE, amount, 0.05); }
            // p = ((t + i*7) % 20) / 20 cycles from 0 to 0.95 every 20 ticks, and the three rings
            // are staggered 7 ticks apart. As p grows, each ring shrinks from radius r+0.2 toward
            // 0.05r+0.2 and sinks from height 2.2 to 0.49. Example: at t=0 the rings have p = 0,
            // 0.35 and 0.7.
            case VOID_COLLAPSE -> { for (int i = 0; i < 3; i++) { double p = ((t + i * 7) % 20) / 20.0; ring(entity, c, r * (1.0 - p) + 0.2, 20, PURPLE, amount, 2.2 - p * 1.8); } }
            case SOUL_CHAINS -> { chains(entity, c, r, 6, 3.0, CYAN, amount, t); ring(entity, c, r, 22, CYAN, amount, 0.05); }
            case SHADOW_EXPLOSION -> { burst(entity, c, r * 1.3, 18, GREY, amount, 0.9); ring(entity, c, r, 22, GREY, amount, 0.05); }
            case CURSED_CIRCLE -> { for (int i = 1; i <= 3; i++) ring(entity, c, r * 0.33 * i, 14 + i * 6, PURPLE, amount, 0.05); runes(entity, c, r, 8, PURPLE, amount, t * 0.02); }
            case RED_LIGHTNING -> { bolts(entity, c, r, 6, 3.2, RED, amount, t); ring(entity, c, r, 24, RED, amount, 0.05); }
            case SKULL_SWARM -> { for (int i = 0; i < 5; i++) { double a = Math.PI * 2 * i / 5 + t * 0.07; double y = 1.4 + Math.sin(t * 0.1 + i) * 0.5; cluster(entity, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), WHITE, amount); } ring(entity, c, r, 22, GREY, amount, 0.05); }
            // The modulo wraps each ember's height into [0, 3.2), so it climbs and restarts at the
            // ground. Even and odd indices alternate orange and red.
            case APOCALYPSE -> { for (int i = 0; i < 8; i++) { double a = Math.PI * 2 * i / 8; double y = (t * 0.12 + i * 0.4) % 3.2; dust(entity, c.clone().add(Math.cos(a) * r * 0.85, y, Math.sin(a) * r * 0.85), i % 2 == 0 ? ORANGE : RED, 1.3f, amount); } ring(entity, c, r, 24, ORANGE, amount, 0.05); }
            // w builds a jagged offset along x only, one step of -0.12, 0 or +0.12 per 0.3 of
            // height. The steps contain no t term, so the crack keeps its shape while its four
            // angles turn 0.02 rad per tick.
            case DIMENSION_CRACK -> { for (int i = 0; i < 4; i++) { double a = Math.PI * 2 * i / 4 + t * 0.02; double w = 0; for (double y = 0; y <= 3.4; y += 0.3) { w += ((i + (int) (y * 10)) % 3 - 1) * 0.12; dust(entity, c.clone().add(Math.cos(a) * r + w, y, Math.sin(a) * r), BLUE, 1.2f, amount); } } ring(entity, c, r, 20, PURPLE, amount, 0.05); }
            // The only style with no ground ring.
            case ETERNAL_DARK -> { dome(entity, c, r * 0.9, DARK_PURPLE, amount, t); }
            case INFERNAL_GATE -> { arch(entity, c, r * 0.9, 3.2, RED, amount); ring(entity, c, r, 24, RED, amount, 0.05); }
            // 26 points climb a spiral of 2.5 turns (5π) up to 3.4 blocks. The radius tapers to
            // 55% of r at the top.
            case DRAGON_WRATH -> { for (int i = 0; i < 26; i++) { double p = i / 26.0; double a = p * Math.PI * 5.0 + t * 0.1; dust(entity, c.clone().add(Math.cos(a) * r * (1.0 - p * 0.45), p * 3.4, Math.sin(a) * r * (1.0 - p * 0.45)), RED, 1.2f, amount); } ring(entity, c, r, 22, RED, amount, 0.05); }
            // Adding y to the angle twists the five strands as they rise. The 0.35 beam radius is
            // fixed, like LIGHT_BEAM.
            case BANISH_BEAM -> { for (double y = 0; y <= 6.0; y += 0.3) for (int i = 0; i < 5; i++) { double a = Math.PI * 2 * i / 5 + t * 0.2 + y; dust(entity, c.clone().add(Math.cos(a) * 0.35, y, Math.sin(a) * 0.35), RED, 1.3f, amount); } ring(entity, c, r, 24, RED, amount, 0.05); }
        }
    }

    /**
     * Places n points evenly at angle 2πi/n. Location.add mutates its receiver, so each point
     * works on c.clone() to keep the shared center unchanged for later shapes.
     */
    private static void ring(LivingEntity e, Location c, double r, int n, Color color, int amount, double y) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n; dust(e, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), color, 1f, amount); } }
    /**
     * Each arm gets 10 points from y=0 to 0.9·height. The angle advances 2.1 rad per block
     * climbed, and the arms start 2π/arms apart.
     */
    private static void helix(LivingEntity e, Location c, double r, int arms, double height, Color color, int amount, double phase) { for (int arm = 0; arm < arms; arm++) for (int i = 0; i < 10; i++) { double y = (i / 10.0) * height; double a = y * 2.1 + arm * (Math.PI * 2 / arms) + phase; dust(e, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), color, 1.1f, amount); } }
    /**
     * The jitter term includes t, so each bolt's zigzag changes every tick. For non-negative
     * inputs, (…) % 3 - 1 yields -1, 0 or 1, scaled by 0.16 and added to x only.
     */
    private static void bolts(LivingEntity e, Location c, double r, int n, double height, Color color, int amount, long t) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n + t * 0.08; double w = 0; for (double y = 0; y <= height; y += 0.35) { w += ((i + (int) (y * 10) + t) % 3 - 1) * 0.16; dust(e, c.clone().add(Math.cos(a) * r + w, y, Math.sin(a) * r), color, 1.1f, amount); } } }
    /**
     * Straight vertical columns of points from 0.2 up to height, spaced 0.4 apart, turning 0.03
     * rad per tick.
     */
    private static void chains(LivingEntity e, Location c, double r, int n, double height, Color color, int amount, long t) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n + t * 0.03; for (double y = 0.2; y <= height; y += 0.4) dust(e, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), color, 1.2f, amount); } }
    /**
     * Rays step outward from 0.4 in 0.4 increments up to r, rising linearly to height+0.4 at the
     * rim. An r below 0.4 draws nothing.
     */
    private static void burst(LivingEntity e, Location c, double r, int n, Color color, int amount, double height) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n; for (double d = 0.4; d <= r; d += 0.4) dust(e, c.clone().add(Math.cos(a) * d, height * (d / r) + 0.4, Math.sin(a) * d), color, 1f, amount); } }
    /**
     * Spike base radius alternates between 0.75r and 0.95r. Spike tops cycle through 1.2, 1.8 and
     * 2.4 via i % 3. Each spike narrows to 30% of its base radius at the top.
     */
    private static void spikes(LivingEntity e, Location c, double r, int n, Color color, int amount) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n; double spike = r * (i % 2 == 0 ? 0.75 : 0.95); double top = 1.2 + (i % 3) * 0.6; for (double y = 0; y <= top; y += 0.25) { double rr = spike * (1.0 - y / top * 0.7); dust(e, c.clone().add(Math.cos(a) * rr, y, Math.sin(a) * rr), color, 1.1f, amount); } } }
    /**
     * Four bands at elevations of 10, 33.3, 56.7 and 80 degrees. Each band has radius r·cos and
     * height r·sin, giving 12 rotating points on a sphere of radius r.
     */
    private static void dome(LivingEntity e, Location c, double r, Color color, int amount, long t) { for (int band = 0; band < 4; band++) { double yaw = Math.toRadians(10 + 70 * band / 3.0); double rr = r * Math.cos(yaw); double y = r * Math.sin(yaw); for (int i = 0; i < 12; i++) { double a = Math.PI * 2 * i / 12 + t * 0.05; dust(e, c.clone().add(Math.cos(a) * rr, y, Math.sin(a) * rr), color, 1f, amount); } } }
    /**
     * Two posts at x = ±width rise to 75% of height, topped by an 11-point half-ellipse with
     * vertical radius 0.55·width. Everything lies in the x-y plane at z=0, so the gate faces a
     * fixed world axis.
     */
    private static void arch(LivingEntity e, Location c, double width, double height, Color color, int amount) { for (int side : new int[]{-1, 1}) for (double y = 0; y <= height * 0.75; y += 0.3) dust(e, c.clone().add(side * width, y, 0), color, 1.2f, amount); for (int i = 0; i <= 10; i++) { double a = Math.PI * i / 10.0; dust(e, c.clone().add(Math.cos(a) * width, height * 0.75 + Math.sin(a) * width * 0.55, 0), color, 1.2f, amount); } }
    /**
     * Vertical columns of points from 0.3 to 2.0, spaced 0.55 apart, rotated by the given phase.
     */
    private static void runes(LivingEntity e, Location c, double r, int n, Color color, int amount, double phase) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n + phase; for (double y = 0.3; y <= 2.0; y += 0.55) dust(e, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), color, 1.3f, amount); } }
    /**
     * Consecutive points are rotated 2.399963 rad apart. Radius fractions cycle through (i % 7)/7
     * + 0.2, from 0.2 to about 1.06 of radius. Heights drift upward and wrap modulo height.
     */
    private static void scatter(LivingEntity e, Location c, double radius, double height, int n, Color color, int amount, long t) { for (int i = 0; i < n; i++) { double a = i * 2.399963 + t * 0.03; double rr = radius * ((i % 7) / 7.0 + 0.2); double y = (t * 0.06 + i * 0.29) % height; dust(e, c.clone().add(Math.cos(a) * rr, y, Math.sin(a) * rr), color, 0.9f, amount); } }
    /**
     * Twelve points trail the head by 0.18 rad each and bob between heights 0.8 and 2.4. Their
     * size shrinks from 1.3 to 0.53 along the tail.
     */
    private static void comet(LivingEntity e, Location c, double r, Color color, int amount, long t) { for (int i = 0; i < 12; i++) { double a = t * 0.16 - i * 0.18; double y = 1.6 + Math.sin(a) * 0.8; float size = 1.3f - i * 0.07f; dust(e, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), color, Math.max(0.4f, size), amount); } }
    /**
     * Adding y to the angle twists the strands into a spiral. One END_ROD per point with no spread
     * or speed.
     */
    private static void column(LivingEntity e, Location c, double r, double height, int strands, double phase) { for (double y = 0; y <= height; y += 0.3) for (int i = 0; i < strands; i++) { double a = Math.PI * 2 * i / strands + phase + y; e.getWorld().spawnParticle(Particle.END_ROD, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), 1, 0, 0, 0, 0); } }
    /**
     * Vertical END_ROD rods from y=0 to height in 0.5 steps, with count 1 per point.
     */
    private static void rods(LivingEntity e, Location c, double r, int n, double height, double phase) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n + phase; for (double y = 0; y <= height; y += 0.5) e.getWorld().spawnParticle(Particle.END_ROD, c.clone().add(Math.cos(a) * r, y, Math.sin(a) * r), 1, 0, 0, 0, 0); } }
    /**
     * Each spike starts at radius 0.4r+0.3 and leans outward to about 0.4r+1.6. It climbs 1.1
     * blocks per block of reach, from height 1.33 upward.
     */
    private static void rodSpikes(LivingEntity e, Location c, double r, int n, double phase) { for (int i = 0; i < n; i++) { double a = Math.PI * 2 * i / n + phase; for (double d = 0.3; d <= 1.6; d += 0.28) e.getWorld().spawnParticle(Particle.END_ROD, c.clone().add(Math.cos(a) * (r * 0.4 + d), 1.0 + d * 1.1, Math.sin(a) * (r * 0.4 + d)), 1, 0, 0, 0, 0); } }
    /**
     * Six points on a 0.22-radius circle in the x-y plane around the given location, which callers
     * already offset.
     */
    private static void cluster(LivingEntity e, Location c, Color color, int amount) { for (int i = 0; i < 6; i++) { double a = Math.PI * 2 * i / 6; dust(e, c.clone().add(Math.cos(a) * 0.22, Math.sin(a) * 0.22, 0), color, 1.4f, amount); } }
    /**
     * Every colored point passes through here. Zero offset and speed stack all amount particles on
     * the exact location.
     */
    private static void dust(LivingEntity e, Location loc, Color color, float size, int amount) { e.getWorld().spawnParticle(Particle.DUST, loc, amount, 0, 0, 0, 0, new Particle.DustOptions(color, size)); }
}
