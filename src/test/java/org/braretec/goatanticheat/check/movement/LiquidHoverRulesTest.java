package org.braretec.goatanticheat.check.movement;

import static org.braretec.goatanticheat.check.movement.Moves.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.Out;
import standin.server.PlayerImpl;

/** What Jesus and Satan rest on: the idle hover watcher (IdleHoverDetector, IdleLavaHoverDetector) and their exemptions. */
class LiquidHoverRulesTest {

    static PlayerImpl staff, still, stillLava, slow, bank, lavaBank, decked;

    @AfterAll
    static void tearDown() {
        restore();
    }

    @BeforeAll
    static void setUp() {
        staff = TestServer.staff();
        PlayerImpl[] p = ready("Still", "StillLava", "Slow", "Bank", "LavaBank", "Decked");
        still = p[0];
        stillLava = p[1];
        slow = p[2];
        bank = p[3];
        lavaBank = p[4];
        decked = p[5];
    }

    /** The floor under the player turns to liquid five deep: the player is left in the air above it. */
    private static void liquidUnder(PlayerImpl p, Material m) {
        int x = at(p).getBlockX();
        fill(x - 2, 59, -2, x + 2, 63, 2, m);
    }

    @Test
    void holdingStillInTheAirAboveWaterOrLavaIsFlaggedSlowFallingIsNot() {
        for (PlayerImpl p : new PlayerImpl[] {still, stillLava, slow}) step(p, 0.1, 0, 0, 1); // a move starts the watchers
        liquidUnder(still, Material.WATER);
        liquidUnder(stillLava, Material.LAVA);
        liquidUnder(slow, Material.WATER);
        slow.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 600, 0));
        long mark = Out.count(still.getName());
        // The clients send nothing more: only the watchers' samples (every 20 ticks, four in a row) can see them.
        for (int i = 0; i < 20 && !(flagged(staff, still, "Jesus", null) && flagged(staff, stillLava, "Satan", null)); i++) {
            server().runTicks(5);
        }
        assertTrue(flagged(staff, still, "Jesus", null));
        assertTrue(flagged(staff, stillLava, "Satan", null));
        assertTrue(Out.since(still.getName(), mark).stream().anyMatch(l -> l.startsWith("teleport:")), "sent back to safety");
        assertEquals(List.of(), alerts(staff, slow));
    }

    @Test
    void theBankEdgeOrABoatUnderfootHoldsThePlayerUpOverWaterAndLava() {
        int x = at(bank).getBlockX(), xl = at(lavaBank).getBlockX();
        fill(x + 1, 59, -2, x + 10, 63, 2, Material.WATER);
        fill(xl + 1, 59, -2, xl + 10, 63, 2, Material.LAVA);
        liquidUnder(decked, Material.WATER);
        server().world().spawn(at(decked).add(0, -0.5625, 0), Boat.class); // its deck at the player's feet
        for (PlayerImpl p : new PlayerImpl[] {bank, lavaBank}) step(p, 0.35, 0, 0, 2); // 0.2 of the hitbox still on the rim
        for (int i = 0; i < 16; i++) {
            for (PlayerImpl p : new PlayerImpl[] {bank, lavaBank}) p.client().move(at(p).getX(), 64, at(p).getZ() + 0.1, null, null, null);
            decked.client().move(at(decked).getX(), 64, i % 2 == 0 ? 0.57 : 0.5, null, null, true);
            server().runTicks(1);
        }
        assertEquals(List.of(), alerts(staff, bank));
        assertEquals(List.of(), alerts(staff, lavaBank));
        assertEquals(List.of(), alerts(staff, decked));
    }
}
