/*
 * Resolves user-facing text for the language named by messages.language in the plugin config,
 * using vi when the code is not supported. init builds the single instance and loads right away,
 * so ConfigManager must already hold a config by then, and getInstance returns null before init.
 * Each load puts every supported language file on disk if absent, reads the active one plus
 * English as fallback, then writes messages.yml and languages.yml as copies that are not read
 * back. get tries the active file, then English, then returns the key itself.
 */
package org.braretec.goatanticheat.lang;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.GoatBanner;

/**
 * Loads the active language file and provides {@link #get(String)} lookups with optional placeholder
 * substitution, falling back to English for missing keys.
 *
 * <p>All supported language files are saved under {@code lang/} if missing and stamped with the
 * {@link GoatBanner} header. On every (re)load the active language file is copied to
 * {@code messages.yml} and a {@code languages.yml} index is written.</p>
 */
public final class LanguageManager {

    private static LanguageManager instance;

    private final Plugin plugin;
    /**
     * Both are replaced on every load; when the active code is en they are the same object.
     */
    private FileConfiguration messages;
    private FileConfiguration fallback;

    private String activeCode;

    private LanguageManager(Plugin plugin) {
        this.plugin = plugin;
        load();
    }

    public static void init(Plugin plugin) {
        instance = new LanguageManager(plugin);
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    public void reload() {
        load();
    }

    private void load() {
        // Trimmed and lowercased with Locale.ROOT, so " EN " becomes "en"; a missing setting gives
        // vi.
        String code = ConfigManager.getInstance().getConfig()
                .getString("messages.language", "vi").trim().toLowerCase(Locale.ROOT);
        if (!isSupported(code)) {
            plugin.getLogger().warning("[GoatAC] messages.language=\"" + code
                    + "\" is not a supported language code " + SUPPORTED_CODES + " - falling back to vi.");
            code = "vi";
        }
        activeCode = code;

        // Must run before loadFromDisk, which otherwise finds no file and hands back an empty
        // configuration.
        ensureLangFilesOnDisk();
        messages = loadFromDisk(code);
        // Reusing the active config for en avoids reading the same file twice.
        fallback = "en".equals(code) ? messages : loadFromDisk("en");

        writeActiveMessagesFile(code);
        writeLanguagesIndexFile();
    }

    private void ensureLangFilesOnDisk() {
        for (String supportedCode : SUPPORTED_CODES) {
            File file = new File(plugin.getDataFolder(), "lang/" + supportedCode + ".yml");
            if (!file.exists()) {
                // With replace set to false, an existing file is kept, so edits made on disk
                // survive reloads.
                plugin.saveResource("lang/" + supportedCode + ".yml", false);
            }
            GoatBanner.ensureFileHeader(plugin, file);
        }
    }

    private void writeActiveMessagesFile(String code) {
        try {
            File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
            File source = new File(plugin.getDataFolder(), "lang/" + code + ".yml");
            if (source.exists()) {
                // Overwrites messages.yml on every load; if the source is missing, the old
                // messages.yml is left untouched.
                Files.copy(source.toPath(), messagesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                GoatBanner.ensureFileHeader(plugin, messagesFile);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[GoatAC] failed to write messages.yml: " + e.getMessage());
        }
    }

    /**
     * Display names for languages.yml; a code without an entry is written as the code itself
     * through getOrDefault.
     */
    private static final Map<String, String> LANGUAGE_NAMES = Map.of(
            "vi", "Tiếng Việt",
            "en", "English",
            "ru", "Русский",
            "zh", "中文",
            "ko", "한국어",
            "es", "Español",
            "th", "ไทย",
            "ar", "العربية",
            "id", "Bahasa Indonesia"
    );

    private void writeLanguagesIndexFile() {
        try {
            YamlConfiguration index = new YamlConfiguration();
            index.set("current-language", activeCode);
            for (String code : SUPPORTED_CODES) {
                index.set("available-languages." + code, LANGUAGE_NAMES.getOrDefault(code, code));
            }
            index.setComments("current-language", java.util.List.of(
                    "Ngôn ngữ đang dùng - đổi bằng messages.language trong config.yml, không phải file này.",
                    "Danh sách bên dưới chỉ để tham khảo, file này không được đọc lại."
            ));
            File file = new File(plugin.getDataFolder(), "languages.yml");
            index.save(file);
            GoatBanner.ensureFileHeader(plugin, file);
        } catch (IOException e) {
            plugin.getLogger().warning("[GoatAC] failed to write languages.yml: " + e.getMessage());
        }
    }

    /**
     * LinkedHashSet keeps the listed order, so files are checked and index entries written in this
     * order.
     */
    private static final Set<String> SUPPORTED_CODES =
            new LinkedHashSet<>(java.util.List.of("vi", "en", "ru", "zh", "ko", "es", "th", "ar", "id"));

    public static boolean isSupported(String code) {
        return SUPPORTED_CODES.contains(code);
    }

    private FileConfiguration loadFromDisk(String code) {
        File file = new File(plugin.getDataFolder(), "lang/" + code + ".yml");
        if (!file.exists()) {
            plugin.getLogger().warning("[GoatAC] missing on-disk language file: " + file.getPath());
            // An empty configuration lets every lookup fall through to the fallback, or to the
            // key, instead of failing.
            return new YamlConfiguration();
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    /** Returns the translated string for {@code key}, or the key itself if missing. */
    public String get(String key) {
        String value = messages.getString(key);
        if (value == null) {
            value = fallback.getString(key);
        }
        // A key missing from both files, such as "gui.title", comes back as "gui.title".
        return value != null ? value : key;
    }

    /**
     * Like {@link #get(String)} but replaces {@code {name}} placeholders with the provided args.
     * Pair args as name,value,name,value...
     */
    public String get(String key, String... args) {
        String value = get(key);
        // Arguments are read in name-value pairs and a trailing odd argument is ignored; for "Hi
        // {player}", get(key, "player", "Steve") gives "Hi Steve". Pairs are applied in order, so
        // a value containing a later placeholder is replaced as well.
        for (int i = 0; i + 1 < args.length; i += 2) {
            value = value.replace("{" + args[i] + "}", args[i + 1]);
        }
        return value;
    }

    /** The language code the active messages came from, e.g. "vi". */
    public String getActiveCode() {
        return activeCode;
    }
}
