/*
 * Checks what happens once violation levels reach kick or ban thresholds or configured stages.
 * This covers staff broadcasts, the timed punishment effect and its particle styles, the deferred
 * kick or ban, the TESTING profile that claims a stage without acting, and KillAura freeze and
 * camera rotation. Effects print more lines than the per-recipient buffer keeps, so tests wrap
 * them in a Capture. Config is set through quickEffect, which drops the wither-sound pause so a
 * whole effect fits in about 55 ticks.
 */
package org.braretec.goatanticheat.feature;

import static org.braretec.goatanticheat.feature.Feature.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.violation.ViolationManager;
import org.junit.jupiter.api.Test;
import standin.server.Out;
import standin.server.PlayerImpl;

/** Kick and ban thresholds, stages, effects and styles, the KillAura freeze and the camera rotation. */
class PunishmentTest {

    /**
     * Only incremented, so every player from alone gets a fresh plot.
     */
    private static int plots;

    /** A player alone on a far plot, so the effect's particles reach nobody else. */
    private static PlayerImpl alone(String base) {
        PlayerImpl p = TestServer.join(base);
        // The first call lands at x = 2100.5, and each later call 100 blocks further east.
        p.teleport(new Location(TestServer.server().world(), 2000.5 + 100 * ++plots, 64, 2000.5));
        return p;
    }

    /** The effect's timing shortened from 115 to 55 ticks (no pause before the wither sound). */
    private static Restore quickEffect(Object... more) {
        // Puts the wither-delay pair ahead of the caller's pairs, so one Restore undoes all of
        // them.
        Object[] all = new Object[2 + more.length];
        all[0] = "punishment.wither_sound_delay_ticks";
        all[1] = 0;
        System.arraycopy(more, 0, all, 2, more.length);
        return config(all);
    }

    @Test
    void kickThresholdBroadcastsPlaysTheEffectThenKicksAndLaterFlagsAreDropped() {
        List<String> got;
        PlayerImpl staff = TestServer.staff(), p = alone("Kicked");
        // Resources close in reverse order: the config is restored first, then System.out.
        try (Capture out = new Capture(); Restore r = quickEffect("punishment.per_check.Step.kick_vl", 2)) {
            flag(p, "Step", null, "x");
            flag(p, "Step", null, "x");
            flag(p, "Step", null, "x");
            // The second flag reaches kick_vl 2 and claims the kick, so the third flag is dropped
            // and the count stays at 2.
            assertEquals(2.0, vm().getViolationCount(p.getUniqueId(), "Step"), "flags after the claim are dropped");
            TestServer.server().runTicks(5);
            List<String> staffSaw = TestServer.received(staff.getName());
            assertTrue(has(staffSaw, "ɢᴏᴀᴛᴀᴄ ᴋɪᴄᴋ " + p.getName()), String.join("\n", staffSaw));
            assertTrue(has(staffSaw, "<" + p.getName() + "> Tôi thề tôi sẽ không hack nữa"));
            assertTrue(p.isOnline(), "the kick waits for the effect");
            // Together with the earlier 5 ticks this outlasts the 55-tick effect, so the kick has
            // happened before the capture is read.
            TestServer.server().runTicks(60);
            got = out.of(p.getName());
        }
        assertTrue(has(got, "title:", "Phát Hiện Cheat", p.getName() + " Step"));
        assertTrue(has(got, "particles END_ROD"), "default style: the shield");
        assertTrue(has(got, "lightning at"));
        assertTrue(has(got, "ᴋɪᴄᴋᴇᴅ"));
        assertTrue(got.stream().anyMatch(l -> l.startsWith("kicked:")));
        assertFalse(p.isOnline());
    }

