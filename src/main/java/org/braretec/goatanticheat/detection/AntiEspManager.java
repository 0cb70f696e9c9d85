package org.braretec.goatanticheat.detection;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.WrappedBlockData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.alert.DiscordWebhook;
import org.braretec.goatanticheat.check.misc.ClientIdentify;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.util.SmallCaps;

public class AntiEspManager implements Listener {

    private static final AntiEspManager INSTANCE = new AntiEspManager();

    public static AntiEspManager getInstance() {
        return INSTANCE;
    }

    private AntiEspManager() {}

    private static final long SCAN_PERIOD_TICKS = 10L;
    private static final double SCAN_RADIUS_BLOCKS = 100.0;
    private static final double HIDE_DISTANCE_BLOCKS = 15.0;
    private static final double CHUNK_SCAN_MARGIN_BLOCKS = 16.0;

    /**
     * One repeating scan task per tracked player. Its key set is what trackedPlayerCount,
     * setEnabled and shutdown treat as tracked.
     */
    private final Map<UUID, GoatScheduledTask> tasks = new ConcurrentHashMap<>();
    /**
     * Maps a viewer UUID to the players this class has currently hidden from that viewer.
     */
    private final Map<UUID, Set<UUID>> currentlyHiddenFrom = new ConcurrentHashMap<>();
    /**
     * Maps a viewer UUID to the block positions where a fake block was sent to that viewer and not
     * yet replaced by the real one.
     */
    private final Map<UUID, Set<HiddenBlockIndex.BlockCoord>> currentlyFakeFor = new ConcurrentHashMap<>();

    private static final String HIDDEN_BLOCKS_PATH = "anti_esp_base.hidden_blocks";

    public boolean isEnabled() {
        return ConfigManager.getInstance().getConfig().getBoolean("anti_esp_base.enabled", false);
    }

    public Set<Material> getHiddenBlocks() {
        List<String> saved = ConfigManager.getInstance().getConfig().getStringList(HIDDEN_BLOCKS_PATH);
        Set<Material> result = EnumSet.noneOf(Material.class);
        for (String name : saved) {
            Material material = Material.matchMaterial(name);
            if (material != null) result.add(material);
        }
        return result;
    }

    public boolean isHiddenBlock(Material material) {
        return getHiddenBlocks().contains(material);
    }

    public void toggleHiddenBlock(Material material) {
        Set<Material> current = getHiddenBlocks();
        // Set.add returns false when the material is already listed, so one call adds an absent
        // material and removes a present one.
        if (!current.add(material)) {
            current.remove(material);
        }
        // Names are stored sorted alphabetically, so the saved list has a fixed order.
        List<String> asNames = current.stream()
                .map(Material::name)
                .sorted()
                .toList();
        ConfigManager.getInstance().setAndSave(HIDDEN_BLOCKS_PATH, asNames);
        // Runs after the save, so HiddenBlockIndex is invalidated once the new list is in place.
        HiddenBlockIndex.getInstance().invalidateAll();
    }

    public int trackedPlayerCount() {
        return tasks.size();
    }

