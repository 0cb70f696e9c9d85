/*
 * Checks that turning premium on twice leaves 84 checks loaded. It also checks Anti-ESP over one
 * moving scene. A stone wall hides one player from the viewer, and an ore about 20 blocks away is
 * sent as stone while a near one is left alone. When the wall goes and the viewer moves closer,
 * the player shows again and the ore is resent. After a freecam state is reported, a player 40
 * blocks off is hidden, and on rejoining within sight is shown again. Anti-ESP is switched off in
 * a finally block.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.detection.AntiEspManager;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;
import standin.server.WorldImpl;

/** The premium part turned on once, and Anti-ESP: players behind walls and far ores. */
class PremiumEnableTest {

    @Test
    void premiumAddsTheNineteenChecksOnlyOnce() {
        // premium() has already enabled the features, so this call is the second.
        TestServer.premium().enablePremiumFeatures(); // a second call (key revalidated) adds nothing
        assertTrue(TestServer.console("goatac info").stream().anyMatch(l -> l.contains("84 checks loaded")));
    }

    @Test
    void antiEspHidesAPlayerBehindAWallAndSendsFarOresAsStone() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        WorldImpl w = server.world();
        // Seen from the viewer at x 1000.5, the ore at x 1020 is about 20 blocks away and the one
        // at x 1003 is about 3.
        w.setType(1020, 60, 1000, Material.DIAMOND_ORE);
        w.setType(1003, 60, 1000, Material.DIAMOND_ORE);
        // The stone wall at z 1005, x 995 to 1005 and y 64 to 68, stands between the viewer at z
        // 1000.5 and the hider at z 1010.5.
        for (int x = 995; x <= 1005; x++) for (int y = 64; y <= 68; y++) w.setType(x, y, 1005, Material.STONE);
        AntiEspManager.getInstance().setEnabled(true);
        try {
            PlayerImpl viewer = TestServer.join("Esp");
            PlayerImpl hider = TestServer.join("Hider");
            viewer.teleport(new Location(w, 1000.5, 64, 1000.5));
            hider.teleport(new Location(w, 1000.5, 64, 1010.5));
            server.runTicks(11);
            assertFalse(viewer.canSee(hider), "behind the wall");
            assertTrue(TestServer.received(viewer.getName()).contains("block change: 1020 60 1000 STONE"), "20 blocks away");
            assertFalse(TestServer.received(viewer.getName()).stream().anyMatch(l -> l.startsWith("block change: 1003 60 1000")),
                    "a near ore is left as it is");

            // With the wall cleared and the viewer moved to x 1010.5, the ore at x 1020 is about
            // 10 blocks off.
            for (int x = 995; x <= 1005; x++) for (int y = 64; y <= 68; y++) w.setType(x, y, 1005, Material.AIR);
            viewer.teleport(new Location(w, 1010.5, 64, 1000.5));
            server.runTicks(10);
            assertTrue(viewer.canSee(hider), "in sight again");
            assertTrue(TestServer.received(viewer.getName()).contains("block change: 1020 60 1000 DIAMOND_ORE"), "resent within 15");

            // Hidden from the viewer alone (a reported freecam sees 32 blocks), then quits and comes back in sight.
            viewer.client().channel("goatclient:state", "freecam");
            // At x 1050.5 the hider is 40 blocks from the viewer at x 1010.5.
            hider.teleport(new Location(w, 1050.5, 64, 1000.5));
            server.runTicks(11);
            assertFalse(viewer.canSee(hider), "40 blocks from a reported freecam");
            server.quit(hider);
            // Rejoining gives a new player object, so the variable is reassigned before the checks
            // that follow.
            hider = server.join(hider.getName(), false);
            hider.teleport(new Location(w, 1015.5, 64, 1000.5));
            server.runTicks(11);
            assertTrue(viewer.canSee(hider), "rejoined in sight");
        } finally {
            AntiEspManager.getInstance().setEnabled(false);
        }
    }
}