    @Test
    void banIsCheckedBeforeKickAndTestingProfileClaimsWithoutBanning() {
        PlayerImpl p = alone("Banned"), t = alone("Tested");
        List<String> got;
        try (Capture out = new Capture(); Restore r = quickEffect("punishment.per_check.Phase.kick_vl", 2, "punishment.per_check.Phase.ban_vl", 3,
                "punishment.effects.ban-style", "NETHER_FLAME")) {
            // A single flag worth 5 jumps past both kick_vl 2 and ban_vl 3. Only the ban message
            // is expected, because the ban is checked first.
            vm().flag(p, check("Phase"), null, "x", 5);
            try (Restore testing = config("detection.profile", "TESTING")) {
                vm().flag(t, check("Phase"), null, "x", 5);
                // The first flag worth 5 claims the ban stage under TESTING. This second flag is
                // dropped, so the count stays at 5.
                vm().flag(t, check("Phase"), null, "x", 5);
            }
            TestServer.server().runTicks(62);
            got = out.of(p.getName());
        }
        assertTrue(has(got, "ɢᴏᴀᴛᴀᴄ ʙᴀɴ " + p.getName()), String.join("\n", got));
        assertTrue(has(got, "ʙᴀɴɴᴇᴅ"), "kicked with the ban screen");
        assertFalse(has(got, "ɢᴏᴀᴛᴀᴄ ᴋɪᴄᴋ " + p.getName()));
        assertTrue(has(got, "particles FLAME"), "the ban-style NETHER_FLAME");
        assertTrue(TestServer.server().isBanned(p.getName()), "console ban command dispatched");
        // TESTING: the ban stage is claimed, nothing happens, and later flags no longer count.
        assertTrue(t.isOnline());
        assertEquals(5.0, vm().getViolationCount(t.getUniqueId(), "Phase"));
        assertFalse(has(TestServer.received(t.getName()), "ɢᴏᴀᴛᴀᴄ ʙᴀɴ " + t.getName()));
        // The auto-clean body frees the claims: flags count again.
        vm().cleanAllViolations();
        flag(t, "Phase", null, "x");
        assertEquals(1.0, vm().getViolationCount(t.getUniqueId(), "Phase"));
    }

    @Test
    void particleStylesJudgementDonutAndShieldStyles() {
        PlayerImpl judged = alone("Judged"), donut = alone("Donut"), smoke = alone("Smoke");
        AtomicInteger done = new AtomicInteger();
        double y0 = donut.getLocation().getY();
        // After two 0.18 steps the rise is 0.36, below max-rise 0.5, so a third step brings it to
        // 0.54.
        Location top = smoke.getLocation().clone().add(0, 0.54, 0); // the shield's rise of three 0.18 steps
        Capture out = new Capture();
        // out is declared outside the try so the captured lines can still be read after it closes.
        try (out; Restore r = quickEffect("punishment.effects.particle-style", "goat_judgement", "punishment.effects.kick-style", "SMOKE_RING")) {
            ViolationManager.playEffectThen(judged, done::incrementAndGet, "Fly");
            try (Restore d = config("punishment.effects.particle-style", "fire_donut")) {
                ViolationManager.playEffectThen(donut, done::incrementAndGet, "Fly");
            }
            // Setting null removes the style path, which selects the default shield style.
            try (Restore s = config("punishment.effects.particle-style", null, "punishment.effects.shield.max-rise", 0.5)) {
                ViolationManager.playEffectThen(smoke, done::incrementAndGet, "Fly");
            }
            TestServer.server().runTicks(10);
            assertTrue(donut.getLocation().getY() > y0 + 0.5, "fire_donut lifts the player");
            TestServer.server().runTicks(38);
            // A move 0.3 below the top with onGround false; the next tick is expected to hold the
            // player at the top.
            smoke.client().move(top.getX(), top.getY() - 0.3, top.getZ(), null, null, false); // falling from the top
            TestServer.server().runTicks(1);
            assertEquals(top.getY(), smoke.getLocation().getY(), 1e-6, "held at the top of the rise");
            // 10 + 38 + 1 + 13 = 62 ticks, past the 55-tick effect, so all three callbacks have
            // run.
            TestServer.server().runTicks(13);
        }
        assertEquals(3, done.get(), "every style ends with the callback");
        assertTrue(has(out.of(judged.getName()), "particles EXPLOSION x1"));
        assertFalse(has(out.of(judged.getName()), "particles LARGE_SMOKE"));
        assertFalse(has(out.of(donut.getName()), "particles EXPLOSION x1"));
        assertTrue(has(out.of(donut.getName()), "particles FLAME"));
        assertTrue(has(out.of(smoke.getName()), "particles LARGE_SMOKE"));
    }

