/*
 * Covers player-state features that decide whether checks run or what others see. These are timed
 * exemptions per cause, network instability gating lag-compensated checks, the deep entity guard's
 * visibility hiding, Floodgate Bedrock exemptions, and the ban login block. Each test bumps the
 * shared plots counter once, and onPlot then places that test's players a few blocks apart on one
 * plot. Exemption and visibility results depend on wall-clock sleeps or server ticks after each
 * action, so the order of steps and their waits matters.
 */
package org.braretec.goatanticheat.feature;

import static org.braretec.goatanticheat.feature.Feature.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import io.papermc.paper.event.entity.EntityKnockbackEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.ban.BanManager;
import org.braretec.goatanticheat.ban.DurationParser;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.detection.ExemptionManager.Reason;
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

/** Exemptions, network/lag gating, DeepEntityGuard, Bedrock, the ban login block. */
class PlayerStateTest {

    /**
     * Each test increments this once at its start, so different tests sit 100 blocks apart while
     * players within one test are only dx apart.
     */
    private static int plots;

    private static PlayerImpl onPlot(String base, double dx) {
        PlayerImpl p = TestServer.join(base);
        // With plots = 1 and dx = 5 the player lands at x = 3105.5.
        p.teleport(new Location(TestServer.server().world(), 3000.5 + 100 * plots + dx, 64, -3000.5));
        return p;
    }

    private static ExemptionManager ex() { return ExemptionManager.getInstance(); }

    @Test
    void exemptionWindowsFollowTheirCauseAndLength() throws Exception {
        plots++;
        // Both grace periods are cut to 100 ms so the sleeps below cross them quickly.
        try (Restore r = config("detection.teleport-grace-period-ms", 100, "detection.velocity-grace-period-ms", 100)) {
            PlayerImpl p = onPlot("Exempt", 0), pearl = onPlot("Pearled", 5), pushed = onPlot("Pushed", 10),
                    soft = onPlot("Nudged", 15), blown = onPlot("Blown", 20), shoved = onPlot("Shoved", 25);
            assertTrue(ex().isExempt(p.getUniqueId(), Reason.JOIN), "join grace");
            // 150 ms outlasts the 100 ms teleport grace started by onPlot's own teleport.
            Thread.sleep(150);
            assertFalse(ex().isExempt(p.getUniqueId(), Reason.TELEPORT), "the plot teleport's 100 ms are over");
            p.teleport(p.getLocation().add(1, 0, 0), TeleportCause.PLUGIN);
            pearl.teleport(pearl.getLocation().add(1, 0, 0), TeleportCause.ENDER_PEARL);
            // Horizontal length is √(0.4² + 0.4²) ≈ 0.566, at or above the 0.55 named in the
            // assertion message.
            pushed.setVelocity(new Vector(0.4, 0, 0.4));
            // The horizontal part here is 0.5, under the 0.55 named in the assertion message.
            soft.setVelocity(new Vector(0.5, 0.3, 0));
            Bukkit.getPluginManager().callEvent(new EntityKnockbackEvent(blown, EntityKnockbackEvent.Cause.EXPLOSION, new Vector(1, 0, 0)));
            // Attack knockback is the control: only the EXPLOSION cause is expected to grant the
            // explosion exemption.
            Bukkit.getPluginManager().callEvent(new EntityKnockbackEvent(shoved, EntityKnockbackEvent.Cause.ENTITY_ATTACK, new Vector(1, 0, 0)));
            assertTrue(ex().isExempt(p.getUniqueId(), Reason.TELEPORT));
            // 300 ms clears the plain 100 ms grace but stays inside the longer pearl, velocity and
            // explosion windows.
            Thread.sleep(300);
            assertFalse(ex().isExempt(p.getUniqueId(), Reason.TELEPORT), "plain teleport: the 100 ms grace");
            assertTrue(ex().isExempt(pearl.getUniqueId(), Reason.TELEPORT), "pearl: grace + 3500 ms");
            assertTrue(ex().isExempt(pushed.getUniqueId(), Reason.VELOCITY), "velocity ≥ 0.55: grace + 1750 ms");
            assertFalse(ex().isExempt(soft.getUniqueId(), Reason.VELOCITY), "below 0.55 nothing");
            assertTrue(ex().isExempt(blown.getUniqueId(), Reason.EXPLOSION), "Paper's explosion knockback: grace + 1000 ms");
            assertFalse(ex().isExempt(shoved.getUniqueId(), Reason.EXPLOSION));
            // A shorter grant never cuts a longer one.
            ex().exempt(pearl.getUniqueId(), Reason.TELEPORT, 1);
            assertTrue(ex().isExempt(pearl.getUniqueId(), Reason.TELEPORT));
        }
    }

    @Test
    void anUnstableConnectionGatesTheChecksThatCompensateLag() {
        plots++;
        PlayerImpl honest = onPlot("Stepper", 0), laggy = onPlot("Lagger", 10), staff = TestServer.staff();
        // A 400 ms ping followed by 65 ticks gives the network state manager enough samples to
        // mark the connection unstable.
        laggy.setPing(400);
        TestServer.server().runTicks(65);
        assertTrue(TestServer.plugin().getNetworkStateManager().isUnstable(laggy));
        assertFalse(TestServer.plugin().getNetworkStateManager().isUnstable(honest));
        for (PlayerImpl p : List.of(honest, laggy)) {
            Location at = p.getLocation();
            // A stone block one block east, followed by a 0.7-block move up onto it in a single
            // packet, is a full-block step.
            TestServer.server().world().getBlockAt(at.getBlockX() + 1, 64, at.getBlockZ()).setType(Material.STONE);
            p.client().move(at.getX() + 0.7, 65, at.getZ(), null, null, true);
        }
        assertTrue(TestServer.alerted(staff, honest.getName(), "Step"), "a one-block step in one tick");
        assertFalse(TestServer.alerted(staff, laggy.getName(), "Step"), "ping over detection.maximum-ping: skipped");
        try (Restore r = config("detection.lag-compensation", false)) {
            Location at = laggy.getLocation();
            // The player now stands at y 65, so the new block goes one level higher and the move
            // climbs to 66.
            TestServer.server().world().getBlockAt(at.getBlockX() + 1, 65, at.getBlockZ()).setType(Material.STONE);
            laggy.client().move(at.getX() + 0.7, 66, at.getZ(), null, null, true);
            assertTrue(TestServer.alerted(staff, laggy.getName(), "Step"), "lag compensation off");
        }
    }

