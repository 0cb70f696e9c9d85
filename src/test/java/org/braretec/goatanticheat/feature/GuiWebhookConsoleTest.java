/*
 * Exercises three plug-in front ends through the test server: the config menu, the Discord
 * webhook, and the TCP console proxy. Outbound text is read from per-recipient output streams
 * ("discord", "console", player names). Each test takes a mark with Out.count before acting, so
 * since() sees only the new lines. Asynchronous results are polled with await, which runs server
 * ticks between looks. Every test restores what it changed, either through Feature.config or
 * through setAndSave in a finally block.
 */
package org.braretec.goatanticheat.feature;

import static org.braretec.goatanticheat.feature.Feature.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.configuration.file.YamlConfiguration;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.console.RemoteConsole;
import org.braretec.goatanticheat.gui.ConfigGui;
import org.junit.jupiter.api.Test;
import standin.server.Out;
import standin.server.PlayerImpl;

/** The config GUI, the Discord webhook and the console proxy. */
class GuiWebhookConsoleTest {

    /** Ticks until a line of the recipient (after {@code from}) matches, at most two seconds. */
    private static boolean await(String who, long from, Predicate<String> match) {
        // The lines are checked before each tick, so a line that has already arrived returns true
        // without running a tick. After 40 failed rounds the method gives up and returns false.
        for (int i = 0; i < 40; i++) {
            if (since(who, from).stream().anyMatch(match)) return true;
            TestServer.server().runTicks(1);
        }
        return false;
    }

    @Test
    void guiOpensOnMainAndAClickOnACheckTogglesItInConfigYml() {
        PlayerImpl admin = TestServer.staff();
        // Without premium the command is refused. TestServer.premium() unlocks the menu for the
        // rest of the test.
        assertTrue(has(TestServer.asPlayer(admin, "goatac gui"), "chỉ có ở bản GoatAC Premium"), "free build: refused");
        TestServer.premium();
        ConfigGui.open(admin, TestServer.plugin().getCheckManager());
        List<String> shown = TestServer.received(admin.getName());
        assertTrue(has(shown, "inventory open \"ɢᴏᴀᴛᴀᴄ ᴄᴏɴꜰɪɢ\" (54 slots)"), String.join("\n", shown));
        // The alphabetically first check in the Movement category is the one the two clicks below
        // are expected to toggle.
        Check first = TestServer.plugin().getCheckManager().getChecks().stream()
                .filter(c -> c.getCategory().equalsIgnoreCase("Movement")).min(Comparator.comparing(Check::getName)).orElseThrow();
        String path = "checks." + first.getName() + ".enabled";
        boolean was = first.isEnabled();
        try {
            // Together the clicks on slots 10 and 0 must flip exactly that check, both in memory
            // and in config.yml.
            admin.client().click(10, "left");
            admin.client().click(0, "left");
            assertEquals(!was, first.isEnabled());
            // Reloading the file from disk proves the toggle was saved, not merely held in memory.
            assertEquals(!was, YamlConfiguration.loadConfiguration(ConfigManager.getInstance().getConfigFile()).getBoolean(path));
            assertTrue(admin.getInventory().getItemInMainHand().getType().isAir() && admin.getItemOnCursor().getType().isAir(),
                    "the click was cancelled: nothing taken out of the menu");
        } finally {
            // Runs even when an assertion fails: the check's original value is saved back and the
            // menu is closed.
            ConfigManager.getInstance().setAndSave(path, was);
            admin.client().close();
        }
    }

