/*
 * Shared movement helpers for the checks: motion constants with a one-step vertical prediction,
 * block and entity probes, a small rolling state object, and a scheduled watcher for players who
 * stay still in unsupported air. The probes are stateless and read world blocks around a Location
 * to decide whether a spot is supported, colliding, slippery or under physics-changing blocks and
 * effects. A null world is answered as supported or altered by the exemption probes and as no wall
 * or no slipperiness by the others. Track is plain mutable data owned by its caller, while
 * IdleAirWatcher keeps concurrent maps keyed by player UUID and one repeating entity task per
 * player.
 */
package org.braretec.goatanticheat.check.movement;

public final class MovementPhysics {

    private MovementPhysics() {}

    /**
     * Rolling state over the last two moves: dy1 and g1 hold the newest delta Y and ground flag,
     * dy2 and g2 the one before, and h1 the newest horizontal distance. n counts pushes up to 8,
     * so callers can require a minimum history.
     */
    public static final class Track {
        public double dy1, dy2, h1;
        public boolean g1, g2;
        public int n, streak;
        public long lastNanos, lastFlagNanos;
        public int sparse;

        /**
         * lastFlagNanos is left untouched, so a flag cooldown outlives a clear.
         */
        public void clear() {
            dy1 = 0; dy2 = 0; h1 = 0;
            g1 = false; g2 = false;
            n = 0; streak = 0;
            lastNanos = 0; sparse = 0;
        }

        /**
         * The newest values shift into the older slots before the new ones are stored.
         */
        public void push(double dy, double horiz, boolean hasGround, long nanos) {
            dy2 = dy1; dy1 = dy; h1 = horiz;
            g2 = g1; g1 = hasGround; lastNanos = nanos;
            if (n < 8) n++;
        }

        /**
         * True only with at least two samples and no ground now or in either stored move;
         * groundStable is the mirror case.
         */
        public boolean airStable(boolean hasGround) {
            return n >= 2 && !hasGround && !g1 && !g2;
        }

        public boolean groundStable(boolean hasGround) {
            return n >= 2 && hasGround && g1 && g2;
        }

        /**
         * The first call passes because lastFlagNanos starts at 0, and a passing call stamps the
         * time. With cooldownMs 500, a second call 300 ms later returns false and does not restart
         * the cooldown.
         */
        public boolean flagReady(long nowNanos, long cooldownMs) {
            if (lastFlagNanos != 0 && nowNanos - lastFlagNanos < cooldownMs * 1_000_000L) return false;
            lastFlagNanos = nowNanos;
            return true;
        }
    }

    public static final double GRAVITY = 0.08;
    public static final double AIR_DRAG_Y = 0.98;
    public static final double AIR_DRAG_XZ = 0.91;
    public static final double AIR_ACCEL_MAX = 0.026;
    public static final double SPRINT_JUMP_BOOST = 0.2;

    public static final double GROUND_FRICTION = 0.546;
    public static final double GROUND_ACCEL_SPRINT = 0.13;

    /**
     * Vertical speed of the next airborne tick: subtract gravity, then apply drag, e.g. 0.42 gives
     * (0.42 - 0.08) * 0.98 = 0.3332.
     */
    public static double predictDeltaY(double previous_dy) {
        return (previous_dy - GRAVITY) * AIR_DRAG_Y;
    }

