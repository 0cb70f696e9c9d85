/*
 * Tests the placement checks (Scaffold, the AirPlace family, FastPlace and PlaceValidity) with
 * placements the simulated client makes. Each test joins fresh players through WorldAlerts at
 * separate coordinates, shapes the world, places blocks with chosen looks and cursor points, and
 * reads the staff player's alerts. The boolean that place returns shows whether the block was
 * accepted, and teleported shows whether a setback reached the player. The helpers lookAt and ring
 * aim the camera at a cursor point and place across the floor around a player.
 */
package org.braretec.goatanticheat.check.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.WorldImpl;

/** Scaffold, AirPlace*, FastPlace and PlaceValidity on placements the simulated client makes. */
class BlockPlaceTest {

    /** A cursor an honest hand leaves on the top face: off its centre. */
    private static final Vector TOP = new Vector(0.31, 1.0, 0.68);

    private static WorldImpl world() { return TestServer.server().world(); }

    private static boolean teleported(PlayerImpl p) {
        // True if any line recorded as received by the player starts with "teleport:", including
        // lines from earlier in the test.
        return TestServer.received(p.getName()).stream().anyMatch(l -> l.startsWith("teleport:"));
    }

    @Test
    void scaffoldTypeWFeetPlacementOnTheFaceCentreIsCancelledAndSetBack() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl honest = WorldAlerts.join("Brid");
        WorldAlerts.at(honest, 110, 100, 0f, 70f);
        world().setType(110, 63, 101, Material.AIR);
        // An honest bridge: looking down at pitch 70 with an off-centre cursor on the south face,
        // the placement must be accepted.
        assertTrue(honest.client().place(110, 63, 101, Material.STONE, BlockFace.SOUTH, new Vector(0.42, 0.63, 1.0)));
        assertFalse(WorldAlerts.anyOf(staff, honest, "Scaffold"));

