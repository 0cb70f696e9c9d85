// Stand-in for the Paper/Bukkit API (org.bukkit.util.Vector): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    private static final double EPSILON = 0.000001;

    protected double x, y, z;

    public Vector(int x, int y, int z) { this((double) x, y, z); }
    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }
    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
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

    public Location toLocation(World world) { return new Location(world, x, y, z); }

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