    /**
     * Looks for any collision box under a 0.6-wide footprint centred on loc, scanning the block at
     * foot level and the two below it. A box counts when its top is no more than tol below the
     * feet and its bottom no more than 0.6 above them. With feet at Y 64.0 and tol 0.3, a full
     * block at Y 63 (top 64.0) supports, but a bottom slab at Y 63 (top 63.5) does not.
     */
    public static boolean hasSupport(org.bukkit.Location loc, double tol) {
        org.bukkit.World world = loc.getWorld();
        if (world == null) return true;
        final double HALF = 0.3;
        double px = loc.getX(), py = loc.getY(), pz = loc.getZ();
        int minBX = (int) Math.floor(px - HALF), maxBX = (int) Math.floor(px + HALF);
        int minBZ = (int) Math.floor(pz - HALF), maxBZ = (int) Math.floor(pz + HALF);
        // The small offset keeps feet that rest on a block top but compute as e.g. 63.99999 in
        // block 64 rather than 63.
        int topBY = (int) Math.floor(py + 0.0001);
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int bz = minBZ; bz <= maxBZ; bz++) {
                for (int by = topBY; by >= topBY - 2; by--) {
                    org.bukkit.block.Block block = world.getBlockAt(bx, by, bz);
                    org.bukkit.Material material = block.getType();
                    if (material.isAir()) continue;
                    org.bukkit.util.VoxelShape shape = block.getCollisionShape();
                    for (org.bukkit.util.BoundingBox box : shape.getBoundingBoxes()) {
                        double top = by + box.getMaxY();
                        if (top < py - tol) continue;
                        if (by + box.getMinY() > py + 0.6) continue;
                        double minX = bx + box.getMinX(), maxX = bx + box.getMaxX();
                        double minZ = bz + box.getMinZ(), maxZ = bz + box.getMaxZ();
                        // Comparisons are strict, so a box that only touches the footprint edge
                        // gives no support.
                        if (maxX > px - HALF && minX < px + HALF && maxZ > pz - HALF && minZ < pz + HALF) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests an axis-aligned box against the collision shapes of every block it spans. Edges are
     * exclusive, so a box resting flush on a floor or against a wall reports no collision.
     */
    public static boolean boxHasCollision(org.bukkit.World world,
                                          double minX, double minY, double minZ,
                                          double maxX, double maxY, double maxZ) {
        int x0 = (int) Math.floor(minX), x1 = (int) Math.floor(maxX);
        int y0 = (int) Math.floor(minY), y1 = (int) Math.floor(maxY);
        int z0 = (int) Math.floor(minZ), z1 = (int) Math.floor(maxZ);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    org.bukkit.block.Block block = world.getBlockAt(bx, by, bz);
                    if (block.getType().isAir()) continue;
                    org.bukkit.util.VoxelShape shape = block.getCollisionShape();
                    for (org.bukkit.util.BoundingBox sb : shape.getBoundingBoxes()) {
                        if (bx + sb.getMaxX() <= minX || bx + sb.getMinX() >= maxX) continue;
                        if (by + sb.getMaxY() <= minY || by + sb.getMinY() >= maxY) continue;
                        if (bz + sb.getMaxZ() <= minZ || bz + sb.getMinZ() >= maxZ) continue;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exact materials first, then any material whose name contains one of the listed fragments,
     * ends in _BED, or is BIG_DRIPLEAF.
     */
    public static boolean isPhysicsBlock(org.bukkit.Material m) {
        if (m == org.bukkit.Material.WATER
                || m == org.bukkit.Material.LAVA
                || m == org.bukkit.Material.BUBBLE_COLUMN
                || m == org.bukkit.Material.COBWEB
                || m == org.bukkit.Material.SWEET_BERRY_BUSH
                || m == org.bukkit.Material.POWDER_SNOW
                || m == org.bukkit.Material.HONEY_BLOCK
                || m == org.bukkit.Material.SLIME_BLOCK
                || m == org.bukkit.Material.LADDER
                || m == org.bukkit.Material.VINE) return true;
        String name = m.name();
        return name.contains("SCAFFOLDING") || name.contains("VINES") || name.contains("KELP")
                || name.contains("SEAGRASS") || name.contains("PISTON")
                || name.endsWith("_BED") || name.equals("BIG_DRIPLEAF");
    }

    public static boolean altersPhysics(org.bukkit.entity.Player player, org.bukkit.Location loc) {
        return altersPhysics(player, loc, false);
    }

    /**
     * Levitation or slow falling always counts. Otherwise it scans the block column at loc from
     * one below to one above, then honey blocks beside the player at foot and head height. With
     * ignore_liquid_below, water or lava in the block under the feet alone does not count.
     */
    public static boolean altersPhysics(org.bukkit.entity.Player player,
                                        org.bukkit.Location loc,
                                        boolean ignore_liquid_below) {
        if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.LEVITATION)
                || player.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOW_FALLING)) {
            return true;
        }
        if (hasJumpBoostLike(player)) return false;
        org.bukkit.World world = loc.getWorld();
        if (world == null) return true;
        int bx = loc.getBlockX(), y = loc.getBlockY(), bz = loc.getBlockZ();
        for (int dy = -1; dy <= 1; dy++) {
            org.bukkit.Material m = world.getBlockAt(bx, y + dy, bz).getType();
            if (dy == -1 && ignore_liquid_below
                    && (m == org.bukkit.Material.WATER || m == org.bukkit.Material.LAVA)) continue;
            if (isPhysicsBlock(m)) return true;
        }
        int[][] adjacent = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] a : adjacent) {
            for (int dy = 0; dy <= 1; dy++) {
                if (world.getBlockAt(bx + a[0], y + dy, bz + a[1]).getType()
                        == org.bukkit.Material.HONEY_BLOCK) return true;
            }
        }
        return false;
    }

