package org.braretec.goatanticheat.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Three config PRESETS (slot 1..3). Save = snapshot the running config as a preset
 * file; Load = write that preset into config.yml and reload.
 *
 * On load, the current discord-webhook and config-version are kept; everything else
 * comes from the preset. The previous config.yml is backed up before loading.
 */
public final class ConfigPresets {

    public static final int SLOTS = 3;
    private ConfigPresets() {}

    private static File dir() {
        File d = new File(ConfigManager.getInstance().getPlugin().getDataFolder(), "presets");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File file(int slot) { return new File(dir(), "preset-" + slot + ".yml"); }
    private static File meta() { return new File(dir(), "meta.yml"); }

    /**
     * Out-of-range slots count as empty, which also guards savedAt, load and delete.
     */
    public static boolean exists(int slot) { return slot >= 1 && slot <= SLOTS && file(slot).isFile(); }

    /** Saved timestamp (millis) for a slot, or 0 if empty. */
    public static long savedAt(int slot) {
        if (!exists(slot)) return 0L;
        // If meta.yml has no entry, the preset file's modification time is used instead.
        return YamlConfiguration.loadConfiguration(meta()).getLong("saved." + slot, file(slot).lastModified());
    }

    public static int active() {
        // 0 means no preset is active.
        return YamlConfiguration.loadConfiguration(meta()).getInt("active", 0);
    }

    private static void setMeta(String path, Object v) {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(meta());
        y.set(path, v);
        // Failures are dropped, so meta.yml can lag behind the preset files.
        try { y.save(meta()); } catch (IOException ignored) {}
    }

    /** Snapshot the current config to a preset slot (and mark it active). */
    public static synchronized boolean save(int slot) {
        if (slot < 1 || slot > SLOTS) return false;
        try {
            ConfigManager cm = ConfigManager.getInstance();
            // Flushing first makes the copy include in-memory changes such as merged defaults and
            // validation fallbacks.
            cm.getConfig().save(cm.getConfigFile()); // flush the in-memory config to disk
            Files.copy(cm.getConfigFile().toPath(), file(slot).toPath(), StandardCopyOption.REPLACE_EXISTING);
            setMeta("saved." + slot, System.currentTimeMillis());
            setMeta("active", slot);
            return true;
        } catch (IOException e) { return false; }
    }

    /** Load a preset: write it to config.yml (keeping webhook/version) + reload. */
    public static synchronized boolean load(int slot) {
        if (!exists(slot)) return false;
        try {
            ConfigManager cm = ConfigManager.getInstance();
            cm.getConfig().save(cm.getConfigFile()); // persist the in-memory config first
            // There is one backup file, overwritten on every load.
            Files.copy(cm.getConfigFile().toPath(), new File(dir(), "backup-before-load.yml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            YamlConfiguration preset = YamlConfiguration.loadConfiguration(file(slot));
            // The on-disk file was just written from memory, so either source holds the same
            // values.
            YamlConfiguration cur = cm.getConfig() instanceof YamlConfiguration y ? y
                    : YamlConfiguration.loadConfiguration(cm.getConfigFile());
            // Keep current globals (webhook/version); take everything else from the preset.
            preset.set("discord-webhook", cur.get("discord-webhook"));
            preset.set("config-version", cur.get("config-version"));
            preset.save(cm.getConfigFile());
            // Reload runs merge and validate on the preset, filling in keys it lacks.
            cm.reload();
            setMeta("active", slot);
            return true;
        } catch (IOException e) { return false; }
    }

    public static synchronized boolean delete(int slot) {
        if (!exists(slot)) return false;
        // Meta is cleared even if the delete fails; the return value reports only the delete.
        boolean ok = file(slot).delete();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(meta());
        y.set("saved." + slot, null);
        if (y.getInt("active", 0) == slot) y.set("active", 0);
        try { y.save(meta()); } catch (IOException ignored) {}
        return ok;
    }
}
