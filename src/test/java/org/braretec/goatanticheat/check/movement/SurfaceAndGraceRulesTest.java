package org.braretec.goatanticheat.check.movement;

import static org.braretec.goatanticheat.check.movement.Moves.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** The surface rules of Speed (ice: IceSurfaceDetector, slippery blocks), NoFall (water), SafeWalk (Stand) and Fly's mace-smash grace. */
class SurfaceAndGraceRulesTest {

    static PlayerImpl staff, skater, runner, diver, hugger, sneaker, corner, smasher, swinger, victim1, victim2;

    @AfterAll
    static void tearDown() {
        restore();
    }

    @BeforeAll
    static void setUp() {
        staff = TestServer.staff();
        PlayerImpl[] p = ready("Skater", "Runner", "Diver", "Hugger", "Sneaker", "Corner", "Smasher", "Swinger", "Victim", "Victim");
        skater = p[0];
        runner = p[1];
        diver = p[2];
        hugger = p[3];
        sneaker = p[4];
        corner = p[5];
        smasher = p[6];
        swinger = p[7];
        victim1 = p[8];
        victim2 = p[9];
    }

    /**
     * Runs the moves with the check's VL threshold lowered: these rules add 1–2 VL a move and lose 5 on a
     * clean one, so a single late move on a busy machine must not decide the test.
     */
    private static void withThreshold(String check, int vl, Runnable moves) {
        var cfg = ConfigManager.getInstance().getConfig();
        Object was = cfg.get("checks." + check + ".vl_threshold");
        cfg.set("checks." + check + ".vl_threshold", vl);
        try {
            moves.run();
        } finally {
            cfg.set("checks." + check + ".vl_threshold", was);
        }
    }

    @Test
    void sprintJumpingThenSlidingOnIceIsNotSpeedTheSameMovesOnStoneAre() {
        int x = at(skater).getBlockX();
        fill(x - 1, 63, -1, x + 40, 63, 1, Material.PACKED_ICE);
        PlayerImpl[] both = {skater, runner};
        // Vanilla on packed ice: ground push 0.13·0.216/0.8918³ = 0.0396 (+0.2 on a sprint-jump), air push
        // 0.026; the speed carried on is the move times 0.91 in the air, 0.98·0.91 on the ice. From the
        // third jump on, four moves a jump pass the 0.5 spike line: the lowered threshold still lets them by.
        withThreshold("Speed", 8, () -> {
            double carried = 0, y = 64, d;
            for (int jump = 0; jump < 5; jump++) {
                double vy = 0.42;
                boolean first = true;
                do {
                    d = carried + (first ? 0.2396 : 0.026);
                    y = Math.max(64, y + vy);
                    vy = (vy - 0.08) * 0.98;
                    carried = d * (y > 64 ? 0.91 : 0.8918);
                    for (PlayerImpl p : both) p.client().move(at(p).getX() + d, y, 0.5, null, null, null);
                    server().runTicks(1);
                    first = false;
                } while (y > 64);
            }
            for (int i = 0; i < 14; i++) {                  // stops jumping and slides on
                d = carried + 0.0396;
                carried = d * 0.8918;
                for (PlayerImpl p : both) p.client().move(at(p).getX() + d, 64, 0.5, null, null, null);
                server().runTicks(1);
            }
        });
        assertTrue(flagged(staff, runner, "Speed", null));
        assertEquals(List.of(), alerts(staff, skater));
    }

    @Test
    void fallingEightBlocksIntoWaterTakesNoDamageAndIsNotNoFall() {
        int x = at(diver).getBlockX();
        fill(x + 1, 56, -2, x + 4, 63, 2, Material.AIR);
        fill(x + 1, 56, -2, x + 4, 58, 2, Material.WATER);
        step(diver, 0.25, 0, 0, 4);
        arc(diver, 0, 0, 58.4, null);                       // into the water
        for (double y = 58.3; y > 55.95; y -= 0.1) to(diver, at(diver).getX(), Math.max(56, y), 0.5); // sinks to the bottom
        step(diver, 0, 0, 0.1, 12);                         // past the 400 ms a missed fall damage would be judged in
        assertEquals(20.0, diver.getHealth());
        assertEquals(List.of(), alerts(staff, diver));
    }

    @Test
    void keepingToTheVeryEdgeUprightOrSprintingOffACornerIsSafeWalkStandSneakingIsNot() {
        for (PlayerImpl p : new PlayerImpl[] {hugger, sneaker, corner}) fill(at(p).getBlockX() + 1, 60, -3, at(p).getBlockX() + 4, 63, 4, Material.AIR);
        int xc = at(corner).getBlockX();
        fill(xc - 3, 60, 1, xc, 63, 4, Material.AIR);     // block (xc, 0) is now an outer corner
        corner.client().sprint(true);
        for (PlayerImpl p : new PlayerImpl[] {hugger, sneaker, corner}) step(p, 0.35, 0, 0.35, 2);
        for (PlayerImpl p : new PlayerImpl[] {hugger, sneaker}) to(p, at(p).getX() + 0.06, 64, at(p).getZ()); // 0.04 short of the drop
        sneaker.client().sneak(true);
        for (int i = 0; i < 12; i++) {
            for (PlayerImpl p : new PlayerImpl[] {hugger, sneaker}) p.client().move(at(p).getX(), 64, at(p).getZ() + 0.065, null, null, null);
            corner.client().move(xc + 1.2, 64, i % 2 == 0 ? 1.13 : 1.2, null, null, null); // three corners over the drop, not moving on
            server().runTicks(1);
        }
        assertTrue(flagged(staff, hugger, "SafeWalk", "Stand"));
        assertTrue(flagged(staff, corner, "SafeWalk", "Stand"));
        assertEquals(List.of(), alerts(staff, sneaker));
    }

    @Test
    void hangingInTheAirRightAfterAMaceSmashIsNotFlyAfterASwordHitItIs() {
        PlayerImpl[][] pairs = {{swinger, victim2}, {smasher, victim1}};
        for (PlayerImpl[] pv : pairs) {
            int x = at(pv[0]).getBlockX();
            fill(x + 1, 60, -2, x + 4, 63, 2, Material.AIR);
            pv[1].teleport(new Location(server().world(), x + 2.5, 60, 0.5));
        }
        smasher.getInventory().setItemInMainHand(new ItemStack(Material.MACE));
        swinger.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        withThreshold("Fly", 3, () -> {
            for (PlayerImpl[] pv : pairs) {
                step(pv[0], 0.25, 0, 0, 4);
                arc(pv[0], 0, 0, 62, null);                 // two blocks of fall, then the hit
                pv[0].client().attack(pv[1]);
            }
            for (int i = 0; i < 14; i++) {                   // well inside the 2 s grace
                for (PlayerImpl p : new PlayerImpl[] {smasher, swinger}) p.client().move(at(p).getX() + 0.18, 62, 0.5, null, null, false);
                server().runTicks(1);
            }
        });
        assertTrue(flagged(staff, swinger, "Fly", null));
        assertFalse(flagged(staff, smasher, "Fly", null));
    }
}
