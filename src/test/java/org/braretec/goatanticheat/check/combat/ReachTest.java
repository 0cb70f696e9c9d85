package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.bukkit.Material;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Reach (Type A), ReachWallInteract (Type B) and KillAura's Type I, with the ping allowance and join grace. */
class ReachTest {

    /**
     * Each attack is followed by one tick, so n attacks span n ticks instead of arriving as a
     * single burst.
     */
    private static void hits(Fight f, PlayerImpl p, Zombie z, int n) {
        for (int i = 0; i < n; i++) {
            p.client().attack(z);
            f.ticks(1);
        }
    }

    @Test
    void hitsFromFourAndAHalfBlocksAreFlaggedAndCloseHitsAreNot() {
        try (Fight f = new Fight()) {
            PlayerImpl honest = f.fighter("Near");
            // Twenty-four hits give the check the same sample size as the flagged case that
            // follows, so only the distance differs.
            hits(f, honest, f.zombie(0.5, 64, 3.5), 24);
            assertFalse(f.alerted(honest, "Reach", "Type A"));
            f.server.quit(honest);

            PlayerImpl p = f.fighter("Reach");
            hits(f, p, f.zombie(0.5, 64, 5.5), 24);
            assertTrue(f.alerted(p, "Reach", "Type A"), String.join("\n", f.about(p)));
        }
    }

    @Test
    void pingWidensTheCutoffAndTheJoinGraceExempts() {
        try (Fight f = new Fight()) {
            // 3.3 blocks: over the 3.1 cutoff, inside 3.1 + 0.3 at 200 ms ping.
            Zombie z = f.zombie(0.5, 64, 4.1);
            PlayerImpl lagging = f.fighter("Ping");
            lagging.setPing(200);
            hits(f, lagging, z, 24);
            assertFalse(f.alerted(lagging, "Reach", "Type A"));
            f.server.quit(lagging);

            // This player joins through TestServer.join instead of f.fighter and starts hitting at
            // once, so its hits fall inside the grace. Even the far zombie at z 5.5 must not raise
            // an alert.
            PlayerImpl fresh = TestServer.join("Grace"); // 3 s join grace
            hits(f, fresh, f.zombie(0.5, 64, 5.5), 24);
            assertFalse(f.alerted(fresh, "Reach", "Type A"));
            f.server.quit(fresh);

            // This player reuses the zombie the lagging player hit without an alert. With no ping
            // set, the same distance must now be flagged.
            PlayerImpl p = f.fighter("NoPing");
            hits(f, p, z, 24);
            assertTrue(f.alerted(p, "Reach", "Type A"));
        }
    }

    @Test
    void hitsThroughAWallAreFlaggedAndKillAuraFreezes() {
        try (Fight f = new Fight()) {
            // Stone at x 0, z 1 for y 64 and 65 blocks both feet and head height between the
            // player and the zombie at z 3.5.
            f.block(0, 64, 1, Material.STONE);
            f.block(0, 65, 1, Material.STONE);
            Zombie z = f.zombie(0.5, 64, 3.5);
            var cfg = ConfigManager.getInstance().getConfig();
            PlayerImpl walled = f.fighter("Wall");
            cfg.set("checks.KillAura.enabled", false); // its freeze would exempt the later hits
            try {
                // The finally block turns KillAura back on even if a hit throws, so the later
                // phase and other tests run with it enabled.
                hits(f, walled, z, 20);
            } finally {
                cfg.set("checks.KillAura.enabled", true);
            }
            assertTrue(f.alerted(walled, "ReachWallInteract", "Type B"), String.join("\n", f.about(walled)));

            PlayerImpl p = f.fighter("Aura");
            // The yaw alternates between 15 and 0 over four ticks, and only then do the hits
            // start.
            for (int i = 0; i < 4; i++) { // the rotation history KillAura needs
                p.client().look(i % 2 == 0 ? 15 : 0, 0);
                f.ticks(1);
            }
            hits(f, p, z, 12);
            assertTrue(f.alerted(p, "KillAura", "Type I"), String.join("\n", f.about(p)));
            // KillAura's freeze pins the player where the flag found them.
            p.client().move(0.5, 64, 0.3, null, null, null);
            f.ticks(2);
            assertTrue(p.getLocation().getZ() > 0.45, "frozen back at z=0.5: " + p.getLocation());
        }
    }
}
