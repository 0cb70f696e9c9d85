/*
 * Drives the plug-in's correlation engine, prevention manager and black-box recorder through the
 * started test server and checks what each one visibly does. Each test puts its players on a fresh
 * plot with onPlot and raises violations directly with Feature.flag. It then inspects staff
 * alerts, violation counts, active prevention acts, player positions and the dump files under the
 * plug-in's data folder. Config changes are scoped with Feature.config, so each test puts back the
 * settings it touched. Tests advance the server a few ticks before listing dump files.
 */
package org.braretec.goatanticheat.feature;

import static org.braretec.goatanticheat.feature.Feature.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.correlation.CorrelationEngine;
import org.braretec.goatanticheat.prevention.PreventionManager;
import org.braretec.goatanticheat.prevention.PreventionManager.Act;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Correlation, prevention and the black box. */
class CorrelationPreventionBlackBoxTest {

    /**
     * Shared by every onPlot call in this class and only ever incremented, so no two players of
     * these tests get the same plot.
     */
    private static int plots;

    private static PlayerImpl onPlot(String base) {
        PlayerImpl p = TestServer.join(base);
        // Each plot is 100 blocks further along negative x: the first call lands at x = -2100.5
        // and the second at -2200.5. The .5 centres the player on a block.
        p.teleport(new Location(TestServer.server().world(), -2000.5 - 100 * ++plots, 64, 500.5));
        return p;
    }

    private static File[] dumps(PlayerImpl p) {
        // Only files whose names begin with the player's name and an underscore count. listFiles
        // returns null while the blackbox folder does not exist, and that becomes an empty array
        // so callers can simply test the length.
        File[] f = new File(TestServer.dataFolder(), "blackbox").listFiles((d, n) -> n.startsWith(p.getName() + "_"));
        return f == null ? new File[0] : f;
    }

    @Test
    void threeChecksInTwoGroupsRaiseACorrelationFlagWithPreventionAndADump() throws Exception {
        // Fly, Reach and Scaffold fall in three distinct groups, as the dump's detail line shows.
        // The third flag, Scaffold, is the one reported with the Correlation suffix.
        PlayerImpl staff = TestServer.staff(), p = onPlot("Correl");
        flag(p, "Fly", null, "a");
        flag(p, "Reach", null, "b");
        flag(p, "Scaffold", "Type W", "c");
        assertTrue(TestServer.alerted(staff, p.getName(), "Scaffold | Correlation"));
        assertTrue(has(TestServer.received(staff.getName()), " ꜰᴀɪʟᴇᴅ ꜱᴄᴀꜰꜰᴏʟᴅ | ᴄᴏʀʀᴇʟᴀᴛɪᴏɴ [ᴠʟ 3/"));
        // Scaffold's count is its own flag's 1 plus the bonus of 3 that the correlation adds.
        assertEquals(4.0, vm().getViolationCount(p.getUniqueId(), "Scaffold"), "1 + bonus_vl 3");
        assertTrue(PreventionManager.getInstance().activeActs(p.getUniqueId())
                .containsAll(Set.of(Act.DENY_MOVE, Act.CANCEL_ATTACK, Act.CANCEL_PLACE)));
        // Ten ticks give the correlation dump time to be written before the folder is listed.
        TestServer.server().runTicks(10);
        File corr = List.of(dumps(p)).stream().filter(f -> f.getName().endsWith("_Scaffold-Correlation.txt")).findFirst().orElseThrow();
        assertTrue(Files.readString(corr.toPath()).contains("details=3 check / 3 nhóm trong 30s: Fly + Reach + Scaffold"));
    }

    @Test
    void correlationGroupRules() {
        // A fresh random UUID per run keeps history and cooldown from leaking between cases. Only
        // the last record call's result is returned, which is null unless that last check fires.
        Function<List<String>, String> run = checks -> {
            UUID id = UUID.randomUUID();
            String out = null;
            for (String c : checks) out = CorrelationEngine.getInstance().record(id, c, null);
            return out;
        };
        assertNull(run.apply(List.of("Fly", "Speed", "Step")), "one group only");
        assertNull(run.apply(List.of("Fly", "Reach", "ClientBrand", "XrayESP")), "ignored checks don't count");
        assertNull(run.apply(List.of("Fly", "Reach", "Fly", "Reach")), "a repeated check counts once");
        assertNull(run.apply(List.of("Fly", "Speed", "Reach", "PacketTimer")), "a network check hides the moves");
        // Fly and Speed share one group and Reach forms another, so three checks count as two
        // groups.
        assertEquals("3 check / 2 nhóm trong 30s: Fly + Speed + Reach", run.apply(List.of("Fly", "Speed", "Reach")));
        assertEquals("3 check / 2 nhóm trong 30s: Fly + Speed + ClientIdentify", run.apply(List.of("Fly", "Speed", "ClientIdentify")),
                "an unlisted check is its own group");
        // This id fires on Scaffold, the third distinct check, so the next record falls inside the
        // cooldown.
        UUID id = UUID.randomUUID();
        for (String c : List.of("Fly", "Reach", "Scaffold")) CorrelationEngine.getInstance().record(id, c, null);
        assertNull(CorrelationEngine.getInstance().record(id, "AutoClick", null), "cooldown after a fire");
        try (Restore r = config("correlation.enabled", false)) {
            assertNull(run.apply(List.of("Fly", "Speed", "Reach")));
        }
    }

