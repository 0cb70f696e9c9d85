/*
 * Runs each staff tool subcommand and checks both its reply and its effect: which staff receive
 * alerts, the debug and action-bar output of watch and test, where tpto puts the staff player, the
 * mannequin playanimation spawns, the messages the webhook sends, and the refusals for console
 * use, bad input and missing permission. Flags come from tilt, which makes the InvalidRotation
 * check fire from a real client look rather than calling the flag pipeline directly. The webhook
 * URL is the one setting changed, and it is cleared in a finally block.
 */
package org.braretec.goatanticheat.command;

import static org.braretec.goatanticheat.TestServer.asPlayer;
import static org.braretec.goatanticheat.TestServer.console;
import static org.braretec.goatanticheat.TestServer.received;
import static org.braretec.goatanticheat.command.CommandBasicsTest.all;
import static org.braretec.goatanticheat.command.CommandBasicsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** alerts, watch, test, tpto, playanimation, webhook, gui and key: the staff tools. */
class CommandToolsTest {

    /** An invalid pitch: InvalidRotation flags it from the move and from the packet. */
    private static void tilt(PlayerImpl p) {
        // Resets pitch to 0 before 95, so each call is a new invalid rotation, then runs two ticks
        // so the flag and its alert are delivered.
        p.client().look(0f, 0f);
        p.client().look(0f, 95f);
        TestServer.server().runTicks(2);
    }

    @Test
    void alertsToggleWhoReceivesFlags() {
        // alerts is a per-player toggle; the console gets no reply at all.
        assertTrue(console("goatac alerts").isEmpty(), "console gets no answer");
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = TestServer.join("Alerted");
        // Staff start with alerts on, so the bare toggle turns them off and the next flag is not
        // delivered. on and off set the state directly, and a bare toggle after off turns alerts
        // back on.
        assertTrue(has(asPlayer(staff, "goatac alerts"), "Alerts disabled"));
        tilt(p);
        assertFalse(TestServer.alerted(staff, p.getName(), "InvalidRotation"));
        assertTrue(has(asPlayer(staff, "goatac alerts on"), "Alerts enabled"));
        tilt(p);
        assertTrue(TestServer.alerted(staff, p.getName(), "InvalidRotation"));
        assertTrue(has(asPlayer(staff, "goatac alerts off"), "Alerts disabled"));
        assertTrue(has(asPlayer(staff, "goatac alerts"), "Alerts enabled"));
    }

    @Test
    void watchAndTestFollowOneTarget() {
        ServerImpl server = TestServer.server();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = TestServer.join("Watched");
        String n = p.getName();
        // watch takes a name prefix (here the last letter is dropped) and resolves it to the full
        // name. While watching, a move produces Fly debug lines for that player.
        assertTrue(has(asPlayer(staff, "goatac watch " + n.substring(0, n.length() - 1)), "Now watching " + n + "'s check debug output."));
        p.client().move(0.5, p.getLocation().getY(), 0.7, null, null, null);
        server.runTicks(1);
        assertTrue(has(received(staff.getName()), "[Fly-Debug, CHƯA FLAG] " + n + " isFlying=false"), all(received(staff.getName())));
        // watch with no name ends watch mode; only the lines after the size recorded before the
        // move are searched for debug output.
        assertTrue(has(asPlayer(staff, "goatac watch"), "Watch mode off."));
        int before = received(staff.getName()).size();
        p.client().move(0.5, p.getLocation().getY(), 0.9, null, null, null);
        server.runTicks(1);
        assertFalse(has(received(staff.getName()).subList(before, received(staff.getName()).size()), "-Debug"));

        // Test mode shows an action bar with the small-capital target name. After ten quiet ticks
        // it shows its idle text, and after tilt it names InvalidRotation.
        String testing = SmallCaps.of("Testing " + n) + " » ";
        assertTrue(has(asPlayer(staff, "goatac test " + n), "Đang test " + n));
        server.runTicks(10);
        assertTrue(has(received(staff.getName()), "actionbar: ɢᴏᴀᴛᴀᴄ » " + testing + "chưa bắt được gì"), all(received(staff.getName())));
        tilt(p);
        server.runTicks(10);
        assertTrue(has(received(staff.getName()), testing + SmallCaps.of("InvalidRotation")), all(received(staff.getName())));
        assertTrue(has(asPlayer(staff, "goatac test"), "Test mode off."));

        // Both modes need a player sender, and an unknown target is reported by name.
        assertTrue(has(console("goatac watch " + n), "Only players can use watch mode."));
        assertTrue(has(console("goatac test " + n), "Only players can use test mode."));
        assertTrue(has(asPlayer(staff, "goatac watch NobodyHere"), "Player not found: NobodyHere"));
        assertTrue(has(asPlayer(staff, "goatac test NobodyHere"), "Player not found: NobodyHere"));
    }

