/*
 * Tests three packet checks through what the client sends: InvalidRotation on looks, BadPackets on
 * positions and InvalidSlot on hotbar selection. Each test joins a fresh player, sends honest
 * packets first and asserts they stay clean, then sends the bad value and reads the staff player's
 * alerts. The rotation cases also separate the Packet type from the general InvalidRotation alert.
 */
package org.braretec.goatanticheat.check.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** InvalidRotation, BadPackets and InvalidSlot through the packets a client sends. */
class MiscPacketsTest {

    @Test
    void pitchPastNinetyIsFlaggedFromPacketAndMoveButHonestLooksAreNot() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Rot");
        // A pitch of exactly 90 is the limit and must pass. Only 95 goes past it.
        p.client().look(30f, 40f);
        TestServer.server().runTicks(1);
        p.client().look(80f, 90f);
        TestServer.server().runTicks(2);
        assertFalse(WorldAlerts.anyOf(staff, p, "InvalidRotation"));
        p.client().look(100f, 95f);
        TestServer.server().runTicks(2);
        assertTrue(WorldAlerts.flagged(staff, p, "InvalidRotation", "Packet"));
        // The same look raises both the Packet type and the general alert.
        assertTrue(WorldAlerts.flagged(staff, p, "InvalidRotation", null));

        // Exact 180° yaw flip with the pitch mirrored: packet anomaly only.
        PlayerImpl q = WorldAlerts.join("Flip");
        q.client().look(10f, 30f);
        TestServer.server().runTicks(1);
        // Yaw goes from 10 to 190, exactly half a turn, and the pitch goes from 30 to −30.
        q.client().look(190f, -30f);
        TestServer.server().runTicks(2);
        assertTrue(WorldAlerts.flagged(staff, q, "InvalidRotation", "Packet"));
        assertFalse(WorldAlerts.flagged(staff, q, "InvalidRotation", null));
    }

    @Test
    void positionPastTheWorldLimitIsFlaggedOncePerSecond() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Bad");
        p.client().move(0.6, 64, 0.5, null, null, null);
        TestServer.server().runTicks(2);
        assertFalse(WorldAlerts.anyOf(staff, p, "BadPackets"));
        // Two positions past the world limit, four ticks (about 200 ms) apart, fall inside one
        // second, so only one Position alert is allowed.
        p.client().move(4.0e7, 64, 0.5, null, null, null);
        TestServer.server().runTicks(2);
        p.client().move(4.0e7, 64, 0.7, null, null, null);
        TestServer.server().runTicks(2);
        assertEquals(1, WorldAlerts.count(staff, p, "BadPackets", "Position"));
    }

    @Test
    void hotbarSelectionPastNineIsKickedAndFlagged() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Slot");
        // Slot 8 is the last hotbar slot (0 to 8), so the player stays online.
        p.client().slot(8);
        assertTrue(p.isOnline());
        p.client().slot(9);
        // Slot 9 disconnects the player at once, and the flag is still reported.
        assertFalse(p.isOnline());
        assertTrue(WorldAlerts.flagged(staff, p, "InvalidSlot", "Hotbar"));
    }
}