    @Test
    void preventionDeniesForItsWindowSetsBackAndCanBeOverriddenOrOff() throws Exception {
        PlayerImpl p = onPlot("Prevented"), other = onPlot("Switcher"), off = onPlot("Unprevented");
        TestServer.server().runTicks(2);
        // CANCEL_PLACE from Scaffold's plan: the block stays air.
        Location at = p.getLocation();
        // The target block is one block east of the player's own block, at floor level 64.
        int x = at.getBlockX() + 1, z = at.getBlockZ();
        flag(p, "Scaffold", "Type W", "x");
        p.client().place(x, 64, z, Material.STONE, null, null);
        assertEquals(Material.AIR, TestServer.server().world().getBlockAt(x, 64, z).getType());
        // An override of the actions and the window: hotbar changes denied for 300 ms only.
        try (Restore r = config("checks.BadPackets.prevention.actions", List.of("cancel_held_slot"), "checks.BadPackets.prevention.duration_ms", 300)) {
            flag(other, "BadPackets", null, "x");
            other.client().slot(3);
            // The change to slot 3 was refused, so the held slot stays at its starting 0.
            assertEquals(0, other.getInventory().getHeldItemSlot());
            // 400 ms outlasts the 300 ms window, so the next slot change goes through.
            Thread.sleep(400);
            other.client().slot(4);
            assertEquals(4, other.getInventory().getHeldItemSlot());
        }
        // SETBACK: back to the last ground position when 0.35–48 blocks away, once per 600 ms.
        Location ground = off.getLocation().clone();
        // A 0.1-block move records the ground position that SETBACK returns the player to.
        off.client().move(ground.getX() + 0.1, 64, ground.getZ(), null, null, null);
        TestServer.server().runTicks(1);
        // 10 blocks lies inside the 0.35–48 range, so the first NoFall flag sends the player back.
        off.teleport(ground.clone().add(10, 0, 0));
        flag(off, "NoFall", null, "x");
        TestServer.server().runTicks(2);
        assertEquals(ground.getX() + 0.1, off.getLocation().getX(), 1e-6);
        // A second flag inside the 600 ms cooldown leaves the player where the teleport put them.
        off.teleport(ground.clone().add(10, 0, 0));
        flag(off, "NoFall", null, "x");
        TestServer.server().runTicks(2);
        assertEquals(ground.getX() + 10, off.getLocation().getX(), 1e-6, "cooldown");
        Thread.sleep(600);
        // 60 blocks is beyond the 48-block limit, so no setback happens even after the cooldown.
        off.teleport(ground.clone().add(60, 0, 0));
        flag(off, "NoFall", null, "x");
        TestServer.server().runTicks(2);
        assertEquals(ground.getX() + 60, off.getLocation().getX(), 1e-6, "too far to be trusted");
        // DENY_MOVE keeps the position but lets the player turn; prevention.enabled=false applies nothing.
        flag(other, "Step", null, "x");
        Location before = other.getLocation().clone();
        // Moves 0.2 blocks east and turns to yaw 90 in one packet: the position is refused but the
        // rotation is kept.
        other.client().move(before.getX() + 0.2, 64, before.getZ(), 90f, 0f, true);
        assertEquals(before.getX(), other.getLocation().getX(), 1e-6);
        assertEquals(90f, other.getLocation().getYaw(), 1e-3);
        try (Restore r = config("prevention.enabled", false)) {
            PlayerImpl free = onPlot("Free");
            flag(free, "Step", null, "x");
            assertEquals(Set.of(), PreventionManager.getInstance().activeActs(free.getUniqueId()));
        }
    }

    @Test
    void blackBoxDumpsTheRecentWindowOncePerGapAndNotWhenOff() throws Exception {
        PlayerImpl p = onPlot("Recorded");
        Location l = p.getLocation();
        // Three 0.2-block moves, one tick apart, give the recording MOVE entries that come before
        // the flag.
        for (int i = 1; i <= 3; i++) {
            p.client().move(l.getX() + 0.2 * i, 64, l.getZ(), null, null, null);
            TestServer.server().runTicks(1);
        }
        flag(p, "Spider", "Type B", "climb=0.4");
        // The second flag comes within min_gap_ms of the first.
        flag(p, "Spider", "Type B", "climb=0.5");
        TestServer.server().runTicks(10);
        File[] files = dumps(p);
        assertEquals(1, files.length, "a second flag within min_gap_ms writes no file");
        // Expected name: player name, eight digits, a dash, six digits, then the check and its
        // type with the space removed.
        assertTrue(files[0].getName().matches(p.getName() + "_\\d{8}-\\d{6}_Spider-TypeB\\.txt"), files[0].getName());
        String text = Files.readString(files[0].toPath());
        assertTrue(text.startsWith("GoatAC BlackBox\nplayer=" + p.getName()));
        assertTrue(text.contains("check=Spider type=Type B vl=1.0"));
        // MOVE lines carry a negative offset in seconds with three decimals, placed before the
        // flag.
        assertTrue(text.matches("(?s).*-\\d\\.\\d{3}s  MOVE .*"), text);
        assertTrue(text.contains("s  FLAG Spider | Type B vl=1.0 climb=0.4"), "the flag line closes the window");
        try (Restore r = config("blackbox.enabled", false)) {
            PlayerImpl q = onPlot("Unrecorded");
            flag(q, "Spider", null, "x");
            TestServer.server().runTicks(5);
            assertEquals(0, dumps(q).length);
        }
    }
}