    @Test
    void flagWithTheWebhookOnPostsAnEmbedAndWebhookTestReportsSuccess() {
        PlayerImpl p = TestServer.join("Hooked");
        // The mark is taken before the webhook is enabled, so only posts made during this test are
        // inspected.
        long discord = Out.count("discord");
        try (Restore r = config("discord-webhook.enabled", true, "discord-webhook.url", TestServer.server().discordUrl())) {
            flag(p, "Speed", "Type A", "confidence=0.9");
            // The embed may arrive some ticks after the flag, so the test polls with await instead
            // of checking once.
            assertTrue(await("discord", discord, l -> l.contains("embed from GoatAC: ⚠ " + p.getName() + " · Speed A")),
                    String.join("\n", since("discord", discord)));
            assertTrue(has(since("discord", discord), "🔍 Check: `Speed A`"));
            assertTrue(has(since("discord", discord), "👤 Player: `" + p.getName() + "`"));
            long console = Out.count("console");
            TestServer.console("goatac webhook test");
            assertTrue(await("console", console, l -> l.contains("✓")), String.join("\n", since("console", console)));
            assertTrue(has(since("discord", discord), "embed from GoatAC: ✅ Webhook hoạt động"));
        }
        try (Restore r = config("discord-webhook.url", "http://127.0.0.1:1/hooks/1")) {
            assertTrue(has(TestServer.console("goatac webhook test"), "✗ Đường dẫn phải có dạng /api/webhooks/<id>/<token>"));
        }
        // Disabled (the shipped setting): a flag posts nothing.
        long before = Out.count("discord");
        flag(p, "Speed", "Type B", "x");
        TestServer.server().runTicks(10);
        assertEquals(List.of(), since("discord", before));
    }

    @Test
    void remoteConsoleRunsCommandsAfterTheTokenAndRefusesAWrongOne() throws Exception {
        // Port 0 leaves the choice of a free port to the system; the test reads the actual port
        // back from the listening log line.
        try (Restore r = config("remote-console.enabled", true, "remote-console.token", "s3cret", "remote-console.port", 0)) {
            long console = Out.count("console");
            RemoteConsole rc = new RemoteConsole(TestServer.plugin());
            rc.startIfEnabled();
            try {
                String listen = since("console", console).stream().filter(l -> l.contains("Console proxy đang nghe 127.0.0.1:")).findFirst().orElseThrow();
                // Parses the digits after the last colon of the "...127.0.0.1:<port>" log line.
                int port = Integer.parseInt(listen.substring(listen.lastIndexOf(':') + 1).trim());
                // The debug flag is saved because "goatac debug" toggles it and it must be
                // restored afterwards.
                boolean debug = ConfigManager.getInstance().isDebug();
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    // The token is the first line sent; the command on the next line runs only
                    // once the token is accepted.
                    out.println("s3cret");
                    out.println("goatac debug");
                    // The sleep lets the socket thread read both lines, and the ticks let the
                    // server thread run the command before the "done" reply is read.
                    Thread.sleep(100);
                    TestServer.server().runTicks(2);
                    assertEquals("done", in.readLine());
                    assertEquals(!debug, ConfigManager.getInstance().isDebug());
                    out.println("/nosuchcommand");
                    Thread.sleep(100);
                    TestServer.server().runTicks(2);
                    assertEquals("unknown command", in.readLine());
                } finally {
                    ConfigManager.getInstance().setAndSave("general.debug", debug);
                }
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    // After a wrong token the proxy answers "denied" and closes the connection.
                    // readLine then returns null, and the command sent after the token never runs.
                    out.println("guess");
                    out.println("goatac debug");
                    assertEquals("denied: wrong token", in.readLine());
                    assertNull(in.readLine(), "closed");
                }
                // Debug is unchanged, which proves the command that followed the wrong token was
                // not executed.
                assertEquals(debug, ConfigManager.getInstance().isDebug());
            } finally {
                rc.stop();
            }
        }
        // A token of a single space counts as empty, so the proxy refuses to start.
        try (Restore r = config("remote-console.enabled", true, "remote-console.token", " ")) {
            long console = Out.count("console");
            new RemoteConsole(TestServer.plugin()).startIfEnabled();
            assertTrue(has(since("console", console), "remote-console.token trống - console proxy KHÔNG khởi động."));
        }
    }
}
