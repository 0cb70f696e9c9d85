/*
 * Checks that DupeGuard's Type Storm counts window clicks only while the server lags. Fourteen
 * clicks with normal ticks raise nothing. After a stall, 11 clicks stay silent and the 12th flags.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** DupeGuard: the click storm while the server stalls (WINDOW_CLICK on the main adapter). */
class DupeGuardTest {

    @Test
    void clickStormWhileTheServerStallsIsFlaggedButNotWithoutLag() throws Exception {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl calm = TestServer.join("Calm");
        server.runTicks(2);
        // The 14 clicks on slot 10 come with no lag, which is more than the 12 that later flag a
        // storm.
        for (int i = 0; i < 14; i++) calm.client().click(10, "left");
        assertFalse(Alerts.flagged(staff, calm, "DupeGuard", "Type Storm"), "no lag: clicks are not counted");

        PlayerImpl p = TestServer.join("Storm");
        // The 21 ticks before the stall run at normal speed.
        server.runTicks(21);
        Thread.sleep(1500); // the server stalls: the next 20 ticks take 2.5 s
        server.runTicks(20);
        for (int i = 0; i < 11; i++) p.client().click(10, "left");
        assertFalse(Alerts.flagged(staff, p, "DupeGuard", "Type Storm"), "11 clicks stay under the storm line");
        // This 12th click is the one that crosses the line.
        p.client().click(10, "left");
        assertTrue(Alerts.flagged(staff, p, "DupeGuard", "Type Storm"));
    }
}
