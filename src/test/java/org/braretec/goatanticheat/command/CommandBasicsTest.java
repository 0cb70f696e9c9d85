/*
 * Drives the /goatac command as the console, a staff player and a plain player, and asserts on the
 * lines each sender gets back and on the config and language state the commands change. Tests that
 * change a setting put it back in a finally block through ConfigManager.setAndSave, so later tests
 * see the original values. The helpers has and all are also imported by the other command test
 * classes: one matches a fragment anywhere in the received lines, the other prints every line in a
 * failure message.
 */
package org.braretec.goatanticheat.command;

import static org.braretec.goatanticheat.TestServer.asPlayer;
import static org.braretec.goatanticheat.TestServer.console;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.detection.DetectionProfile;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** /goatac gate, help, unknown word, tab completion and the settings subcommands (check, debug, mode, lang, reload). */
class CommandBasicsTest {

    /**
     * Brings the server up before any test runs; the returned server is not needed here.
     */
    @BeforeAll
    static void start() {
        TestServer.server();
    }

    /**
     * True when at least one line contains the fragment anywhere, so the chat prefix and text
     * around it do not matter; an empty list gives false.
     */
    static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    /**
     * Joins the lines with newlines for assertion messages, so a failure shows everything the
     * sender received.
     */
    static String all(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void gateHelpUnknownWordAndTabCompletion() {
        // A player who was granted nothing gets exactly one refusal line, and is offered no
        // completions at all, not even the subcommand names.
        PlayerImpl plain = TestServer.join("Plain");
        List<String> denied = asPlayer(plain, "goatac help");
        assertTrue(has(denied, "Bạn không có quyền dùng lệnh này."), all(denied));
        assertEquals(1, denied.size());
        assertTrue(TestServer.server().tabComplete(plain, "goatac ").isEmpty());

        // A bare /goatac prints the help. At least 42 lines plus the small-capital command name
        // show the full help was sent, and the ? alias must give the same command lines in the
        // same order.
        List<String> help = console("goatac");
        assertTrue(help.size() >= 42 && has(help, "/ɢᴏᴀᴛᴀᴄ"), all(help));
        assertEquals(help.stream().filter(l -> l.contains("/ɢᴏᴀᴛᴀᴄ")).toList(),
                console("goatac ?").stream().filter(l -> l.contains("/ɢᴏᴀᴛᴀᴄ")).toList());
        // Subcommand words match regardless of case, since HELP still reaches the help text.
        assertTrue(has(asPlayer(TestServer.staff(), "goatac HELP"), "ᴅᴇᴛᴇᴄᴛɪᴏɴ"));

        List<String> unknown = console("goatac frobnicate");
        assertTrue(has(unknown, "unknown command: frobnicate"), all(unknown));

        // The console sees all first-word completions. The count of 26 pins that list, and tpto
        // must stay out of it even though it works as a command.
        List<String> first = TestServer.server().tabComplete(TestServer.server().console(), "goatac ");
        assertEquals(26, first.size(), first.toString());
        assertTrue(first.contains("webhook") && first.contains("playanimation") && !first.contains("tpto"));
        // Completing after check gives one entry per registered check, so the expected count comes
        // from the check manager rather than a fixed number.
        List<String> checks = TestServer.server().tabComplete(TestServer.server().console(), "goatac check ");
        assertEquals(TestServer.plugin().getCheckManager().getChecks().size(), checks.size());
        assertTrue(checks.contains("Fly") && checks.contains("InvalidRotation"));
    }

    @Test
    void checkListViewAndToggleTakesEffect() {
        // With no name, check prints a header with the check count and the names joined by comma
        // and space; InvalidRotation followed by a comma shows it is not last in that list.
        List<String> list = console("goatac check");
        assertTrue(has(list, "Checks (" + TestServer.plugin().getCheckManager().getChecks().size() + "):"), all(list));
        assertTrue(has(list, "InvalidRotation, "));
        // Names are looked up regardless of case (fly finds Fly), and an unknown name is echoed
        // back in the refusal.
        assertTrue(has(console("goatac check fly"), "Fly (Movement) enabled=true"));
        assertTrue(has(console("goatac check Nope"), "Unknown check: Nope"));

        PlayerImpl staff = TestServer.staff();
        try {
            // Toggling as staff writes checks.InvalidRotation.enabled to the config at once, which
            // the next assertion reads back.
            assertTrue(has(asPlayer(staff, "goatac check invalidrotation toggle"), "InvalidRotation -> disabled"));
            assertFalse(ConfigManager.getInstance().getConfig().getBoolean("checks.InvalidRotation.enabled", true));
            PlayerImpl p = TestServer.join("Tilt");
            // A pitch of 95 degrees is past the vertical limit, yet with the check off no alert
            // may reach staff within two ticks.
            p.client().look(0f, 95f);
            TestServer.server().runTicks(2);
            assertFalse(TestServer.alerted(staff, p.getName(), "InvalidRotation"), "disabled check must not flag");
            // After re-enabling, the pitch goes back to 0 first, so the following 96 is a fresh
            // change of rotation that the check sees.
            assertTrue(has(console("goatac check InvalidRotation toggle"), "InvalidRotation -> enabled"));
            p.client().look(0f, 0f);
            p.client().look(0f, 96f);
            TestServer.server().runTicks(2);
            assertTrue(TestServer.alerted(staff, p.getName(), "InvalidRotation"), all(TestServer.received(staff.getName())));
        } finally {
            // Re-enables the check even when an assertion fails, so other tests still get
            // InvalidRotation flags.
            ConfigManager.getInstance().setAndSave("checks.InvalidRotation.enabled", true);
        }
    }

    @Test
    void debugModeAndLangAreSaved() {
        ConfigManager cm = ConfigManager.getInstance();
        // The raw value is kept, possibly null, so the finally block can write back exactly what
        // was there.
        Object profile = cm.getConfig().get("detection.profile");
        try {
            // The first call reports true and a second call, even with the unrelated argument x,
            // reports false; isDebug follows each reply.
            assertTrue(has(console("goatac debug"), "Debug mode: true"));
            assertTrue(cm.isDebug());
            assertTrue(has(console("goatac debug x"), "Debug mode: false"));
            assertFalse(cm.isDebug());

            // mode alone prints the current profile and the valid names. A valid name is accepted
            // in lower case (strict becomes STRICT), and an invalid one leaves the profile
            // unchanged.
            List<String> show = console("goatac mode");
            assertTrue(has(show, "Profile hiện tại: " + DetectionProfile.current()) && has(show, "TESTING, STRICT"), all(show));
            assertTrue(has(console("goatac mode strict"), "Đã đổi profile sang: STRICT"));
            assertEquals(DetectionProfile.STRICT, DetectionProfile.current());
            assertTrue(has(console("goatac mode turbo"), "Profile không hợp lệ: turbo"));
            assertEquals(DetectionProfile.STRICT, DetectionProfile.current());

            // /goatac lang en switches the language the ban screens are written in
            assertTrue(has(console("goatac lang"), "Ngôn ngữ hiện tại: vi"));
            // The code is accepted in upper case and stored in lower case, both as the active
            // LanguageManager code and as messages.language in the file on disk. The ban title
            // proves the English bundle now answers.
            assertTrue(has(asPlayer(TestServer.staff(), "goatac lang EN"), "Đã đổi ngôn ngữ sang: en"));
            assertEquals("en", LanguageManager.getInstance().getActiveCode());
            assertEquals("en", YamlConfiguration.loadConfiguration(cm.getConfigFile()).getString("messages.language"));
            assertEquals("YOU HAVE BEEN BANNED FROM THIS SERVER", LanguageManager.getInstance().get("ban.title"));
            // An unsupported code is refused and the active language stays en.
            assertTrue(has(console("goatac lang xx"), "Ngôn ngữ không hỗ trợ: xx"));
            assertEquals("en", LanguageManager.getInstance().getActiveCode());
        } finally {
            // Puts debug, profile and language back, then reloads the language bundle so the
            // loaded texts match the restored vi setting.
            cm.setAndSave("general.debug", false);
            cm.setAndSave("detection.profile", profile);
            cm.setAndSave("messages.language", "vi");
            LanguageManager.getInstance().reload();
        }
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        ConfigManager cm = ConfigManager.getInstance();
        File file = cm.getConfigFile();
        // The YAML file on disk is edited directly, without ConfigManager, to prove that only the
        // reload command brings the change in.
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(file);
        Object before = disk.get("detection.profile");
        try {
            disk.set("detection.profile", "LENIENT");
            disk.save(file);
            // Before reload the profile still matches the old value, or BALANCED when the key was
            // absent, so the edit on disk has not been picked up yet.
            assertEquals(before == null ? DetectionProfile.BALANCED.name() : before.toString(), DetectionProfile.current().name());
            assertTrue(has(console("goatac reload"), "Config reloaded."));
            assertEquals(DetectionProfile.LENIENT, DetectionProfile.current());
        } finally {
            // Writes the original value back through ConfigManager even if an assertion failed.
            cm.setAndSave("detection.profile", before);
        }
    }
}
