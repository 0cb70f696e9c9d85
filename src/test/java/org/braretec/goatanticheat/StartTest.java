/*
 * Runs two checks on the shared TestServer. The first reads the start log of a fresh data folder
 * and expects the free checks to be enabled with no SEVERE line and no licence. The second sends a
 * key command as an admin and expects a refusal, with the licence still invalid.
 */
package org.braretec.goatanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** The start as the host runs it, and the licence gate against the licence stand-in. */
class StartTest {

    @Test
    void startsWithTheFreeChecksAndNoSevereLine() {
        List<String> log = TestServer.startLog();
        // Passes the whole start log as the message, so a failed match shows what was actually
        // printed.
        assertTrue(log.stream().anyMatch(l -> l.contains("GoatAntiCheat 4.0 enabled with 65 checks.")), String.join("\n", log));
        assertFalse(log.stream().anyMatch(l -> l.contains("[SEVERE]")));
        // A newly created data folder has no old config to warn about.
        assertFalse(log.stream().anyMatch(l -> l.contains("config-version")), "fresh data folder: no version warning");
        assertFalse(TestServer.plugin().getLicenseManager().isValid());
        assertTrue(TestServer.console("goatac info").stream().anyMatch(l -> l.contains("GoatAntiCheat 4.0 - ")));
    }

    @Test
    void licenceKeyIsRefusedByTheLicenceServer() {
        PlayerImpl admin = TestServer.staff();
        admin.grant("goatanticheat.admin");
        TestServer.asPlayer(admin, "goatac key ABCD-1234");
        // Gives the licence lookup 20 ticks to answer before the admin's messages are read.
        TestServer.server().runTicks(20);
        List<String> got = TestServer.received(admin.getName());
        // Passes if either the refusal code, in any letter case, or the localized refusal text
        // reached the admin.
        assertTrue(got.stream().anyMatch(l -> l.toLowerCase().contains("not_found") || l.contains("không hợp lệ")),
                String.join("\n", got));
        assertFalse(TestServer.plugin().getLicenseManager().isValid());
    }
}
