/*
 * Checks what the shared plugin does at start and when its files are reloaded: the startup log,
 * the files written to the data folder, packet and TPS sampling into PlayerData, the comment
 * header on YAML files, language choice with fallback, and how an old config.yml is merged,
 * migrated and validated. ConfigManager, LanguageManager and DataManager are singletons shared by
 * every test, so a test that edits a file restores the saved text in finally and runs "goatac
 * reload" again. The order is always to write the file first and then reload, because the plugin
 * only rereads its files on reload.
 */
package org.braretec.goatanticheat.feature;

import static org.braretec.goatanticheat.feature.Feature.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.DetectionProfile;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.braretec.goatanticheat.util.GoatBanner;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** The start, the file header, languages, config and profiles. */
class StartConfigTest {

    /**
     * Resolves a name against the test server's data folder, so "lang/vi.yml" points into the
     * plugin's lang subfolder.
     */
    private static File file(String name) { return new File(TestServer.dataFolder(), name); }

    @Test
    void startLogsBannerMarkerSchedulerAndPacketEventsAndWritesTheFiles() {
        // The start log is the one TestServer captured when the plugin started, so it holds every
        // line of the start whatever ran before.
        List<String> log = TestServer.startLog();
        assertTrue(has(log, "[GoatAC] PacketEvents phát hiện - đã đăng ký packet listener"));
        assertTrue(has(log, "GoatAntiCheat v4.0 » ᴀɴᴛɪᴄʜᴇᴀᴛ đang khởi động"));
        // The marker warning is counted rather than just found: a warning logged twice would pass
        // a presence check but fails here.
        assertEquals(1, log.stream().filter(l -> l.contains("[WARNING]") && l.contains("GoatAC v113-BUILD-MARKER-FREEZE-ROTATION")).count());
        assertTrue(has(log, "[GoatAC] Scheduler platform detected: regular Paper"));
        assertTrue(has(log, "[GoatAC] Đang chạy bản FREE (chưa nhập key)"));
        // The four top-level YAML files and two language files must all exist as regular files
        // once the start has finished.
        for (String f : List.of("config.yml", "license.yml", "messages.yml", "languages.yml", "lang/vi.yml", "lang/id.yml")) {
            assertTrue(file(f).isFile(), f);
        }
    }

    @Test
    void packetHistoryAndTpsSamplerFillPlayerData() {
        PlayerImpl p = TestServer.join("Sampled");
        // Teleporting first gives the following packets a known position to move from.
        p.teleport(new Location(TestServer.server().world(), 900.5, 64, -900.5));
        PlayerData data = DataManager.getInstance().getData(p.getUniqueId());
        p.client().look(45f, 10f);
        p.client().move(900.5, 64, -900.3, 50f, 12f, true);
        p.client().dig("start", 900, 63, -899);
        p.client().place(901, 64, -900, Material.STONE, null, null);
        // The test sends one look and one move, so the history is expected to hold exactly two
        // samples, and the newer one, at index 1, carries the yaw 50 from the move packet.
        PlayerData.PacketRotationSample[] rot = data.getPacketRotationHistory();
        assertEquals(2, rot.length);
        assertEquals(50f, rot[1].yaw());
        // Each action sample is reduced to its type, and the dig and the place must both appear in
        // any order; the list is printed if either is missing.
        List<PlayerData.PacketActionType> acts = List.of(data.getPacketActionHistory()).stream().map(PlayerData.PacketActionSample::type).toList();
        assertTrue(acts.contains(PlayerData.PacketActionType.DIG) && acts.contains(PlayerData.PacketActionType.BLOCK_PLACEMENT), acts.toString());
        // Runs 45 ticks so the per-player sampler has readings, then expects a TPS within 1.5 of
        // 20, the full tick rate.
        TestServer.server().runTicks(45);
        assertEquals(20.0, data.getCurrentTps(), 1.5, "region TPS from the per-player sampler");
    }

