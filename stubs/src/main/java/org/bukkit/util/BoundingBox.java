// Stand-in for the Paper/Bukkit API (org.bukkit.util.BoundingBox): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

/** Axis-aligned box; mutators change this box and return it. */
public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); maxX = Math.max(x1, x2);
        minY = Math.min(y1, y2); maxY = Math.max(y1, y2);
        minZ = Math.min(z1, z2); maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }
    public double getCenterX() { return minX + getWidthX() / 2; }
    public double getCenterY() { return minY + getHeight() / 2; }
    public double getCenterZ() { return minZ + getWidthZ() / 2; }
    public Vector getCenter() { return new Vector(getCenterX(), getCenterY(), getCenterZ()); }

    /** Grows each side by the given amount; a side shrunk past the other collapses to their midpoint. */
    public BoundingBox expand(double negX, double negY, double negZ, double posX, double posY, double posZ) {
        // When a side is shrunk past the other, this stub puts both at the midpoint of the new
        // bounds, while Bukkit snaps to the new min or max or to the old centre: a 0..4 box shrunk
        // by 5 on the min side only becomes 5..5 in Bukkit but 4.5..4.5 here.
        double[] x = span(minX - negX, maxX + posX), y = span(minY - negY, maxY + posY), z = span(minZ - negZ, maxZ + posZ);
        minX = x[0]; maxX = x[1]; minY = y[0]; maxY = y[1]; minZ = z[0]; maxZ = z[1];
        return this;
    }

    private static double[] span(double lo, double hi) {
        if (lo > hi) {
            double mid = (lo + hi) / 2;
            return new double[] {mid, mid};
        }
        return new double[] {lo, hi};
    }

    public BoundingBox expand(double x, double y, double z) { return expand(x, y, z, x, y, z); }
    public BoundingBox expand(double expansion) { return expand(expansion, expansion, expansion); }

    public BoundingBox union(BoundingBox o) {
        return resize(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public BoundingBox shift(double x, double y, double z) {
        minX += x; maxX += x; minY += y; maxY += y; minZ += z; maxZ += z;
        return this;
    }

    /** True when the interiors intersect (touching faces do not overlap). */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Min faces inclusive, max faces exclusive. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector v) { return contains(v.getX(), v.getY(), v.getZ()); }

    /**
     * Slab test of the ray {@code start + t*dir} (dir normalised) against this box for 0 <= t <= maxDistance.
     * From outside, the entry point and face; from inside (entry behind the start), the exit point
     * and face, however far; null on a miss.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // A zero direction returns null here, while Bukkit rejects it with
        // IllegalArgumentException.
        if (maxDistance < 0 || direction.lengthSquared() == 0) return null;
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
        BlockFace enterFace = null, exitFace = null;
        for (int a = 0; a < 3; a++) {
            if (d[a] == 0) {
                if (s[a] < lo[a] || s[a] > hi[a]) return null;
                continue;
            }
            double t1 = (lo[a] - s[a]) / d[a], t2 = (hi[a] - s[a]) / d[a];
            BlockFace f1 = faces[a][0], f2 = faces[a][1];
            if (t1 > t2) {
                double t = t1; t1 = t2; t2 = t;
                BlockFace f = f1; f1 = f2; f2 = f;
            }
            if (t1 > tEnter) { tEnter = t1; enterFace = f1; }
            if (t2 < tExit) { tExit = t2; exitFace = f2; }
            if (tEnter > tExit) return null;
        }
        if (tExit < 0 || tEnter > maxDistance) return null;
        boolean inside = tEnter < 0;
        double t = inside ? tExit : tEnter;
        return new RayTraceResult(dir.multiply(t).add(start), inside ? exitFace : enterFace);
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the doubles with ==, so 0.0 equals -0.0 and a NaN coordinate never matches,
        // unlike Bukkit, which compares their bit patterns.
        return obj instanceof BoundingBox o && minX == o.minX && minY == o.minY && minZ == o.minZ
                && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY
                + ", maxZ=" + maxZ + "]";
    }
}
