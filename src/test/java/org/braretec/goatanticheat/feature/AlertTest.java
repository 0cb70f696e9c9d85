/*
 * Tests the alert side of the flag pipeline by calling flag from Feature directly and reading what
 * staff, the console, other players and an EventBus subscriber receive. The VL shown in the alert
 * text is kept per check and type, while the stored violation count adds all types. Config changes
 * are scoped with try-with-resources on a Restore, so each ends before the assertions that follow.
 */
package org.braretec.goatanticheat.feature;

import static org.braretec.goatanticheat.feature.Feature.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.event.EventBus;
import org.braretec.goatanticheat.event.GoatAcEvent;
import org.junit.jupiter.api.Test;
import standin.server.Out;
import standin.server.PlayerImpl;

/** The flag pipeline's alert part: staff and console, the toggle, the rate limit. */
class AlertTest {

    @Test
    void flagReachesStaffConsoleLogDebugAndSubscriberButNotPlayers() {
        // Events are gathered in a thread-safe list, and only those about this test's player are
        // kept.
        PlayerImpl staff = TestServer.staff(), p = TestServer.join("Flagged"), other = TestServer.join("Bystander");
        List<GoatAcEvent> events = new CopyOnWriteArrayList<>();
        EventBus.getInstance().subscribe(e -> { if (e.getPlayer() == p) events.add(e); });
        // Console output is counted from here, so since reads only the lines this test produced.
        long console = Out.count("console");
        // Debug is on only for these three flags: two of Type A and one of Type B.
        try (Restore r = config("general.debug", true)) {
            flag(p, "Speed", "Type A", "confidence=0.93 dx=1");
            flag(p, "Speed", "Type A", "confidence=0.93 dx=1");
            flag(p, "Speed", "Type B", "dx=2");
            assertTrue(TestServer.alerted(staff, p.getName(), "Speed | Type A"));
        }
        // VL per check and type: A reached 2, B started at 1; the type is shown in its display form.
        List<String> got = TestServer.received(staff.getName());
        // The confidence from the evidence string appears after ᴄ; the Type B line, whose evidence
        // has none, goes straight from the VL to the ping.
        assertTrue(has(got, "ɢᴏᴀᴛᴀᴄ » ", " ꜰᴀɪʟᴇᴅ ꜱᴘᴇᴇᴅ | ᴀ [ᴠʟ 2/50 | ᴄ 0.93 | ᴘɪɴɢ "), String.join("\n", got));
        assertTrue(has(got, " ꜰᴀɪʟᴇᴅ ꜱᴘᴇᴇᴅ | ʙ [ᴠʟ 1/50 | ᴘɪɴɢ "));
        // The stored count adds both types: 2 + 1 = 3.
        assertEquals(3.0, vm().getViolationCount(p.getUniqueId(), "Speed"));
        List<String> log = since("console", console);
        assertTrue(has(log, "ꜰᴀɪʟᴇᴅ ꜱᴘᴇᴇᴅ | ᴀ [ᴠʟ 2/50"), "console gets the alert");
        // While debug was on, the console also got a debug line with the evidence and the server
        // tps.
        assertTrue(has(log, "[GoatAC-Debug]", "evidence=confidence=0.93 dx=1", "tps="));
        // Players without the alert permission never see an alert line.
        assertTrue(TestServer.received(other.getName()).stream().noneMatch(l -> l.contains("ꜰᴀɪʟᴇᴅ")), "players without the permission get no alert");
        // Each flag publishes one event carrying the per-type VL: 1 and 2 for Type A, then 1 for
        // Type B.
        assertEquals(List.of(1.0, 2.0, 1.0), events.stream().map(GoatAcEvent::getViolationLevel).toList());
        assertEquals("Speed", events.get(0).getCheck().getName());
        // The recent log keeps flag order, so index 1 is the second flag, Type A at VL 2.
        assertTrue(vm().getRecentLog(p.getUniqueId()).get(1).endsWith("Speed | Type A [VL 2]"));
        // Without debug, no debug line.
        long before = Out.count("console");
        // The Restore has ended, so this flag runs with debug off again.
        flag(p, "Speed", "Type B", "dx=3");
        TestServer.server().runTicks(1);
        assertFalse(has(since("console", before), "[GoatAC-Debug]"));
    }

    @Test
    void alertToggleStopsAndRestartsTheStaffAlerts() {
        PlayerImpl staff = TestServer.staff(), p = TestServer.join("Toggled");
        // The bare toggle after off turns alerts back on, as the second reply shows.
        assertTrue(TestServer.asPlayer(staff, "goatac alerts off").contains("chat: Alerts disabled"));
        int before = TestServer.received(staff.getName()).size();
        flag(p, "Fly", null, "x");
        TestServer.server().runTicks(1);
        // Only lines after the recorded size are checked, so earlier alerts in the list do not
        // count.
        assertFalse(has(since(staff.getName(), before), "ꜰᴀɪʟᴇᴅ"));
        assertTrue(TestServer.asPlayer(staff, "goatac alerts").contains("chat: Alerts enabled"));
        flag(p, "Fly", null, "x");
        assertTrue(TestServer.alerted(staff, p.getName(), "Fly"));
        // A plain player who was never staff starts with alerts off.
        PlayerImpl plain = TestServer.join("NoStaff");
        assertFalse(TestServer.plugin().getAlertManager().hasAlerts(plain.getUniqueId()));
    }

    @Test
    void rateLimitKeepsOneAlertPerCheckAndTypeButCountsEveryFlag() {
        PlayerImpl staff = TestServer.staff(), p = TestServer.join("Limited");
        // A 60-second interval holds back repeats: three Type A flags give one alert at VL 1, and
        // Type B, a separate type, still alerts once.
        try (Restore r = config("checks.Step.alert_interval_ms", 60_000)) {
            for (int i = 0; i < 3; i++) flag(p, "Step", "Type A", "x");
            flag(p, "Step", "Type B", "x");
            TestServer.server().runTicks(1);
        }
        List<String> lines = TestServer.received(staff.getName()).stream().filter(l -> l.contains(" ꜰᴀɪʟᴇᴅ ꜱᴛᴇᴘ")).toList();
        assertEquals(2, lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).contains("| ᴀ [ᴠʟ 1/"));
        assertTrue(lines.get(1).contains("| ʙ [ᴠʟ 1/"));
        // Every flag is still counted: 3 + 1 = 4.
        assertEquals(4.0, vm().getViolationCount(p.getUniqueId(), "Step"));
        // The interval gone (0): every flag alerts again.
        flag(p, "Step", "Type A", "x");
        assertTrue(TestServer.alerted(staff, p.getName(), "Step | Type A"));
        // The next Type A alert shows VL 4, so the three held-back flags still raised the per-type
        // level.
        assertTrue(TestServer.received(staff.getName()).stream().anyMatch(l -> l.contains(" ꜰᴀɪʟᴇᴅ ꜱᴛᴇᴘ | ᴀ [ᴠʟ 4/")));
    }
}