    @Test
    void fileHeaderIsPutOnceAndSurvivesSaves() throws Exception {
        // The first three lines of the header are expected to be the box top, the plugin name with
        // its version, and the file's own name.
        File cfg = ConfigManager.getInstance().getConfigFile();
        List<String> lines = Files.readAllLines(cfg.toPath());
        assertTrue(lines.get(0).startsWith("# ╔"));
        assertTrue(lines.get(1).contains("GoatAntiCheat v4.0"));
        assertTrue(lines.get(2).contains("config.yml"));
        // Saving the current debug value changes nothing in the settings but rewrites the file,
        // which tests that the header is not added a second time on save.
        ConfigManager.getInstance().setAndSave("general.debug", ConfigManager.getInstance().isDebug());
        String after = Files.readString(cfg.toPath());
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of box tops; one header gives two pieces.
        assertEquals(1, after.split("# ╔", -1).length - 1, "one header after a save");
        // A temporary file holding only "a: 1" checks ensureFileHeader on YAML that has no header
        // yet. A second call must leave the text unchanged. The header must end with the box
        // bottom and a blank line before the original content, and must name the file. The file
        // must still load with a = 1.
        File plain = File.createTempFile("plain", ".yml");
        Files.writeString(plain.toPath(), "a: 1\n");
        GoatBanner.ensureFileHeader(TestServer.plugin(), plain);
        String once = Files.readString(plain.toPath());
        GoatBanner.ensureFileHeader(TestServer.plugin(), plain);
        assertEquals(once, Files.readString(plain.toPath()), "idempotent");
        assertTrue(once.endsWith("╝\n\na: 1\n") && once.contains(plain.getName()));
        assertEquals(1, YamlConfiguration.loadConfiguration(plain).getInt("a"));
        // For a path that does not exist, the call must not create the file.
        GoatBanner.ensureFileHeader(TestServer.plugin(), new File(plain.getParentFile(), "missing-" + plain.getName()));
        assertFalse(new File(plain.getParentFile(), "missing-" + plain.getName()).exists());
    }

    @Test
    void languagesCopyTheActiveFileAndFallBackToEnglishThenTheKey() throws Exception {
        File ru = file("lang/ru.yml");
        String ruText = Files.readString(ru.toPath());
        // Loading and saving both files strips comments and formatting, so only keys and values
        // are compared. This checks that messages.yml holds the active language's content, vi at
        // start.
        assertEquals(YamlConfiguration.loadConfiguration(file("lang/vi.yml")).saveToString(),
                YamlConfiguration.loadConfiguration(file("messages.yml")).saveToString());
        assertEquals("BẠN ĐÃ BỊ CẤM KHỎI MÁY CHỦ", LanguageManager.getInstance().get("ban.title"));
        try {
            // Replaces ru.yml with a single key. The finally block writes the saved text back,
            // switches to vi and reloads, so later tests see the shipped files.
            Files.writeString(ru.toPath(), "ban:\n  reason_line: \"Причина: {check}\"\n");
            ConfigManager.getInstance().setAndSave("messages.language", "ru");
            TestServer.console("goatac reload");
            LanguageManager lang = LanguageManager.getInstance();
            assertEquals("ru", lang.getActiveCode());
            // The named argument fills {check}, so "Причина: {check}" with check=Fly becomes
            // "Причина: Fly".
            assertEquals("Причина: Fly", lang.get("ban.reason_line", "check", "Fly"));
            // A key that ru lacks resolves to the English text, and a key no file has comes back
            // unchanged as the key itself.
            assertEquals("YOU HAVE BEEN BANNED FROM THIS SERVER", lang.get("ban.title"), "English fallback");
            assertEquals("ban.nothing", lang.get("ban.nothing"));
            // After the reload, messages.yml carries the ru content and languages.yml records ru
            // as the current language.
            assertTrue(Files.readString(file("messages.yml").toPath()).contains("Причина"));
            assertEquals("ru", YamlConfiguration.loadConfiguration(file("languages.yml")).getString("current-language"));
        } finally {
            Files.writeString(ru.toPath(), ruText);
            ConfigManager.getInstance().setAndSave("messages.language", "vi");
            TestServer.console("goatac reload");
        }
    }

