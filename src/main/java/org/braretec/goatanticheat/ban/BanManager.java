/*
 * Keeps player bans in memory, keyed by UUID, and mirrors them to bans.yml in the plugin data
 * folder. init creates the single instance, which loads unexpired entries from the file, and
 * getInstance fails until init has run. ban, unban and the removal of an expired record in
 * getActiveBan each change the map and then call save. save rewrites the whole file from the map
 * while holding a lock. A BanRecord holds one ban, and for permanent bans expiresAtMs is -1.
 */
package org.braretec.goatanticheat.ban;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.braretec.goatanticheat.util.GoatBanner;

/**
 * Thread-safe manager for bans.yml. Maintains an in-memory cache that is
 * saved to disk whenever mutated. Expired bans are evicted lazily on
 * {@link #getActiveBan(UUID)} access.
 */
public class BanManager {

    /**
     * Set once by init. Later init calls keep the first instance and ignore their plugin argument.
     */
    private static BanManager instance;

    private final Plugin plugin;
    private final File banFile;
    /**
     * Only save takes this lock, so two full rewrites of bans.yml cannot interleave. The map
     * itself needs no lock.
     */
    private final ReentrantLock fileLock = new ReentrantLock();
    private final ConcurrentHashMap<UUID, BanRecord> bansByUuid = new ConcurrentHashMap<>();

    /**
     * expiresAtMs is an absolute epoch-millisecond time. It is only meaningful when permanent is
     * false.
     */
    public record BanRecord(
            UUID playerId,
            String playerName,
            String reason,
            long createdAtMs,
            long expiresAtMs,
            boolean permanent,
            String staffName
    ) {
        /** Checks whether this ban has expired. Permanent bans never expire. */
        public boolean isExpired() {
            if (permanent) return false;
            // A ban counts as expired from the exact millisecond it ends. A non-permanent record
            // with expiry -1 is always expired.
            return System.currentTimeMillis() >= expiresAtMs;
        }
    }

    private BanManager(Plugin plugin) {
        this.plugin = plugin;
        this.banFile = new File(plugin.getDataFolder(), "bans.yml");
        load();
        // Re-apply the top-of-file brand header.
        GoatBanner.ensureFileHeader(plugin, banFile);
    }

    /**
     * synchronized so that two first calls arriving at once still build only one instance.
     */
    public static synchronized void init(Plugin plugin) {
        if (instance == null) {
            instance = new BanManager(plugin);
        }
    }

    public static BanManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BanManager.init() must be called before getInstance()");
        }
        return instance;
    }

    private void load() {
        // With no file the cache starts empty. The file is created by the first save.
        if (!banFile.exists()) return;

        FileConfiguration config = YamlConfiguration.loadConfiguration(banFile);
        ConfigurationSection bansSection = config.getConfigurationSection("bans");
        if (bansSection == null) return;

        // Only the direct children of "bans" are read, and each key must be a UUID string.
        for (String uuidStr : bansSection.getKeys(false)) {
            try {
                UUID id = UUID.fromString(uuidStr);
                ConfigurationSection entry = bansSection.getConfigurationSection(uuidStr);
                // A key whose value is not a section is skipped without a warning.
                if (entry == null) continue;

                // Missing fields fall back to defaults. A record with no "expires" and no
                // "permanent" gets -1 and false, counts as expired, and is dropped below.
                BanRecord record = new BanRecord(
                        id,
                        entry.getString("name", "Unknown"),
                        entry.getString("reason", "No reason specified"),
                        entry.getLong("created", 0L),
                        entry.getLong("expires", -1L),
                        entry.getBoolean("permanent", false),
                        entry.getString("staff", "Console")
                );

                // Expired entries stay out of the map. save writes only the map, so they disappear
                // from the file at the next save.
                if (!record.isExpired()) {
                    bansByUuid.put(id, record);
                }
            } catch (IllegalArgumentException badUuid) {
                // UUID.fromString rejects the key with IllegalArgumentException. Only that entry
                // is skipped, and loading continues.
                plugin.getLogger().warning("[GoatAC] bans.yml has an invalid UUID key: " + uuidStr + " - skipped.");
            }
        }
    }

    private void save() {
        fileLock.lock();
        try {
            FileConfiguration config = new YamlConfiguration();
            for (BanRecord record : bansByUuid.values()) {
                // Writes the same key layout that load reads, for example bans.<uuid>.reason.
                String base = "bans." + record.playerId();
                config.set(base + ".name", record.playerName());
                config.set(base + ".reason", record.reason());
                config.set(base + ".created", record.createdAtMs());
                config.set(base + ".expires", record.expiresAtMs());
                config.set(base + ".permanent", record.permanent());
                config.set(base + ".staff", record.staffName());
            }
            config.save(banFile);
            // Re-apply the top-of-file brand header on every save.
            GoatBanner.ensureFileHeader(plugin, banFile);
        } catch (IOException e) {
            // The in-memory change stays in place, so the map and the file differ until the next
            // successful save.
            plugin.getLogger().warning("[GoatAC] Failed to save bans.yml: " + e.getMessage());
        } finally {
            fileLock.unlock();
        }
    }

    public void ban(UUID playerId, String playerName, String reason, DurationParser.Result duration, String staffName) {
        long now = System.currentTimeMillis();
        // For example, a one-hour Result at time T gives an expiry of T + 3600000. Permanent bans
        // store -1 instead.
        long expiresAt = duration.permanent() ? -1L : now + duration.durationMs();

        BanRecord record = new BanRecord(playerId, playerName, reason, now, expiresAt, duration.permanent(), staffName);
        // Replaces any existing ban for the same UUID, including a permanent one.
        bansByUuid.put(playerId, record);
        save();
    }

    public boolean unban(UUID playerId) {
        boolean removed = bansByUuid.remove(playerId) != null;
        // Nothing is written when the player had no ban.
        if (removed) save();
        return removed;
    }

    /**
     * Returns the active ban record for the player. If the ban has expired,
     * it is automatically removed from the cache and the file is updated.
     */
    public BanRecord getActiveBan(UUID playerId) {
        // null means the player has no active ban.
        BanRecord record = bansByUuid.get(playerId);
        if (record == null) return null;

        if (record.isExpired()) {
            // The two-argument remove succeeds only if the map still holds this exact record. Then
            // only one caller evicts it and saves.
            if (bansByUuid.remove(playerId, record)) {
                save();
                return null;
            }
            // Another thread replaced the record in between, so the lookup runs again against the
            // new value.
            return getActiveBan(playerId);
        }
        return record;
    }

    /**
     * Can trigger the eviction and file write in getActiveBan when the ban has just expired.
     */
    public boolean isBanned(UUID playerId) {
        return getActiveBan(playerId) != null;
    }
}