    @Test
    void tptoMovesStaffToAnOnlinePlayerOnly() {
        PlayerImpl staff = TestServer.staff();
        PlayerImpl p = TestServer.join("Target");
        p.teleport(new Location(p.getWorld(), 20.5, p.getLocation().getY(), -7.5));
        TestServer.server().runTicks(1);
        // tpto takes the UUID, not the name, and puts staff at the target's x and z within 1e-9.
        assertTrue(has(asPlayer(staff, "goatac tpto " + p.getUniqueId()), "Đã teleport tới " + p.getName() + "."));
        assertEquals(20.5, staff.getLocation().getX(), 1e-9);
        assertEquals(-7.5, staff.getLocation().getZ(), 1e-9);

        // Each refusal has its own message: console sender, missing argument, text that is not a
        // UUID, a UUID of no online player, the staff's own UUID, and a moderator without the
        // teleport permission.
        assertTrue(has(console("goatac tpto " + p.getUniqueId()), "Chỉ player mới dùng được lệnh này."));
        assertTrue(has(asPlayer(staff, "goatac tpto"), "Usage: /goatac tpto <uuid>"));
        assertTrue(has(asPlayer(staff, "goatac tpto not-a-uuid"), "UUID không hợp lệ."));
        assertTrue(has(asPlayer(staff, "goatac tpto " + UUID.randomUUID()), "Player đã offline - không thể teleport."));
        assertTrue(has(asPlayer(staff, "goatac tpto " + staff.getUniqueId()), "Không thể teleport tới chính mình."));
        PlayerImpl mod = TestServer.join("Mod");
        mod.grant("goatanticheat.command");
        assertTrue(has(asPlayer(mod, "goatac tpto " + p.getUniqueId()), "Bạn không có quyền teleport tới alert."));
    }

    @Test
    void playAnimationSpawnsAFacingMannequin() {
        PlayerImpl staff = TestServer.staff();
        // Staff stand at x -30.5 with yaw 90, which faces toward negative x; the mannequin must
        // appear 5 blocks ahead at x -35.5, with the same z and y, so pitch plays no part.
        staff.teleport(new Location(staff.getWorld(), -30.5, staff.getLocation().getY(), 40.5, 90f, 30f));
        assertTrue(has(asPlayer(staff, "goatac playanimation BAN"), "Đang phát animation ban..."));
        // Only mannequins within 5.01 blocks of staff count, and there must be exactly one,
        // spawned at the 5-block distance.
        List<Entity> found = staff.getWorld().getEntities().stream().filter(e -> e instanceof Mannequin
                && e.getLocation().distance(staff.getLocation()) < 5.01).toList();
        assertEquals(1, found.size(), found.toString());
        Location at = found.get(0).getLocation();
        assertEquals(-35.5, at.getX(), 1e-6);
        assertEquals(40.5, at.getZ(), 1e-6);
        assertEquals(staff.getLocation().getY(), at.getY(), 1e-6);
        // The yaw is brought into 0 to 360 because the stored angle may be negative or larger; 90
        // plus 180 is 270, facing back at the player.
        assertEquals(270f, (at.getYaw() % 360 + 360) % 360, 1e-3, "faces back toward the player");
        assertTrue(((Mannequin) found.get(0)).isImmovable());

        // Only ban or kick is accepted, in any case (BAN works above), and the console is refused
        // because a mannequin needs a player's spot.
        assertTrue(has(asPlayer(staff, "goatac playanimation dance"), "Usage: /goatac playanimation <ban|kick>"));
        assertTrue(has(console("goatac playanimation kick"), "Chỉ người chơi mới dùng được lệnh này."));
    }