    @Test
    void oldConfigIsMergedMigratedAndValidated() throws Exception {
        File cfg = ConfigManager.getInstance().getConfigFile();
        String original = Files.readString(cfg.toPath());
        try {
            // A minimal file from config-version 5 with invalid values: an unknown language and
            // profile, a negative ban duration, and negative Fly thresholds.
            Files.writeString(cfg.toPath(), String.join("\n",
                    "config-version: 5",
                    "messages: {language: xx}",
                    "detection: {profile: HARD}",
                    "punishment: {ban_duration_days: -3}",
                    "checks:",
                    "  Fly: {enabled: false, vl_threshold: -1, buffer: -2}", ""));
            List<String> log = TestServer.console("goatac reload");
            // Every log line must pair the bad value with its fallback: -1 becomes 20.0, -2
            // becomes 2.0, HARD becomes BALANCED and xx becomes vi. The log must also report the
            // AutoClick cap migration from 20 to 40. The full log is printed when the first check
            // fails.
            assertTrue(has(log, "config.yml is from build config-version=5 (expected 9)"), String.join("\n", log));
            assertTrue(has(log, "checks.AutoClick.cps_limit 20 -> 40"));
            assertTrue(has(log, "checks.Fly.vl_threshold=-1.0 is invalid", "falling back to 20.0"));
            assertTrue(has(log, "checks.Fly.buffer=-2.0 is invalid", "falling back to 2.0"));
            assertTrue(has(log, "detection.profile=\"HARD\"", "falling back to BALANCED"));
            assertTrue(has(log, "ban_duration_days=-3 is invalid"));
            assertTrue(has(log, "messages.language=\"xx\"", "falling back to vi"));
            // In memory the fallbacks are in force: vl_threshold 20, buffer 2, profile BALANCED,
            // ban duration 0 and language vi.
            FileConfiguration live = ConfigManager.getInstance().getConfig();
            assertEquals(20.0, live.getDouble("checks.Fly.vl_threshold"));
            assertEquals(2.0, live.getDouble("checks.Fly.buffer"));
            assertEquals(DetectionProfile.BALANCED, DetectionProfile.current());
            assertEquals(0, live.getInt("punishment.ban_duration_days"));
            assertEquals("vi", LanguageManager.getInstance().getActiveCode());
            // On disk the version is raised to 9, the migrated cap of 40 is written, the user's
            // enabled=false is kept, and missing shipped keys are added. The invalid -1 is still
            // there, because fallbacks are applied only in memory.
            YamlConfiguration disk = YamlConfiguration.loadConfiguration(cfg);
            assertEquals(9, disk.getInt("config-version"));
            assertEquals(40, disk.getInt("checks.AutoClick.cps_limit"));
            assertFalse(disk.getBoolean("checks.Fly.enabled"), "a tuned value is kept");
            assertFalse(disk.getBoolean("remote-console.enabled", true), "missing shipped keys merged in");
            assertEquals(-1.0, disk.getDouble("checks.Fly.vl_threshold"), "fallbacks stay in memory");
            // Current version: no warning, no migration of a cap that is still 20.
            Files.writeString(cfg.toPath(), original);
            // With the current file back, the cap is set to 20 and the config reloaded. No
            // config-version line may be logged, and 20 must survive, since migration applies only
            // to an older version.
            TestServer.console("goatac reload");
            ConfigManager.getInstance().setAndSave("checks.AutoClick.cps_limit", 20);
            log = TestServer.console("goatac reload");
            assertFalse(has(log, "config-version="));
            assertEquals(20, ConfigManager.getInstance().getConfig().getInt("checks.AutoClick.cps_limit"));
        } finally {
            Files.writeString(cfg.toPath(), original);
            TestServer.console("goatac reload");
        }
        // A padded, lowercase profile value must still resolve to the profile with multiplier 0.8,
        // which the settings page labels STRICT. So spaces and case in this value are tolerated.
        try (Restore r = config("detection.profile", " strict ")) {
            assertEquals(0.8, DetectionProfile.current().getMultiplier());
        }
    }
}