    @Test
    void deepEntityGuardHidesDeepEntitiesFromSurfaceViewersOnly() {
        plots++;
        PlayerImpl viewer, deep;
        try (Restore r = config("protection.deep_entity_guard.enabled", true)) {
            viewer = onPlot("Viewer", 0);
            deep = onPlot("Digger", 5);
            PlayerImpl far = onPlot("FarDigger", 90);
            // The viewer drops to y 50 and the diggers to y -6. The test expects y 50 to still
            // count as the surface, and FarDigger 90 blocks away to be out of the guard's range.
            viewer.teleport(viewer.getLocation().add(0, -14, 0));
            deep.teleport(deep.getLocation().add(0, -70, 0));
            far.teleport(far.getLocation().add(0, -70, 0));
            // Each visibility check comes 11–12 ticks after a move, giving the guard time to
            // update.
            TestServer.server().runTicks(12);
            assertFalse(viewer.canSee(deep), "deep below, viewer on the surface");
            assertTrue(viewer.canSee(far), "out of range");
            assertTrue(deep.canSee(viewer), "the deep player is not on the surface");
            // At y 30 the viewer is expected to count as underground.
            viewer.teleport(viewer.getLocation().add(0, -20, 0));
            TestServer.server().runTicks(11);
            assertTrue(viewer.canSee(deep), "shown again once the viewer is underground");
            viewer.teleport(viewer.getLocation().add(0, 20, 0));
            TestServer.server().runTicks(11);
            assertFalse(viewer.canSee(deep), "hidden again on the surface");
        }
        // The Restore block has just switched the guard off; these ticks let it show the hidden
        // player again.
        TestServer.server().runTicks(11);
        assertTrue(viewer.canSee(deep), "shown again once the guard is turned off");
        PlayerImpl a = onPlot("Unguarded", 30), b = onPlot("UnguardedDeep", 35);
        a.teleport(a.getLocation().add(0, -14, 0));
        b.teleport(b.getLocation().add(0, -70, 0));
        TestServer.server().runTicks(12);
        assertTrue(a.canSee(b), "off by default");
    }

    @Test
    void bedrockPlayersFromFloodgateSkipTheJavaOnlyPlacementChecks() {
        plots++;
        PlayerImpl java = onPlot("JavaPlacer", 0), bedrock = onPlot("BedrockPlacer", 10), staff = TestServer.staff();
        // Registers the player as Bedrock with the Floodgate API before any placement is checked.
        FloodgateApi.getInstance().addBedrockPlayer(bedrock.getUniqueId());
        TestServer.server().runTicks(2);
        for (PlayerImpl p : List.of(java, bedrock)) {
            Location at = p.getLocation();
            // Pitch -90 looks straight up, so a block placed beside the player fails PlaceValidity
            // for Java players.
            p.client().look(0f, -90f);
            p.client().place(at.getBlockX() + 1, 64, at.getBlockZ(), Material.STONE, null, null);
        }
        assertTrue(TestServer.alerted(staff, java.getName(), "PlaceValidity"), "placing while looking at the sky");
        assertFalse(TestServer.alerted(staff, bedrock.getName(), "PlaceValidity"));
        assertTrue(has(TestServer.received("console"), "[GoatAC] Floodgate detected - Bedrock-specific exemptions active."));
    }

    @Test
    void aBannedPlayersLoginIsRefusedWithTheBanScreenUntilTheBanEnds() throws Exception {
        plots++;
        PlayerImpl staff = onPlot("Judge", 0), target = onPlot("Culprit", 1.5);
        staff.setOp(true);
        TestServer.asPlayer(staff, "goatac banstick");
        staff.client().look(90f, 0f);
        // Hitting the target with the ban stick an op received from the command is what writes the
        // ban.
        staff.client().attack(target);
        String name = target.getName();
        assertTrue(BanManager.getInstance().isBanned(target.getUniqueId()), "the ban stick writes bans.yml");
        TestServer.server().quit(target);
        // A refused login returns null; the ban screen text is delivered under the player's name.
        assertNull(TestServer.server().join(name, false));
        List<String> screen = TestServer.received(name);
        assertTrue(has(screen, "ʙᴀɴɴᴇᴅ"));
        assertTrue(has(screen, "ʙᴀɴ ꜱᴛɪᴄᴋ - "), String.join("\n", screen));
        assertTrue(has(screen, "ᴘᴇʀᴍᴀɴᴇɴᴛ"));
        // An expired ban lets the player in.
        String other = TestServer.name("Paroled");
        // The offline-mode UUID for this name matches the UUID the server gives the joining
        // player, so the ban applies to that login.
        UUID id = standin.server.ServerImpl.offlineUuid(other);
        BanManager.getInstance().ban(id, other, "x", DurationParser.Result.temporary(1), "Judge");
        // The 5 ms sleep is expected to outlast the temporary(1) ban, so the join succeeds.
        Thread.sleep(5);
        assertNotNull(TestServer.server().join(other, false));
    }
}
