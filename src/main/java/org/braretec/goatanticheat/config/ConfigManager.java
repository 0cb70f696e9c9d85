package org.braretec.goatanticheat.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.braretec.goatanticheat.detection.DetectionProfile;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.braretec.goatanticheat.util.GoatBanner;

public class ConfigManager {

    /** The config-version this build expects and writes back to config.yml. */
    private static final int EXPECTED_CONFIG_VERSION = 9;

    private static ConfigManager instance;
    private final Plugin plugin;
    private final File configFile;
    /**
     * Volatile because reload() replaces the whole object while the getters below read it without
     * taking the lock.
     */
    private volatile FileConfiguration config;

    private ConfigManager(Plugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        load();
    }

    /**
     * Only the first call builds the instance. Later calls are ignored, including their plugin
     * argument.
     */
    public static synchronized void init(Plugin plugin) {
        if (instance == null) instance = new ConfigManager(plugin);
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ConfigManager.init() must be called before getInstance()");
        }
        return instance;
    }

    private void load() {
        if (!configFile.exists()) {
            // The false flag stops saveResource from overwriting; it only writes the shipped file
            // when none exists.
            plugin.saveResource("config.yml", false);
        }
        GoatBanner.ensureFileHeader(plugin, configFile);
        FileConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        // If the on-disk config is from another build, report which config-version it
        // carries BEFORE merging (the file still has its own "config-version" key at this
        // point), then merge in any keys the shipped config.yml has that the on-disk file
        // is missing, so users keep their customized values across updates.
        int onDiskVersion = loaded.getInt("config-version", -1);
        // A file with no config-version key reads as -1, so it always triggers this warning.
        if (onDiskVersion != EXPECTED_CONFIG_VERSION) {
            plugin.getLogger().warning("config.yml is from build config-version=" + onDiskVersion
                + " (expected " + EXPECTED_CONFIG_VERSION + "). Merging in any new keys while keeping "
                + "every value you've already tuned - nothing you've set is being discarded.");
        }
        // Merge runs before validate, so defaults added from the shipped file are validated too.
        // Validation fallbacks stay in memory only; this method does not save after validate.
        loaded = mergeMissingKeys(loaded);
        loaded = validate(loaded);
        this.config = loaded;
    }

    /**
     * For each key the shipped config.yml has that the on-disk file doesn't,
     * add it with its shipped default value - never touches keys that are already
     * present (so user customizations survive). Writes the current build's expected
     * config-version and saves the file back if something was added or the version changed.
     */
    private FileConfiguration mergeMissingKeys(FileConfiguration onDisk) {
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) return onDisk;
            FileConfiguration shipped = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            int addedCount = 0;
            for (String key : shipped.getKeys(true)) {
                // getKeys(true) also lists every leaf under a section, so a section missing on
                // disk is rebuilt leaf by leaf.
                if (shipped.isConfigurationSection(key)) continue; // leaf values only
                if (!onDisk.isSet(key)) {
                    onDisk.set(key, shipped.get(key));
                    addedCount++;
                }
            }
            // One-shot migration: configs older than version 9 whose AutoClick cap is still
            // exactly 20 get raised to 40. Any other value is left alone.
            int previousVersion = onDisk.getInt("config-version", -1);
            // If the key is absent in both files, the default of 20 matches and 40 gets written.
            if (previousVersion < 9 && onDisk.getInt("checks.AutoClick.cps_limit", 20) == 20) {
                onDisk.set("checks.AutoClick.cps_limit", 40);
                addedCount++; // counts as a change so the file gets rewritten below
                plugin.getLogger().info("config.yml: checks.AutoClick.cps_limit 20 -> 40 "
                        + "(cho ph\u00e9p auto click t\u1edbi 40 CPS).");
            }
            // Set in memory on every load, so the returned config always carries the expected
            // version even when nothing is saved.
            onDisk.set("config-version", EXPECTED_CONFIG_VERSION);
            if (addedCount > 0) {
                plugin.getLogger().info("config.yml: added " + addedCount + " new key(s) with default values, "
                        + "kept everything else you had.");
                onDisk.save(configFile);
                // save() rewrites the file wholesale from the in-memory
                // FileConfiguration, which carries no comments -- so the
                // box banner has to be prepended again after every write.
                GoatBanner.ensureFileHeader(plugin, configFile);
            } else if (previousVersion != EXPECTED_CONFIG_VERSION) {
                // No new keys, but still persist the version bump so the check
                // above doesn't re-run every boot.
                onDisk.save(configFile);
                GoatBanner.ensureFileHeader(plugin, configFile);
            }
        } catch (IOException e) {
            // Keys merged before the failure stay in the returned in-memory config. They are just
            // not on disk.
            plugin.getLogger().warning("Failed to merge new config keys: " + e.getMessage()
                    + " - continuing with the on-disk config as-is.");
        }
        return onDisk;
    }

    /** Replaces invalid config values with safe defaults, logging each one. */
    private FileConfiguration validate(FileConfiguration cfg) {
        // Validate each per-check vl_threshold (must be a positive number) and buffer (>= 0)
        ConfigurationSection checks = cfg.getConfigurationSection("checks");
        if (checks == null) return cfg;
        for (String checkName : checks.getKeys(false)) {
            String prefix = "checks." + checkName + ".";
            if (cfg.isSet(prefix + "vl_threshold")) {
                double t = cfg.getDouble(prefix + "vl_threshold");
                // The NaN test is needed because NaN <= 0 is false. Without it, vl_threshold=.nan
                // would pass.
                if (t <= 0 || Double.isNaN(t)) {
                    plugin.getLogger().warning("config.yml: " + prefix + "vl_threshold=" + t
                        + " is invalid (must be > 0) - falling back to 20.0 for this check.");
                    cfg.set(prefix + "vl_threshold", 20.0);
                }
            }
            if (cfg.isSet(prefix + "buffer")) {
                double b = cfg.getDouble(prefix + "buffer");
                // b < 0 is also false for NaN, hence the separate test.
                if (b < 0 || Double.isNaN(b)) {
                    plugin.getLogger().warning("config.yml: " + prefix + "buffer=" + b
                        + " is invalid (must be >= 0) - falling back to 2.0 for this check.");
                    cfg.set(prefix + "buffer", 2.0);
                }
            }
        }
        // detection.profile must be one of the known preset names
        String prof = cfg.getString("detection.profile", "BALANCED");
        try {
            // This only checks the value. A value like " strict " passes but is stored untrimmed,
            // so readers must normalize it the same way.
            DetectionProfile.valueOf(prof.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("config.yml: detection.profile=\"" + prof
                + "\" is not one of TESTING/STRICT/BALANCED/LENIENT - falling back to BALANCED.");
            cfg.set("detection.profile", "BALANCED");
        }
        // punishment.ban_duration_days: 0 = permanent, must not be negative
        int days = cfg.getInt("punishment.ban_duration_days", 0);
        if (days < 0) {
            plugin.getLogger().warning("config.yml: punishment.ban_duration_days=" + days
                + " is invalid (must be >= 0, 0 = permanent) - falling back to 0.");
            cfg.set("punishment.ban_duration_days", 0);
        }
        // messages.language must be a supported code, else fall back to vi
        String lang = cfg.getString("messages.language", "vi").trim().toLowerCase(Locale.ROOT);
        // The trimmed, lowercased code is what gets checked. The original spelling stays in the
        // config unless it is rejected.
        if (!LanguageManager.isSupported(lang)) {
            plugin.getLogger().warning("config.yml: messages.language=\"" + lang
                + "\" is not a supported code (vi/en/ru/zh/ko/es/th/ar/id) - falling back to vi.");
            cfg.set("messages.language", "vi");
        }
        return cfg;
    }

    /**
     * Synchronized with setAndSave, so a save cannot write into a config that is being swapped
     * out.
     */
    public synchronized void reload() { load(); }

    /**
     * Set a config path and persist to disk.
     */
    public synchronized void setAndSave(String path, Object value) {
        config.set(path, value);
        // This writes the whole in-memory config, including any fallbacks from validate, not just
        // the path set here.
        try { config.save(configFile); GoatBanner.ensureFileHeader(plugin, configFile); }
        catch (IOException e) { plugin.getLogger().warning("Failed to save config.yml: " + e.getMessage()); }
    }

    public FileConfiguration getConfig() { return config; }

    public File getConfigFile() { return configFile; }

    public Plugin getPlugin() { return plugin; }

    public boolean isDebug() { return config.getBoolean("general.debug", false); }
}
