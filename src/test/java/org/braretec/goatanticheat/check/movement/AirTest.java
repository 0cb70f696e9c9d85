/*
 * Tests the checks for air, elytra, timer and boat movement. Players come from Moves.ready, and a
 * single staff player's received lines are searched for alerts. Each test moves its own player
 * with the Moves helpers or with raw client packets and advances the server tick by tick. ready
 * turns lag compensation off, and tearDown restores it once every test has run. Setups carve a
 * ravine for elytra flights, pour water under one boat, and wait for the TPS to recover before
 * timing packets.
 */
package org.braretec.goatanticheat.check.movement;

import static org.braretec.goatanticheat.check.movement.Moves.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.data.DataManager;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** AirJump, Glide, ElytraFly, BoatFly and PacketTimer. */
class AirTest {

    /**
     * staff only receives alerts. Every other field is one player on its own plot, so the tests
     * never share terrain.
     */
    static PlayerImpl staff, jumper, glider, elytra, rocket, timer, boater, rower;

    @AfterAll
    static void tearDown() {
        restore();
    }

    @BeforeAll
    static void setUp() {
        staff = TestServer.staff();
        // The seven names are joined in this order, and the array indices below map to them one
        // for one.
        PlayerImpl[] p = ready("Jumper", "Glider", "Elytra", "Rocket", "Timer", "Boater", "Rower");
        jumper = p[0];
        glider = p[1];
        elytra = p[2];
        rocket = p[3];
        timer = p[4];
        boater = p[5];
        rower = p[6];
    }

    /** A ravine 14 deep east of the player; the player walks off its edge and opens the elytra. */
    private static void glideOverRavine(PlayerImpl p) {
        int x = at(p).getBlockX();
        // The ravine spans x+1 to x+24, y 50 to 63 and z -3 to 3, which puts the player's z 0.5
        // path over its middle.
        fill(x + 1, 50, -3, x + 24, 63, 3, Material.AIR);
        // Slot 38 is the chest armor slot in Bukkit's player inventory numbering.
        p.getInventory().setItem(38, new ItemStack(Material.ELYTRA));
        // Four 0.3 steps carry the player from x+0.5 to x+1.7, past the edge. Two ticks of falling
        // with 0.3 forward motion follow before the glide opens.
        step(p, 0.3, 0, 0, 4);
        air(p, 0, 0.3, 2);
        p.client().glide(true);
    }

    @Test
    void aSecondJumpInMidAirIsAirJump() {
        air(jumper, 0.42, 0.2, 9);
        // The second call restarts vy at 0.42 while the player is still airborne. After the nine
        // ticks before it, the summed arc leaves the player about 0.8 above the start height.
        air(jumper, 0.42, 0.2, 3);
        assertTrue(flagged(staff, jumper, "AirJump", null));
    }

    @Test
    void glidingWithoutLosingHeightIsGlide() {
        glideOverRavine(glider);
        assertTrue(glider.isGliding());
        // The height is captured once and held for all 42 moves of 0.25 east.
        double y = at(glider).getY();
        for (int i = 0; i < 42; i++) {
            glider.client().move(at(glider).getX() + 0.25, y, 0.5, null, null, false);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, glider, "Glide", null));
    }

    @Test
    void climbingOnAnElytraNeedsARocket() {
        glideOverRavine(elytra);
        glideOverRavine(rocket);
        // Both players climb 0.4 per tick, but only rocket holds fireworks and uses one, so only
        // elytra's climb has nothing to power it.
        rocket.getInventory().setItemInMainHand(new ItemStack(Material.FIREWORK_ROCKET, 3));
        rocket.client().use();
        for (int i = 0; i < 12; i++) {
            for (PlayerImpl p : new PlayerImpl[] {elytra, rocket}) p.client().move(at(p).getX() + 0.5, at(p).getY() + 0.4, 0.5, null, null, false);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, elytra, "ElytraFly", null));
        assertEquals(List.of(), alerts(staff, rocket));
    }

    @Test
    void twoMovesPerTickIsPacketTimer() throws InterruptedException {
        // PacketTimer judges only at full speed (TPS >= 19.5): let the stand-in catch up first.
        for (int i = 0; i < 100 && DataManager.getInstance().getData(timer.getUniqueId()).getCurrentTps() < 19.5; i++) server().runTicks(1);
        for (int i = 0; i < 50; i++) {
            timer.client().move(at(timer).getX() + 0.07, 64, 0.5, null, null, null);
            // Two 0.07 moves go in per tick, 20 ms apart, which makes 100 moves over 50 ticks.
            Thread.sleep(20);
            timer.client().move(at(timer).getX() + 0.07, 64, 0.5, null, null, null);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, timer, "PacketTimer", null));
    }

    @Test
    void aBoatClimbingInTheAirIsBoatFlyARacingBoatOnWaterIsNot() {
        int x = at(rower).getBlockX();
        // Water fills x-1 to x+30, y 60 to 63 and z -2 to 2 under the rower only. The boater's
        // boat stays over dry ground.
        fill(x - 1, 60, -2, x + 30, 63, 2, Material.WATER);
        Boat flying = server().world().spawn(at(boater), Boat.class);
        // The boat sits 0.1 below the player at y 63.9, the height used for every later racing
        // ride.
        Boat racing = server().world().spawn(at(rower).add(0, -0.1, 0), Boat.class);
        boater.client().interact(flying);
        rower.client().interact(racing);
        assertTrue(boater.isInsideVehicle() && rower.isInsideVehicle());
        server().runTicks(20);
        for (int i = 0; i < 16; i++) {
            // The boater rises 0.3 per tick while edging 0.2 east. The rower keeps y 63.9 and
            // covers 0.9 per tick along the water.
            boater.client().ride(at(boater).getX() + 0.2, at(boater).getY() + 0.3, 0.5);
            rower.client().ride(at(rower).getX() + 0.9, 63.9, 0.5);
            server().runTicks(1);
        }
        assertTrue(flagged(staff, boater, "BoatFly", null));
        assertEquals(List.of(), alerts(staff, rower));
    }
}
