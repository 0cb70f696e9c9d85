/*
 * Exercises the punishment subcommands end to end. Kicks and bans are sent by the console or a
 * staff player, the server then runs ticks until the goat-head effect and the delayed kick finish,
 * and the assertions read the victim's disconnect screen, the server ban list, BanManager and the
 * console output. Before all tests the effect is shortened through two config keys, and after all
 * tests the saved values are written back. Every delayed kick here is expected to be done after 45
 * ticks.
 */
package org.braretec.goatanticheat.command;

import static org.braretec.goatanticheat.TestServer.asPlayer;
import static org.braretec.goatanticheat.TestServer.console;
import static org.braretec.goatanticheat.TestServer.received;
import static org.braretec.goatanticheat.command.CommandBasicsTest.all;
import static org.braretec.goatanticheat.command.CommandBasicsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.ban.BanManager;
import org.braretec.goatanticheat.config.ConfigManager;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** kick, ban (online, offline, temp), unban, checkban, the stick commands and the Ban/Kick Stick hit. */
class CommandPunishTest {

    /**
     * Values of the two effect settings before they were shortened, written back by restore;
     * either may be null if the key was absent.
     */
    private static Object headMs, witherTicks;

    /** The punishment effect keeps its order but runs in ~2 s instead of ~6 s. */
    @BeforeAll
    static void shortEffect() {
        // Starts the server first, so ConfigManager has a loaded config to read.
        TestServer.server();
        ConfigManager cm = ConfigManager.getInstance();
        headMs = cm.getConfig().get("punishment.effects.goat-head.duration-ms");
        witherTicks = cm.getConfig().get("punishment.wither_sound_delay_ticks");
        // 200 ms for the head and a 1-tick wither sound delay; at 20 ticks a second, the 45 ticks
        // the tests run (2.25 s) cover the shortened effect.
        cm.setAndSave("punishment.effects.goat-head.duration-ms", 200);
        cm.setAndSave("punishment.wither_sound_delay_ticks", 1);
    }

    @AfterAll
    static void restore() {
        ConfigManager.getInstance().setAndSave("punishment.effects.goat-head.duration-ms", headMs);
        ConfigManager.getInstance().setAndSave("punishment.wither_sound_delay_ticks", witherTicks);
    }

    /** The kick screen's lines (the disconnect text is printed line by line). */
    private static String kickScreen(PlayerImpl p) {
        // Finds the first line that starts with kicked: and returns it with every line after it,
        // since the screen spans several lines. The empty fallback makes indexOf return -1 when no
        // received line is empty, which yields an empty string.
        List<String> got = received(p.getName());
        int at = got.indexOf(got.stream().filter(l -> l.startsWith("kicked:")).findFirst().orElse(""));
        return at < 0 ? "" : String.join("\n", got.subList(at, got.size()));
    }

    @Test
    void kickBanUnbanAndTempbanAsTheServerRunsThem() {
        ServerImpl server = TestServer.server();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl k = TestServer.join("Kicked");
        // A console kick takes effect at once: the reason is echoed, the player is offline without
        // any ticks being run, and staff get the reason in small capitals as the punishment
        // broadcast.
        assertTrue(has(console("goatac kick " + k.getName() + " flying too fast"),
                "Đã kick " + k.getName() + " (flying too fast)"));
        assertFalse(k.isOnline());
        assertTrue(kickScreen(k).contains("ᴋɪᴄᴋᴇᴅ"), kickScreen(k));
        assertTrue(has(received(staff.getName()), "ꜰʟʏɪɴɢ ᴛᴏᴏ ꜰᴀꜱᴛ"), "punishment broadcast");

        PlayerImpl b = TestServer.join("Banned");
        String bn = b.getName();
        // A permanent ban from staff only queues the removal. The player stays online while the
        // effect plays and is gone after 45 ticks, with the reason on the ban screen.
        assertTrue(has(asPlayer(staff, "goatac ban " + bn + " perm xray"), "Đã gửi lệnh /ban cho " + bn + " (vĩnh viễn) - xray"));
        assertTrue(b.isOnline(), "the effect plays before the kick");
        server.runTicks(45);
        assertFalse(b.isOnline());
        assertTrue(kickScreen(b).contains("ʙᴀɴɴᴇᴅ") && kickScreen(b).contains("ʀᴇᴀꜱᴏɴ » xʀᴀʏ"), kickScreen(b));
        // The ban lands in the server's own ban list with the reason after a GoatAC prefix, and a
        // later join of that name returns null.
        assertTrue(server.isBanned(bn));
        assertTrue(has(received("console"), "Banned " + bn + ": GoatAC - xray"));
        assertNull(server.join(bn, false), "a banned name cannot join");

        // unban pardons through the server, so the name can join again.
        assertTrue(has(console("goatac unban " + bn), "Đã gửi lệnh pardon cho " + bn));
        assertFalse(server.isBanned(bn));
        assertNotNull(server.join(bn, false));

        // A temporary ban of a name that never joined: 2d6h is shown as 2 days 6 hours, but the
        // server has no tempban command, so the plugin reports the failure and the name ends up
        // not banned.
        List<String> temp = console("goatac ban Ghost" + bn + " 2d6h spam");
        assertTrue(has(temp, "Đã gửi lệnh /tempban cho Ghost" + bn + " (2 ngày 6 giờ) - spam"), all(temp));
        assertTrue(has(temp, "Lệnh 'tempban' không tồn tại") && has(temp, "Ghost" + bn + " CHƯA bị ban tạm thời"), all(temp));
        assertFalse(server.isBanned("Ghost" + bn));
    }

