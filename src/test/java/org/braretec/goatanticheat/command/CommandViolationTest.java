/*
 * Follows one flagged player through the violation subcommands. A single 95-degree look makes
 * InvalidRotation flag from both the move and the packet, and the test reads that VL of 2 back
 * from vl, top, profile, log and the black-box dump before reset clears it everywhere. A second
 * test checks the usage, offline and exact-name refusals shared by the player subcommands, and
 * that blackbox show refuses names with parent-directory parts.
 */
package org.braretec.goatanticheat.command;

import static org.braretec.goatanticheat.TestServer.asPlayer;
import static org.braretec.goatanticheat.TestServer.console;
import static org.braretec.goatanticheat.command.CommandBasicsTest.all;
import static org.braretec.goatanticheat.command.CommandBasicsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** vl, top, profile, log, blackbox and reset on a player whose client sent an invalid pitch. */
class CommandViolationTest {

    @Test
    void flaggedPlayerIsListedByVlTopProfileLogAndBlackBoxUntilReset() throws Exception {
        PlayerImpl p = TestServer.join("Tilted");
        String n = p.getName();
        // Two flags from one look give VL 2.0 and two log entries, the first of them at VL 1.
        p.client().look(0f, 95f);
        TestServer.server().runTicks(2);

        List<String> vl = console("goatac vl " + n);
        assertTrue(has(vl, "Violation levels for " + n + ":") && has(vl, " - InvalidRotation: 2.0"), all(vl));
        List<String> top = console("goatac top 50");
        // ranked high to low: the player is listed unless 50 others outrank it
        assertTrue(has(top, "VL cao nhất =====") && (has(top, n + " - VL 2") || top.size() == 51), all(top));
        List<String> profile = asPlayer(TestServer.staff(), "goatac profile " + n);
        assertTrue(has(profile, "Profile của " + n + " (theo VL") && has(profile, " - InvalidRotation: 2.0"), all(profile));
        List<String> log = console("goatac log " + n);
        assertTrue(has(log, "Log gần nhất của " + n + " (2):") && has(log, "InvalidRotation | Packet [VL 1]"), all(log));

        // The dump may appear late, so the list is polled up to 20 times, 50 ms apart (about a
        // second), until a file named after the player shows up.
        List<String> files = List.of();
        for (int i = 0; i < 20 && files.isEmpty(); i++) {
            Thread.sleep(50);
            files = console("goatac bb " + n).stream().filter(l -> l.contains(n + "_")).toList();
        }
        assertEquals(1, files.size(), "one dump per check within min_gap_ms");
        String file = files.get(0).trim();
        // Dump names end with the check name; show with a count of 3 returns exactly three lines,
        // one of them the flag at VL 1.0.
        assertTrue(file.endsWith("_InvalidRotation.txt"), file);
        assertTrue(has(console("goatac blackbox list"), file));
        List<String> shown = console("goatac bb show " + file + " 3");
        assertEquals(3, shown.size(), all(shown));
        assertTrue(has(shown, "FLAG InvalidRotation vl=1.0"), all(shown));

        // After reset, vl prints only its header, profile calls the player clean, and top no
        // longer lists them.
        assertTrue(has(console("goatac reset " + n), "Reset violations for " + n));
        assertEquals(List.of("Violation levels for " + n + ":"), console("goatac vl " + n));
        assertTrue(has(console("goatac profile " + n), n + ": sạch, không có VL nào."));
        assertFalse(has(console("goatac top 50"), n + " - VL"));
    }

    @Test
    void playerSubcommandsRefuseMissingOrOfflineNamesAndBadFiles() {
        PlayerImpl clean = TestServer.join("Clean");
        // Each player subcommand gives its own usage line without a name and the same not-found
        // reply for an unknown one.
        for (String sub : List.of("vl", "reset", "log", "profile")) {
            assertTrue(has(console("goatac " + sub), "Usage: /goatac " + sub + " <player>"), sub);
            assertTrue(has(console("goatac " + sub + " NobodyHere"), "Player not found or offline."), sub);
        }
        // exact names only
        assertTrue(has(console("goatac vl " + clean.getName().toUpperCase()), "Player not found or offline."));
        // A player who never flagged has no recent log and no black-box file.
        assertTrue(has(console("goatac log " + clean.getName()), clean.getName() + " chưa có flag nào gần đây."));
        assertTrue(has(console("goatac bb " + clean.getName()), "Chưa có file hộp đen của " + clean.getName() + "."));
        // Names with a parent-directory part are refused with either kind of slash, while a plain
        // name that does not exist gets a not-found reply instead.
        assertTrue(has(console("goatac bb show ../config.yml"), "Tên file không hợp lệ."));
        assertTrue(has(console("goatac bb show ..\\license.yml"), "Tên file không hợp lệ."));
        assertTrue(has(console("goatac bb show nothing.txt"), "Không thấy file."));
    }
}