    @Test
    void killAuraFreezesAndCameraRotationOnlyWhenEnabled() {
        PlayerImpl aura = alone("Aura"), aim = alone("Aimer"), calm = alone("Calm");
        TestServer.server().runTicks(65);
        Location at = aura.getLocation().clone();
        flag(aura, "KillAura", "Type A", "x");
        assertTrue(has(TestServer.received("console"), "[GoatAC-DIAGNOSTIC] Đang gọi Freeze cho " + aura.getName()));
        // A move attempt after the freeze; the assertion below expects it to be refused.
        aura.client().move(at.getX() + 0.2, at.getY(), at.getZ(), null, null, null);
        TestServer.server().runTicks(3);
        assertEquals(at.getX(), aura.getLocation().getX(), 1e-6, "pinned to the frozen spot");
        try (Restore r = config("punishment.experimental_camera_rotation", true)) {
            flag(aim, "AimAssistGcd", null, "x");
            TestServer.server().runTicks(6);
        }
        // Calm is flagged after the Restore block has closed, so camera rotation is off again and
        // Calm gets no rotation lines.
        flag(calm, "AimAssistGcd", null, "x");
        TestServer.server().runTicks(6);
        assertEquals(3, TestServer.received(aim.getName()).stream().filter(l -> l.startsWith("rotation:")).count());
        assertFalse(has(TestServer.received(calm.getName()), "rotation:"));
    }

    @Test
    void stagesFireOnceEachSkipBadEntriesAndWarnOnceForSetback() {
        PlayerImpl p = alone("Staged"), q = alone("StagedBan");
        long console = Out.count("console");
        // The entries with score "many" and action "explode" are invalid and skipped. " kick " is
        // expected to be accepted despite its spaces and lower case, since the KICK stage fires.
        List<Map<String, Object>> stages = List.of(
                Map.of("score", 1, "action", "ALERT"),
                Map.of("score", 2, "action", "SETBACK"),
                Map.of("score", "many", "action", "KICK"),
                Map.of("score", 3, "action", "explode"),
                Map.of("score", 4, "action", " kick "),
                Map.of("score", 6, "action", "BAN"));
        try (Restore r = config("punishment.stages", stages)) {
            // VL climbs from 1 to 5: ALERT at 1, the SETBACK warning at 2, and the kick at 4. The
            // BAN stage at 6 is never reached by this player.
            for (int i = 0; i < 5; i++) flag(p, "FastClimb", null, "x");
            try (Restore testing = config("detection.profile", "TESTING")) {
                // One flag worth 6 takes q straight to the BAN stage, which TESTING only logs.
                vm().flag(q, check("FastClimb"), null, "x", 6);
            }
            TestServer.server().runTicks(2);
        }
        List<String> log = since("console", console);
        assertEquals(1, log.stream().filter(l -> l.contains("punishment stage action SETBACK is configured but not implemented")).count());
        assertTrue(has(log, "invalid punishment.stages entry (score=many action=KICK)"));
        assertTrue(has(log, "invalid punishment.stages entry (score=3 action=explode)"));
        assertTrue(has(log, "BAN stage reached for " + q.getName(), "TESTING - ban suppressed"));
        // The KICK stage fired once although VL went on to 5; the kick ends the session.
        assertEquals(1, log.stream().filter(l -> l.contains("ɢᴏᴀᴛᴀᴄ ᴋɪᴄᴋ " + p.getName())).count());
        assertFalse(p.isOnline());
        assertTrue(has(TestServer.received(p.getName()), "ᴋɪᴄᴋᴇᴅ"));
    }
}
