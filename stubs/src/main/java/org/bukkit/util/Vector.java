// Stand-in for the Paper/Bukkit API (org.bukkit.util.Vector): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    private static final double EPSILON = 0.000001;

    protected double x, y, z;

    public Vector() { }
    public Vector(int x, int y, int z) { this((double) x, y, z); }
    public Vector(float x, float y, float z) { this((double) x, y, z); }
    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }
    public Vector divide(Vector v) { x /= v.x; y /= v.y; z /= v.z; return this; }
    public Vector copy(Vector v) { x = v.x; y = v.y; z = v.z; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(float m) { return multiply((double) m); }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector zero() { x = 0; y = 0; z = 0; return this; }
    public boolean isZero() { return x == 0 && y == 0 && z == 0; }

    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }
    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Angle to {@code o} in radians. */
    public float angle(Vector o) {
        double cos = Math.max(-1, Math.min(1, dot(o) / (length() * o.length())));
        return (float) Math.acos(cos);
    }

    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    /** this = this × o. */
    public Vector crossProduct(Vector o) {
        double nx = y * o.z - o.y * z, ny = z * o.x - o.z * x, nz = x * o.y - o.x * y;
        x = nx; y = ny; z = nz;
        return this;
    }

    public Vector getCrossProduct(Vector o) { return clone().crossProduct(o); }

    /** Scales to length 1 in place (a zero vector becomes NaN, as in the real API). */
    public Vector normalize() {
        double len = length();
        x /= len; y /= len; z /= len;
        return this;
    }

    public boolean isNormalized() { return Math.abs(lengthSquared() - 1) < EPSILON; }

    /** Rotates around the Y axis by {@code angle} radians. */
    public Vector rotateAroundY(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x + sin * z, nz = -sin * x + cos * z;
        x = nx; z = nz;
        return this;
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }
    public Location toLocation(World world, float yaw, float pitch) { return new Location(world, x, y, z, yaw, pitch); }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Vector o && Math.abs(x - o.x) < EPSILON && Math.abs(y - o.y) < EPSILON
                && Math.abs(z - o.z) < EPSILON && getClass().equals(obj.getClass());
    }

    @Override
    public int hashCode() {
        long h = 7;
        h = 79 * h + Double.hashCode(x);
        h = 79 * h + Double.hashCode(y);
        h = 79 * h + Double.hashCode(z);
        return (int) h;
    }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