    private static boolean hasJumpBoostLike(org.bukkit.entity.Player player) {
        return false;
    }

    public static boolean nearSupportingEntity(org.bukkit.entity.Player player) {
        // Any vehicle or shulker within 1.3 blocks horizontally and 2.2 vertically counts as
        // possible support.
        for (org.bukkit.entity.Entity entity : player.getNearbyEntities(1.3, 2.2, 1.3)) {
            if (entity instanceof org.bukkit.entity.Vehicle
                    || entity instanceof org.bukkit.entity.Shulker) return true;
        }
        return false;
    }

    /**
     * Checks the four horizontal neighbours at foot and head height for a solid material; diagonal
     * blocks are not checked.
     */
    public static boolean againstSolidWall(org.bukkit.Location loc) {
        org.bukkit.World world = loc.getWorld();
        if (world == null) return false;
        int bx = loc.getBlockX(), y = loc.getBlockY(), bz = loc.getBlockZ();
        int[][] adjacent = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] a : adjacent) {
            if (world.getBlockAt(bx + a[0], y, bz + a[1]).getType().isSolid()) return true;
            if (world.getBlockAt(bx + a[0], y + 1, bz + a[1]).getType().isSolid()) return true;
        }
        return false;
    }

    public static boolean isSlippery(org.bukkit.Material m) {
        // Slime plus every material whose name ends in ICE.
        return m == org.bukkit.Material.SLIME_BLOCK || m.name().endsWith("ICE");
    }

    /**
     * Samples nine points at offsets of -0.3, 0 and 0.3 around the feet, so standing across the
     * edge of a slippery block is still caught.
     */
    public static boolean slipperyBelow(org.bukkit.Location loc) {
        org.bukkit.World world = loc.getWorld();
        if (world == null) return false;
        double[] offsets = {-0.3, 0.0, 0.3};
        // Half a block down lands in the block under the feet, e.g. feet at Y 64.0 sample Y 63.
        int by = (int) Math.floor(loc.getY() - 0.5);
        for (double ox : offsets) {
            for (double oz : offsets) {
                if (isSlippery(world.getBlockAt((int) Math.floor(loc.getX() + ox), by,
                        (int) Math.floor(loc.getZ() + oz)).getType())) return true;
            }
        }
        return false;
    }

            /**
             * Runs one repeating sampler per player that fires when a Suspect keeps reporting the
             * player in unsupported air without moving. The callbacks given on the first touch
             * stay in effect until remove.
             */
            public static final class IdleAirWatcher {
        public interface Hit { void on(org.bukkit.entity.Player player, String detail); }
        public interface Suspect { String test(org.bukkit.entity.Player player, org.bukkit.Location loc); }

        /**
         * A player with an entry here already has a sampler running.
         */
        private final java.util.Map<java.util.UUID, org.braretec.goatanticheat.scheduler.GoatScheduledTask> tasks
                = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Per player: x, y, z of the first suspect sample in the current run, plus the run's
         * sample count.
         */
        private final java.util.Map<java.util.UUID, double[]> anchors
                = new java.util.concurrent.ConcurrentHashMap<>();
        private final int periodTicks;
        private final int needed;
        private final double radius;

        public IdleAirWatcher(int periodTicks, int needed, double radius) {
            this.periodTicks = periodTicks;
            this.needed = needed;
            this.radius = radius;
        }

        /**
         * Starts the sampler on the first call and does nothing while one exists; the scheduler
         * also receives remove as a second callback. If two calls race, putIfAbsent keeps the
         * first task and the extra one is cancelled.
         */
        public void touch(org.bukkit.entity.Player player, Suspect suspect, Hit on_suspect) {
            java.util.UUID uuid = player.getUniqueId();
            if (tasks.containsKey(uuid)) return;
            org.braretec.goatanticheat.scheduler.GoatScheduledTask task =
                    org.braretec.goatanticheat.scheduler.GoatSchedulerProvider.get()
                            .runEntityTaskRepeating(
                                    org.braretec.goatanticheat.core.GoatAntiCheat.getInstance(),
                                    player,
                                    () -> sample(player, uuid, suspect, on_suspect),
                                    () -> remove(uuid),
                                    periodTicks, periodTicks);
            if (task != null && tasks.putIfAbsent(uuid, task) != null) task.cancel();
        }

        private void sample(org.bukkit.entity.Player player, java.util.UUID uuid,
                            Suspect suspect, Hit on_suspect) {
            // A player who is no longer online stops their own sampler.
            if (!player.isOnline()) { remove(uuid); return; }
            org.bukkit.Location loc = player.getLocation();
            String detail = null;
            // The suspect test runs only for a player who could be falling normally: no flight,
            // vehicle, glide, swim, water, sleep, death, creative or spectator mode, exemption,
            // block support within 0.05, or nearby vehicle or shulker.
            if (!player.getAllowFlight()
                    && !player.isInsideVehicle() && !player.isGliding()
                    && !player.isSwimming() && !player.isInWater()
                    && !player.isSleeping() && !player.isDead()
                    && player.getGameMode() != org.bukkit.GameMode.CREATIVE
                    && player.getGameMode() != org.bukkit.GameMode.SPECTATOR
                    && !org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(uuid)
                    && !hasSupport(loc, 0.05)
                    && !nearSupportingEntity(player)) {
                detail = suspect.test(player, loc);
            }
            double[] anchor = anchors.get(uuid);
            // Any sample without a detail breaks the run, so hits must be consecutive.
            if (detail == null) { anchors.remove(uuid); return; }
            // Start a new anchor when none exists, it is NaN, or the player left the radius.
            if (anchor == null || anchor[0] != anchor[0]
                    || Math.abs(loc.getX() - anchor[0]) > radius
                    || Math.abs(loc.getY() - anchor[1]) > radius
                    || Math.abs(loc.getZ() - anchor[2]) > radius) {
                anchors.put(uuid, new double[] { loc.getX(), loc.getY(), loc.getZ(), 1 });
                return;
            }
            // With needed 4, the anchoring sample sets the count to 1 and the third following
            // sample within radius reaches 4 and fires. The anchor is then dropped, so counting
            // starts over.
            anchor[3]++;
            if (anchor[3] >= needed) {
                anchors.remove(uuid);
                on_suspect.on(player, detail);
            }
        }

        /**
         * Works whether or not a sampler exists, and clearing the task entry lets a later touch
         * start a new one.
         */
        public void remove(java.util.UUID uuid) {
            anchors.remove(uuid);
            org.braretec.goatanticheat.scheduler.GoatScheduledTask task = tasks.remove(uuid);
            if (task != null) task.cancel();
        }
    }

}
