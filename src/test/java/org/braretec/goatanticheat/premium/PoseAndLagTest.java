/*
 * Checks three cases where a client's pose, connection or camera is not what the server sees. For
 * CrawlHitbox, a standing player walks into a one-block-high tunnel and a swimming player walks on
 * dry land, while a third crawls through the tunnel and stays silent. For FakeLag, a player who
 * sends held packets in bursts while still answering pings is flagged, but one whose pongs stop
 * too is not. A GoatClient user who stands still gets the still-view alert. Config values changed
 * for a test are saved first and restored in a finally block, even when an assertion fails.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** CrawlHitbox, FakeLag and the still-GoatClient alert: a client's body, connection or camera not being what the server sees. */
class PoseAndLagTest {

    @Test
    void standingThroughAOneBlockGapOrSwimmingOnDryLandIsFlaggedButCrawlingThroughIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl stander = Alerts.joinNoGrace("Crawl");
        PlayerImpl crawler = Alerts.joinNoGrace("Crawler");
        PlayerImpl dry = Alerts.joinNoGrace("DrySwim");
        PlayerImpl[] players = {stander, crawler, dry};
        for (int i = 0; i < 3; i++) {
            // Rows lie 4 blocks apart on z. The crawler starts at x 600.5, already under the
            // tunnel; the other two start at 599.5.
            players[i].teleport(new Location(server.world(), i == 1 ? 600.5 : 599.5, 64, 0.5 + 4 * i));
            // The ceiling at y 65 covers x 600 to 605 in the first two rows only, leaving the
            // third row open.
            if (i < 2) for (int x = 600; x < 606; x++) server.world().setType(x, 65, 4 * i, Material.STONE); // a 1-block-high tunnel
        }
        server.runTicks(32);
        crawler.client().swim(true); // the low pose (0.6 high) a crawl under a ceiling takes
        dry.client().swim(true);
        var cfg = ConfigManager.getInstance().getConfig();
        // The old value is kept so the finally block below can put it back.
        Object phase = cfg.get("checks.Phase.enabled");
        cfg.set("checks.Phase.enabled", false); // else Phase sets the stander back at the first step in
        try {
            for (int step = 1; step <= 10; step++) {
                // Ten steps of 0.25 move each player 2.5 blocks on x, taking the stander from
                // 599.5 to 602.0 and past the tunnel mouth at 600.
                for (int i = 0; i < 3; i++) players[i].client().move(players[i].getLocation().getX() + 0.25, 64, 0.5 + 4 * i, null, null, null);
                server.runTicks(1);
            }
        } finally {
            cfg.set("checks.Phase.enabled", phase);
        }
        assertTrue(Alerts.flagged(staff, stander, "CrawlHitbox", null), "standing pose inside a 1-block gap");
        assertTrue(Alerts.flagged(staff, dry, "CrawlHitbox", null), "swimming pose with no water and no ceiling");
        assertFalse(Alerts.said(staff, crawler, "CrawlHitbox"));
    }

    @Test
    void repeatedHoldThenBurstWhileStillAnsweringPingsIsFlaggedButAStalledConnectionIsNot() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = TestServer.join("FakeLag");
        PlayerImpl stalled = TestServer.join("Stalled");
        server.runTicks(201); // FakeLag judges players online for 200 ticks
        // autoPong is cleared for the stalled player only; the bot keeps answering.
        stalled.client().autoPong = false; // a real stall holds the pongs back too
        for (int cycle = 0; cycle < 6; cycle++) {
            for (PlayerImpl p : new PlayerImpl[]{bot, stalled})
                for (int i = 0; i < 3; i++) p.client().look(cycle * 3 + i, 0); // three held packets at once
            server.runTicks(6); // 300 ms of silence
        }
        assertTrue(Alerts.flagged(staff, bot, "FakeLag", null));
        assertFalse(Alerts.said(staff, stalled, "FakeLag"));
    }

    @Test
    void aGoatClientUserStandingStillIsAlertedButNotOneWhoMovesNorAVanillaPlayer() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        var cfg = ConfigManager.getInstance().getConfig();
        // Both settings are saved before being overridden, and are restored in the finally block.
        Object enabled = cfg.get("anti_esp_base.enabled"), seconds = cfg.get("anti_esp_base.still_view.seconds");
        cfg.set("anti_esp_base.enabled", true);
        cfg.set("anti_esp_base.still_view.seconds", 1.0);
        try {
            PlayerImpl staff = TestServer.staff();
            PlayerImpl still = TestServer.join("GoatStill");
            PlayerImpl walker = TestServer.join("GoatWalk");
            PlayerImpl vanilla = TestServer.join("Idle");
            // Both GoatClient players announce themselves on the hello channel; the vanilla player
            // never does.
            for (PlayerImpl p : new PlayerImpl[]{still, walker}) p.client().channel("goatclient:hello", "GoatClient 2.1");
            for (int t = 1; t <= 45; t++) { // scans every 10 ticks: the still second is seen by the 4th
                // The walker moves 0.1 on x every tick, so it is never still for a second.
                walker.client().move(0.5 + 0.1 * t, 64, 0.5, null, null, null);
                server.runTicks(1);
            }
            assertTrue(Alerts.said(staff, still, "dùng GoatClient và đứng yên"));
            assertFalse(Alerts.said(staff, walker, "đứng yên"));
            assertFalse(Alerts.said(staff, vanilla, "đứng yên"));
        } finally {
            cfg.set("anti_esp_base.enabled", enabled);
            cfg.set("anti_esp_base.still_view.seconds", seconds);
        }
    }
}