        PlayerImpl p = WorldAlerts.join("Scaf");
        WorldAlerts.at(p, 100, 100, 180f, 10f);   // looking away, placing behind under its feet
        world().setType(100, 63, 101, Material.AIR);
        assertFalse(p.client().place(100, 63, 101, Material.STONE, BlockFace.SOUTH, null));
        assertTrue(WorldAlerts.flagged(staff, p, "Scaffold", "Straight"));
        // The placement was cancelled, so the cell is still air.
        assertEquals(Material.AIR, world().type(100, 63, 101));
        assertTrue(teleported(p));
    }

    @Test
    void scaffoldNinjaSilentLookFeetPlacementsAreFlagged() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Ninj");
        WorldAlerts.at(p, 100, 120, 180f, 80f);
        boolean last = true;
        // Six feet placements at z 121 to 126, each preceded by a look that turns the yaw one
        // degree further.
        for (int i = 1; i <= 6; i++) {
            world().setType(100, 63, 120 + i, Material.AIR);
            p.client().look(180f + i, 80f);   // LOOK right before USE_ITEM_ON: the look the server sees is not the camera's
            last = p.client().place(100, 63, 120 + i, Material.STONE, BlockFace.SOUTH, new Vector(0.27, 0.37, 1.0));
            TestServer.server().runTicks(2);
        }
        // Only the return value of the sixth placement is checked.
        assertFalse(last);
        assertTrue(WorldAlerts.flagged(staff, p, "Scaffold", "Ninja"));
    }

    @Test
    void scaffoldMismatchLookFarOffTheCursorIsFlagged() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Mism");
        WorldAlerts.at(p, 100, 140, 180f, -20f);  // placing south on the floor while looking north
        for (int i = 0; i < 10; i++) {
            // Ten floor cells: x runs 98 to 102 with i % 5, and z is 142 for i below 5 and 143
            // after. For example, i 7 gives 100 143.
            p.client().place(98 + i % 5, 64, 142 + i / 5, Material.STONE, BlockFace.UP, TOP);
            TestServer.server().runTicks(2);
        }
        assertTrue(WorldAlerts.flagged(staff, p, "Scaffold", "Mismatch"));
        assertTrue(teleported(p));
    }

    @Test
    void airClickIsCancelledForJavaAndLeftToAirPlaceForBedrock() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("AirC");
        WorldAlerts.at(p, 130, 100, 0f, 0f);
        // The client clicks the air cell 130 66 102: the block would go into that cell.
        assertFalse(p.client().place(130, 67, 102, Material.STONE, BlockFace.UP, null));
        // The Java client's placement was refused, and the cell stays air.
        assertTrue(WorldAlerts.flagged(staff, p, "AirPlaceAirClick", "G"));
        assertEquals(Material.AIR, world().type(130, 66, 102));

        PlayerImpl b = WorldAlerts.bedrock("BedA");
        WorldAlerts.at(b, 140, 100, 0f, 0f);
        // The same click from a Bedrock client, given three ticks before the alerts are read.
        b.client().place(140, 67, 102, Material.STONE, BlockFace.UP, null);
        TestServer.server().runTicks(3);
        assertFalse(WorldAlerts.anyOf(staff, b, "AirPlaceAirClick"));
        assertTrue(WorldAlerts.flagged(staff, b, "AirPlace", "E"));
        // The block was still not left in place.
        assertEquals(Material.AIR, world().type(140, 66, 102));
    }

    @Test
    void aBlockLeftWithNoSolidNeighbourTwoTicksLaterIsFlagged() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Float");
        WorldAlerts.at(p, 300, 100, 0f, 30f);
        // Placed on top of a torch: nothing solid touches the new block.
        for (int i = 0; i < 4; i++) {
            // Torches at x 298, 300, 302 and 304, two apart. Each stone goes on a torch's top
            // face, one cell above it.
            world().setType(298 + 2 * i, 64, 102, Material.TORCH);
            // Aims the camera at the cursor point before placing, so only the missing solid
            // neighbour stands out.
            lookAt(p, 298 + 2 * i + TOP.getX(), 64 + TOP.getY(), 102 + TOP.getZ());
            p.client().place(298 + 2 * i, 65, 102, Material.STONE, BlockFace.UP, TOP);
            TestServer.server().runTicks(3);
        }
        assertTrue(WorldAlerts.flagged(staff, p, "AirPlace", "B") || WorldAlerts.flagged(staff, p, "AirPlace", "C"));
    }

    @Test
    void placingWithFlightAllowedOutsideCreativeIsFlagged() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl creative = WorldAlerts.join("Crf");
        WorldAlerts.at(creative, 150, 100, 0f, 60f);
        creative.setGameMode(GameMode.CREATIVE);
        PlayerImpl p = WorldAlerts.join("Flyp");
        WorldAlerts.at(p, 160, 100, 0f, 60f);
        p.setAllowFlight(true);
        // Two placements each, two ticks apart. Only p has flight allowed while outside creative.
        for (int i = 0; i < 2; i++) {
            creative.client().place(150 + i, 64, 102, Material.STONE, BlockFace.UP, TOP);
            p.client().place(160 + i, 64, 102, Material.STONE, BlockFace.UP, TOP);
            TestServer.server().runTicks(2);
        }
        assertTrue(WorldAlerts.flagged(staff, p, "AirPlaceAllowFlight", "F"));
        assertFalse(WorldAlerts.anyOf(staff, creative, "AirPlaceAllowFlight"));
    }

    private static void lookAt(PlayerImpl p, double x, double y, double z) {
        // Direction from the eyes to the target point.
        Vector d = new Vector(x, y, z).subtract(p.getEyeLocation().toVector());
        // Minecraft yaw: 0 faces +z and 90 faces −x. A target straight along +z gives atan2(0, dz)
        // = 0, and one along −x gives atan2(1, 0) = 90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.getX(), d.getZ()));
        // Pitch is positive looking down, so a target below the eyes (negative dy) gives a
        // positive pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.getY(), Math.hypot(d.getX(), d.getZ())));
        p.client().look(yaw, pitch);
    }

    /** Floor cells around x z (not the player's own); a bot does not turn to each (it looks straight down). */
    private static int ring(PlayerImpl p, int x, int z, int n, long gapMs, boolean look) throws InterruptedException {
        // Counts only the placements the server accepted. Every attempt uses up one of n, whether
        // it was accepted or not.
        int placed = 0;
        // Walks the 7×7 square of cells around x z (48 without the centre) and stops after n
        // attempts.
        for (int dx = -3; dx <= 3 && n > 0; dx++) {
            for (int dz = -3; dz <= 3 && n > 0; dz++) {
                if (dx == 0 && dz == 0) continue;
                // The point aimed at is the TOP cursor on the cell's top face, at height 64.
                if (look) lookAt(p, x + dx + TOP.getX(), 63 + TOP.getY(), z + dz + TOP.getZ());
                if (p.client().place(x + dx, 64, z + dz, Material.STONE, BlockFace.UP, TOP)) placed++;
                n--;
                // The gap follows every attempt, so a gap of 0 sends the placements back to back.
                Thread.sleep(gapMs);
            }
        }
        return placed;
    }

    @Test
    void fastPlaceFlagsPlacementsUnderFortyMsAndTickLockedRuns() throws InterruptedException {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl holder = WorldAlerts.join("Hold");
        WorldAlerts.at(holder, 200, 100, 0f, 90f);
        // All eight, spaced 200 ms apart, must be accepted.
        assertEquals(8, ring(holder, 200, 100, 8, 200, true));     // vanilla hold-click: one every 4 ticks
        assertFalse(WorldAlerts.anyOf(staff, holder, "FastPlace"));

        PlayerImpl p = WorldAlerts.join("Fpl");
        WorldAlerts.at(p, 220, 100, 0f, 90f);
        // Forty placements with no gap between them.
        ring(p, 220, 100, 40, 0, false);
        assertTrue(WorldAlerts.flagged(staff, p, "FastPlace", null));

        PlayerImpl t = WorldAlerts.join("Tick");
        WorldAlerts.at(t, 240, 100, 0f, 90f);
        // 13 placements 50 ms apart, one a tick. This must raise only the Tick type and not the
        // general FastPlace alert.
        ring(t, 240, 100, 13, 50, false);
        assertTrue(WorldAlerts.flagged(staff, t, "FastPlace", "Tick"));
        assertFalse(WorldAlerts.flagged(staff, t, "FastPlace", null));
    }

    @Test
    void placeValidityFlagsReachPastSixAndACursorOffTheClickedFace() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = WorldAlerts.join("Pval");
        WorldAlerts.at(p, 260, 100, 0f, 60f);
        // A cursor off centre on the top face is the honest case.
        p.client().useOn(260, 63, 102, BlockFace.UP, new Vector(0.37, 1.0, 0.64));
        TestServer.server().runTicks(2);
        assertFalse(WorldAlerts.anyOf(staff, p, "PlaceValidity"));
        p.client().useOn(260, 63, 102, BlockFace.UP, new Vector(0.5, 0.5, 0.5));   // inside the block, not on its top
        assertTrue(WorldAlerts.flagged(staff, p, "PlaceValidity", "Cursor"));

        PlayerImpl r = WorldAlerts.join("Preach");
        WorldAlerts.at(r, 280, 100, 0f, 0f);
        world().setType(285, 65, 103, Material.STONE);   // 5.15 from the eyes: still accepted by the server
        // BlockReach (4.5) flags the click first and its prevention would refuse the interaction.
        assertFalse(WorldAlerts.with("checks.BlockReach.prevention.enabled", false,
                () -> r.client().place(286, 65, 103, Material.STONE, BlockFace.EAST, new Vector(1.0, 0.44, 0.61))));
        // With prevention off the click still reaches the server, so both BlockReach and
        // PlaceValidity can judge it.
        assertTrue(WorldAlerts.flagged(staff, r, "BlockReach", null));
        assertTrue(WorldAlerts.flagged(staff, r, "PlaceValidity", null));
    }
}