    @Test
    void webhookStatusAndSamplesReachDiscord() throws Exception {
        ConfigManager cm = ConfigManager.getInstance();
        List<String> status = console("goatac webhook");
        // With no URL set, the status shows the webhook off and the URL unset, wh test is refused,
        // and a moderator lacks the permission.
        assertTrue(has(status, "Webhook: TẮT") && has(status, "URL: Chưa đặt discord-webhook.url"), all(status));
        assertTrue(has(console("goatac wh test"), "✗ Chưa đặt discord-webhook.url"));
        PlayerImpl mod = TestServer.join("Mod");
        mod.grant("goatanticheat.command");
        assertTrue(has(asPlayer(mod, "goatac webhook"), "Bạn không có quyền."));
        try {
            // Points the webhook at the server's own endpoint, whose payloads are recorded under
            // the channel name read below.
            cm.setAndSave("discord-webhook.url", TestServer.server().discordUrl());
            assertTrue(has(console("goatac webhook"), "URL: đúng định dạng"));
            int from = received("console").size();
            List<String> sent = console("goatac wh test");
            // wh test sends even though discord-webhook.enabled is off, and notes that it is off.
            assertTrue(has(sent, "discord-webhook.enabled đang TẮT") && has(sent, "Đang gửi tin thử..."), all(sent));
            // Sends the alert, kick, ban and join samples and a free-text announcement, each with
            // CONSOLE as the actor.
            console("goatac wh alert");
            console("goatac wh kick");
            console("goatac wh ban");
            console("goatac wh join");
            console("goatac wh Server Restart soon");
            List<String> want = List.of("Webhook hoạt động", "KillAura", "KICK · CONSOLE", "BAN · CONSOLE",
                    "CONSOLE vào server", "Thông báo từ CONSOLE", "Server Restart soon");
            // Delivery may lag behind the commands, so up to 40 ticks are run until every expected
            // fragment has arrived; each is then asserted on its own for a precise failure
            // message.
            for (int i = 0; i < 40 && !want.stream().allMatch(w -> has(received("discord"), w)); i++) {
                TestServer.server().runTicks(1);
            }
            for (String w : want) assertTrue(has(received("discord"), w), w + "\n" + all(received("discord")));
            // Only console lines after the recorded size count; six sends (test, alert, kick, ban,
            // join and the free text) must each report success.
            List<String> replies = received("console").subList(from, received("console").size());
            assertEquals(6, replies.stream().filter(l -> l.contains("✓ Đã gửi")).count(), all(replies));
        } finally {
            // Clears the URL even on failure, so other tests find the webhook unset again.
            cm.setAndSave("discord-webhook.url", "");
        }
    }

    @Test
    void guiIsBehindTheLicenceAndKeyNeedsAdmin() {
        PlayerImpl staff = TestServer.staff();
        // gui needs a player sender, and menu reaches the same gate, so no inventory is opened.
        assertTrue(has(console("goatac gui"), "Only players can open the GUI."));
        // premium() loads the premium checks but the licence stays unverified, so the gate answers
        assertTrue(has(asPlayer(staff, "goatac menu"), "/goatac gui chỉ có ở bản GoatAC Premium."));
        assertFalse(has(received(staff.getName()), "inventory open"));

        // key needs more than goatanticheat.command; the console passes the permission check and
        // gets the usage line for the missing key.
        PlayerImpl mod = TestServer.join("Mod");
        mod.grant("goatanticheat.command");
        assertTrue(has(asPlayer(mod, "goatac key ABCD"), "Bạn không có quyền dùng lệnh này."));
        assertTrue(has(console("goatac key"), "Usage: /goatac key <license_key>"));
    }
}