    @Test
    void sticksAreGivenAndTheirHitKicksOrBans() {
        ServerImpl server = TestServer.server();
        PlayerImpl staff = TestServer.staff();
        // Both sticks are handed to staff; slot 1 must hold a stick, and the Ban Stick hit below
        // selects that slot first.
        assertTrue(has(asPlayer(staff, "goatac kickstick"), "Đã nhận Kick Stick"));
        assertTrue(has(asPlayer(staff, "goatac stick"), "Đã nhận Ban Stick"));
        assertEquals(Material.STICK, staff.getInventory().getItem(1).getType());

        PlayerImpl k = TestServer.join("StickKick");
        // The first hit uses the selected slot, which gives the Kick Stick reply, and deals no
        // damage: health stays at the full 20.
        staff.client().attack(k);
        assertTrue(has(received(staff.getName()), "Đã kick " + k.getName() + " bằng Kick Stick."));
        assertEquals(20.0, k.getHealth(), "the stick deals no damage");

        PlayerImpl b = TestServer.join("StickBan");
        String bn = b.getName();
        // Switching to slot 1 makes the hit use the Ban Stick. It records a permanent ban in the
        // plugin's bans.yml with the staff name in the reason, as checkban shows.
        staff.client().slot(1);
        staff.client().attack(b);
        assertTrue(has(received(staff.getName()), "Đã ban " + bn + " bằng Ban Stick."));
        assertTrue(BanManager.getInstance().isBanned(b.getUniqueId()));
        List<String> info = console("goatac checkban " + bn);
        assertTrue(has(info, "=== Ban info (bans.yml - hệ thống cũ): " + bn + " ===")
                && has(info, "Lý do: Ban Stick - " + staff.getName()) && has(info, "Thời hạn: Vĩnh viễn"), all(info));
        // Both removals wait for the effect. After 45 ticks the kick screen names the Kick Stick,
        // and the banned player is gone, with bans.yml keeping the name out.
        server.runTicks(45);
        assertFalse(k.isOnline());
        assertTrue(kickScreen(k).contains("ᴋɪᴄᴋ ꜱᴛɪᴄᴋ - "), kickScreen(k));
        assertFalse(b.isOnline());
        assertNull(server.join(bn, false), "bans.yml keeps the name out");
        // unban also removes the bans.yml entry and says so; afterwards the name can join and
        // checkban finds nothing.
        assertTrue(has(console("goatac unban " + bn), "(cũng xoá ban cũ trong bans.yml)"));
        assertNotNull(server.join(bn, false));
        assertTrue(has(console("goatac checkban " + bn), bn + " không có ban cũ nào trong bans.yml."));
    }

    @Test
    void punishCommandsRefuseBadInputAndMissingPermission() {
        // kick without a name shows usage, while a name that is not online is reported as not
        // found.
        assertTrue(has(console("goatac kick"), "Usage: /goatac kick <player> [reason]"));
        assertTrue(has(console("goatac kick NobodyHere"), "Player not found or offline."));
        // ban with a name but no duration still gets the usage line, and a unit that is not known
        // is refused with the text echoed.
        assertTrue(has(console("goatac ban NobodyHere"), "Usage: /goatac ban <player> <duration|perm> [reason]"));
        assertTrue(has(console("goatac ban NobodyHere 5q"), "Duration không hợp lệ: 5q"));
        // Too many digits for a long, and a product past it: refused, not an error or a wrapped length.
        assertTrue(has(console("goatac ban NobodyHere 99999999999999999999d"), "Duration không hợp lệ: 99999999999999999999d"));
        // 600000000 years is about 600000000 × 3.15e10 ≈ 1.9e19 ms, past the long maximum of about
        // 9.22e18.
        assertTrue(has(console("goatac ban NobodyHere 600000000y"), "Duration không hợp lệ: 600000000y"));
        // None of the refused inputs banned anyone.
        assertFalse(TestServer.server().isBanned("NobodyHere"));
        assertTrue(has(console("goatac unban"), "Usage: /goatac unban <player>"));
        assertTrue(has(console("goatac checkban"), "Usage: /goatac checkban <player>"));
        // banstick needs a player sender, so the console is turned away.
        assertTrue(has(console("goatac banstick"), "Lệnh này chỉ dùng được trong game."));

        // A moderator holding only goatanticheat.command can run /goatac but not the stick
        // subcommands, and gets no stick in slot 0.
        PlayerImpl mod = TestServer.join("Mod");
        mod.grant("goatanticheat.command");
        assertTrue(has(asPlayer(mod, "goatac kickstick"), "Bạn không có quyền dùng lệnh này."));
        assertTrue(mod.getInventory().getItem(0) == null || mod.getInventory().getItem(0).getType() != Material.STICK);
        // Even holding a real Ban Stick from BanStick.create, the moderator's hit is refused: no
        // damage, no ban, and the victim stays online.
        mod.getInventory().addItem(BanStick.create(true));
        PlayerImpl v = TestServer.join("Victim");
        mod.client().attack(v);
        assertTrue(has(received(mod.getName()), "Bạn không có quyền dùng Ban Stick."));
        assertEquals(20.0, v.getHealth());
        assertTrue(v.isOnline() && !BanManager.getInstance().isBanned(v.getUniqueId()));
    }
}