    public void setEnabled(boolean enabled) {
        ConfigManager.getInstance().setAndSave("anti_esp_base.enabled", enabled);
        // startTracking skips players that already have a task, so enabling twice schedules no
        // duplicates.
        if (enabled) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                startTracking(p);
            }
        } else {
            // Iterates a copy because stopTracking removes each key from tasks during the loop.
            for (UUID id : Set.copyOf(tasks.keySet())) {
                stopTracking(id);
            }
        }
    }

    public void shutdown() {
        for (UUID id : Set.copyOf(tasks.keySet())) {
            stopTracking(id);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Players who join while the feature is off are only picked up by a later
        // setEnabled(true), which walks the online players.
        if (isEnabled()) {
            startTracking(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The reported view mode is dropped, so a returning player starts unreported.
        reportedViewMode.remove(event.getPlayer().getUniqueId());
        stopTracking(event.getPlayer().getUniqueId());

        UUID quitId = event.getPlayer().getUniqueId();
        // The quitting player is shown again to and dropped from every viewer's hidden set. Their
        // own hidden and fake state was already cleared by stopTracking.
        for (Map.Entry<UUID, Set<UUID>> entry : currentlyHiddenFrom.entrySet()) {
            if (entry.getValue().remove(quitId)) {
                Player viewer = Bukkit.getPlayer(entry.getKey());
                if (viewer != null) viewer.showPlayer(GoatAntiCheat.getInstance(), event.getPlayer());
            }
        }
        currentlyFakeFor.remove(quitId);
    }


    private void startTracking(Player player) {
        UUID id = player.getUniqueId();
        // Keeps a second repeating task from being scheduled for the same player.
        if (tasks.containsKey(id)) return;

        // The first scan runs after 10 ticks and then every 10 ticks. stopTracking is handed to
        // the scheduler as the second callback next to the scan.
        GoatScheduledTask task = GoatSchedulerProvider.get().runEntityTaskRepeating(
                GoatAntiCheat.getInstance(), player,
                () -> scanCycle(player),
                () -> stopTracking(id),
                SCAN_PERIOD_TICKS, SCAN_PERIOD_TICKS);
        tasks.put(id, task);
        // Creates the hidden set up front, so this player's entry exists before the first scan.
        currentlyHiddenFrom.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
    }

    private void stopTracking(UUID playerId) {
        // Clears the still timer and the still alert, so tracking the player again starts counting
        // from zero.
        stillTrack.remove(playerId);
        stillGoatAlerted.remove(playerId);

        GoatScheduledTask task = tasks.remove(playerId);
        if (task != null) task.cancel();

        Player player = Bukkit.getPlayer(playerId);
        Set<UUID> hidden = currentlyHiddenFrom.remove(playerId);
        // Shows each pair to each other in both directions. Players who have gone offline are
        // skipped and simply dropped along with the set.
        if (player != null && hidden != null) {
            for (UUID otherId : hidden) {
                Player other = Bukkit.getPlayer(otherId);
                if (other != null) {
                    player.showPlayer(GoatAntiCheat.getInstance(), other);
                    other.showPlayer(GoatAntiCheat.getInstance(), player);
                }
            }
        }

        // Fakes are undone by resending each position's real type, read from the world at this
        // moment. Positions that do not resolve to a block are skipped.
        Set<HiddenBlockIndex.BlockCoord> fake = currentlyFakeFor.remove(playerId);
        if (player != null && fake != null) {
            for (HiddenBlockIndex.BlockCoord pos : fake) {
                Block block = pos.toBlock();
                if (block != null) sendBlockChange(player, block, block.getType());
            }
        }
    }


    private void scanCycle(Player player) {
        try {
            doScanCycle(player);
        } catch (Exception error) {
            GoatAntiCheat.getInstance().getLogger().warning(
                    "[AntiEspBase] scanCycle error for " + player.getName() + ": " + error);
        }
        try {
            doBlockObfuscationCycle(player);
        } catch (Exception error) {
            GoatAntiCheat.getInstance().getLogger().warning(
                    "[AntiEspBase] block obfuscation cycle error for " + player.getName() + ": " + error);
        }
    }

    /**
     * Holds, per player, the last recorded x, y and z and the time in ms of their last real move.
     */
    private final Map<UUID, double[]> stillTrack = new ConcurrentHashMap<>();
    /**
     * Holds players already alerted for standing still, so the alert fires once per still period.
     */
    private final Set<UUID> stillGoatAlerted = ConcurrentHashMap.newKeySet();
    /**
     * Holds players whose client reported full view. A reported player's visibility radius is
     * capped at 32 blocks.
     */
    private final Set<UUID> reportedViewMode = ConcurrentHashMap.newKeySet();

    public void setReportedViewMode(UUID playerId, boolean fullView) {
        if (fullView) reportedViewMode.add(playerId);
        else reportedViewMode.remove(playerId);
    }

    /**
     * The first call records the position and returns false. Later calls compare the squared
     * distance with 0.0025, so moves of up to 0.05 blocks count as standing still. A move of 0.04
     * blocks gives 0.0016 and keeps the timer, while a larger move resets position and time. The
     * method returns true once the player has stayed within that range for staySeconds.
     */
    private boolean isStill(Player player, long nowMs, double staySeconds) {
        Location l = player.getLocation();
        double[] t = stillTrack.get(player.getUniqueId());
        if (t == null) {
            stillTrack.put(player.getUniqueId(), new double[]{l.getX(), l.getY(), l.getZ(), nowMs});
            return false;
        }
        double dx = l.getX() - t[0], dy = l.getY() - t[1], dz = l.getZ() - t[2];
        if (dx * dx + dy * dy + dz * dz > 0.0025) {
            t[0] = l.getX(); t[1] = l.getY(); t[2] = l.getZ(); t[3] = nowMs;
            return false;
        }
        return nowMs - t[3] >= staySeconds * 1000.0;
    }

    private void doScanCycle(Player player) {
        // Exits when the feature is off, even though the task keeps running until stopTracking
        // cancels it.
        if (!isEnabled() || !player.isOnline()) return;

        UUID id = player.getUniqueId();
        Set<UUID> hidden = currentlyHiddenFrom.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());

        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        // A value of zero or below turns off the distance cap applied further down.
        double maxDist = cfg.getDouble("anti_esp_base.max_player_distance", 128.0);

        boolean stillOn = cfg.getBoolean("anti_esp_base.still_view.enabled", true);
        double stillSecs = cfg.getDouble("anti_esp_base.still_view.seconds", 10.0);
        double stillRadius = cfg.getDouble("anti_esp_base.still_view.radius", 64.0);
        boolean still = stillOn && isStill(player, System.currentTimeMillis(), stillSecs);
        boolean reported = reportedViewMode.contains(id);

        // The alert needs a player in ClientIdentify.GOAT_USERS who is standing still, has not
        // reported a view mode and has the alert enabled in config.
        if (still && !reported
                && ClientIdentify.GOAT_USERS.contains(id)
                && cfg.getBoolean("features.client-identify.alert-still-goat", true)) {
            // add returns true only on the first still scan. Moving clears the entry in the branch
            // below, which arms the alert again.
            if (stillGoatAlerted.add(id)) {
                String line = AlertStyle.legacyPrefix()
                        + "§d★ §f" + SmallCaps.of(player.getName())
                        + " §7" + SmallCaps.of("dùng GoatClient và đứng yên")
                        + " §f" + (int) stillSecs + "s §8(§7" + SmallCaps.of("nghi bật Freecam, client cũ không tự khai") + "§8)";
                GoatAntiCheat.getInstance().getAlertManager().broadcastAlert(line);
                DiscordWebhook.event("join",
                        "👁 " + player.getName() + " nghi Freecam",
                        "Dùng GoatClient và đứng yên " + (int) stillSecs + "s (client cũ không tự khai trạng thái)",
                        0x9B59B6,
                        player.getName(), "👤 Player", "`" + player.getName() + "`",
                        "🧩 Client", "`GoatClient`");
            }
        } else if (!still) {
            stillGoatAlerted.remove(id);
        }

        // With default config, a moving player gets Double.MAX_VALUE capped to 128, a still player
        // gets 64, and a reported player gets min(64, 32) = 32.
        double radius = reported ? Math.min(stillRadius, 32.0)
                : still ? stillRadius
                : Double.MAX_VALUE;
        if (maxDist > 0) radius = Math.min(radius, maxDist);

        Location me = player.getLocation();
        List<Player> candidates;
        // If the world's player list throws, the scan searches a 100-block box around the player
        // instead.
        try {
            candidates = new ArrayList<>(player.getWorld().getPlayers());
        } catch (Throwable t) {
            candidates = new ArrayList<>();
            for (Entity e : player.getNearbyEntities(100, 100, 100)) {
                if (e instanceof Player p) candidates.add(p);
            }
        }

        for (Player other : candidates) {
            if (other.getUniqueId().equals(id)) continue;

            boolean visible;
            try {
                // Players in another world are left as they are, neither hidden nor shown.
                if (!other.getWorld().equals(player.getWorld())) continue;
                // With a radius of 128, a player 110 blocks away is shown without a raytrace, one
                // at 50 blocks only with clear sight, and one at 130 blocks is hidden.
                double dist = other.getLocation().distance(me);
                // Line of sight is only raytraced within the scan radius; farther players stay visible
                visible = dist <= radius
                        && (dist > SCAN_RADIUS_BLOCKS || hasClearLineOfSight(player, other));
            } catch (Throwable t) {
                // An error for one candidate skips only that candidate.
                continue;
            }

            // Hide and show calls are sent only when the state changes, so a player whose
            // visibility stays the same costs no call per scan.
            boolean isCurrentlyHidden = hidden.contains(other.getUniqueId());

            if (visible && isCurrentlyHidden) {
                player.showPlayer(GoatAntiCheat.getInstance(), other);
                hidden.remove(other.getUniqueId());
            } else if (!visible && !isCurrentlyHidden) {
                player.hidePlayer(GoatAntiCheat.getInstance(), other);
                hidden.add(other.getUniqueId());
            }
        }
    }

    private boolean hasClearLineOfSight(Player from, Player to) {
        Location eye = from.getEyeLocation();
        Location targetEye = to.getEyeLocation();
        Vector direction = targetEye.toVector().subtract(eye.toVector());
        double distance = direction.length();
        // Eyes closer than 0.1 blocks count as visible, which also avoids normalizing a
        // zero-length vector.
        if (distance < 0.1) return true;
        direction.normalize();
        // Fluids are ignored, and the final true lets the ray pass through passable blocks. Any
        // other block hit means there is no line of sight.
        RayTraceResult hit = from.getWorld().rayTraceBlocks(
                eye, direction, distance, FluidCollisionMode.NEVER, true);
        return hit == null;
    }


    /**
     * Measures to the block's centre. A block at 10, 64, 10 and a location at 10.5, 64.5, 20.5 are
     * 10 blocks apart.
     */
    private double distanceTo(HiddenBlockIndex.BlockCoord pos, Location loc) {
        double dx = pos.x() + 0.5 - loc.getX();
        double dy = pos.y() + 0.5 - loc.getY();
        double dz = pos.z() + 0.5 - loc.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Positions at y 8 or below are disguised as deepslate, and higher ones as stone.
     */
    private Material fakeMaterialFor(int blockY) {
        return blockY <= DEEPSLATE_MAX_Y ? Material.DEEPSLATE : Material.STONE;
    }

    private static final int DEEPSLATE_MAX_Y = 8;

    private void doBlockObfuscationCycle(Player player) {
        if (!isEnabled() || !player.isOnline()) return;
        Set<Material> hiddenMaterials = getHiddenBlocks();
        if (hiddenMaterials.isEmpty()) return;

        UUID id = player.getUniqueId();
        Set<HiddenBlockIndex.BlockCoord> fakeForPlayer =
                currentlyFakeFor.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());

        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world == null) return;

        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives, so
        // block -1 lies in chunk -1.
        int playerChunkX = loc.getBlockX() >> 4;
        int playerChunkZ = loc.getBlockZ() >> 4;
        // ceil(31 / 16) = 2, so a 5 by 5 square of chunks centred on the player is scanned.
        int chunkRadius = (int) Math.ceil((HIDE_DISTANCE_BLOCKS + CHUNK_SCAN_MARGIN_BLOCKS) / 16.0);

        Set<HiddenBlockIndex.BlockCoord> stillRelevant = new HashSet<>();

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                Chunk chunk = world.getChunkAt(playerChunkX + dx, playerChunkZ + dz);
                // Only loaded chunks are scanned.
                if (!chunk.isLoaded()) continue;

                for (HiddenBlockIndex.BlockCoord pos
                        : HiddenBlockIndex.getInstance().getHiddenPositionsInChunk(chunk)) {
                    double distance = distanceTo(pos, loc);
                    // Positions farther than 31 blocks are left as they are this cycle, including
                    // any fake already sent.
                    if (distance > HIDE_DISTANCE_BLOCKS + CHUNK_SCAN_MARGIN_BLOCKS) continue;

                    Block block = pos.toBlock();
                    if (block == null) continue;
                    Material actual = block.getType();

                    // The block no longer has a hidden type. Any fake is replaced with the real
                    // type, and the position is dropped from the index.
                    if (!hiddenMaterials.contains(actual)) {
                        if (fakeForPlayer.remove(pos)) {
                            sendBlockChange(player, block, actual);
                        }
                        HiddenBlockIndex.getInstance().forget(
                                pos.world(), chunk.getX(), chunk.getZ(), pos);
                        continue;
                    }
                    // Collected so the cleanup after the loops keeps these positions.
                    stillRelevant.add(pos);

                    // Within 15 blocks the real block is shown, and from 15 to 31 blocks a fake is
                    // shown. A listed block 20 blocks away gets a fake, and walking to 12 blocks
                    // resends its real type.
                    boolean shouldBeFake = distance > HIDE_DISTANCE_BLOCKS;
                    boolean isSentFake = fakeForPlayer.contains(pos);

                    if (shouldBeFake && !isSentFake) {
                        sendBlockChange(player, block, fakeMaterialFor(pos.y()));
                        fakeForPlayer.add(pos);
                    } else if (!shouldBeFake && isSentFake) {
                        sendBlockChange(player, block, actual);
                        fakeForPlayer.remove(pos);
                    }
                }
            }
        }

        // Positions not seen this cycle are dropped only when their world is missing or their
        // chunk is unloaded. The rest stay recorded as fake.
        fakeForPlayer.removeIf(coord -> {
            if (stillRelevant.contains(coord)) return false;
            World posWorld = Bukkit.getWorld(coord.world());
            return posWorld == null || !posWorld.isChunkLoaded(coord.x() >> 4, coord.z() >> 4);
        });
    }

    /**
     * Sends one block change packet through ProtocolLib, so only this player's client sees
     * displayMaterial and the world itself is unchanged. If no protocol manager exists nothing is
     * sent, and a failure is logged rather than thrown.
     */
    private void sendBlockChange(Player player, Block block, Material displayMaterial) {
        try {
            ProtocolManager manager = GoatAntiCheat.getInstance().getProtocolManager();
            if (manager == null) return;
            PacketContainer packet = manager.createPacket(PacketType.Play.Server.BLOCK_CHANGE);
            packet.getSpecificModifier(BlockPosition.class)
                    .write(0, new BlockPosition(block.getX(), block.getY(), block.getZ()));
            packet.getSpecificModifier(WrappedBlockData.class)
                    .write(0, WrappedBlockData.createData(displayMaterial));
            manager.sendServerPacket(player, packet);
        } catch (Exception error) {
            GoatAntiCheat.getInstance().getLogger().warning("[AntiEspBase] sendBlockChange failed for "
                    + player.getName() + " at " + block.getX() + "," + block.getY() + "," + block.getZ()
                    + ": " + error
                    + " - see AntiEspManager#sendBlockChange javadoc for what is/isn't verified here.");
        }
    }
}
