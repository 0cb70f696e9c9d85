/*
 * Handles the /goatac staff command and its tab completion. onCommand checks one
 * permission-or-operator gate and then sends the lower-cased first argument to a private handler.
 * Handlers check their own arguments and then call the injected check, violation and alert
 * managers, or singletons reached through getInstance, to read or change anti-cheat state. Check
 * toggles, language, detection mode and debug are written through ConfigManager.setAndSave rather
 * than set on live objects here. onTabComplete offers the subcommand names for the first argument,
 * and check names after "check".
 */
package org.braretec.goatanticheat.command;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.braretec.goatanticheat.alert.AlertManager;
import org.braretec.goatanticheat.alert.DiscordWebhook;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.CheckManager;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.debug.TestManager;
import org.braretec.goatanticheat.debug.WatchManager;
import org.braretec.goatanticheat.gui.ConfigGui;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.braretec.goatanticheat.license.LicenseManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ShieldEffect;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Registered as both executor and tab completer. Apart from the constant help text, its only state
 * is the references passed to the constructor, so the same instance can serve every sender.
 */
public class GoatACCommand implements CommandExecutor, TabCompleter {

    /**
     * Read only by handleInfo for the declared version string. Other handlers reach the main
     * plugin through GoatAntiCheat.getInstance().
     */
    private final JavaPlugin plugin;
    private final CheckManager checkManager;
    private final ViolationManager violationManager;
    private final AlertManager alertManager;

    /**
     * Stores the shared managers as given. Handlers dereference them without null checks, so they
     * must be non-null before the command is registered.
     */
    public GoatACCommand(JavaPlugin plugin, CheckManager checkManager,
                          ViolationManager violationManager, AlertManager alertManager) {
        this.plugin = plugin;
        this.checkManager = checkManager;
        this.violationManager = violationManager;
        this.alertManager = alertManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // One gate for every subcommand: the sender needs the command permission or operator
        // status. Some handlers then check a narrower permission of their own, for example key,
        // tpto, webhook and the sticks.
        if (!sender.hasPermission("goatanticheat.command") && !sender.isOp()) {
            sender.sendMessage(org.braretec.goatanticheat.alert.AlertStyle.legacyPrefix()
                    + "§cBạn không có quyền dùng lệnh này.");
            return true;
        }

        // A bare /goatac shows the help screen instead of failing, the same as "help" or "?".
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand name is lower-cased. Each handler receives the original args array,
        // so index 0 is still the subcommand and the user's own arguments start at index 1.
        switch (args[0].toLowerCase()) {
            case "help", "?" -> sendHelp(sender);
            case "info" -> handleInfo(sender);
            case "alerts" -> handleAlerts(sender, args);
            case "check" -> handleCheck(sender, args);
            case "vl" -> handleVl(sender, args);
            case "reset" -> handleReset(sender, args);
            case "reload" -> handleReload(sender);
            case "debug" -> handleDebug(sender, args);
            case "top" -> handleTop(sender, args);
            case "log" -> handleLog(sender, args);
            case "gui", "menu" -> handleGui(sender);
            case "blackbox", "bb" -> handleBlackbox(sender, args);
            case "profile" -> handleProfile(sender, args);
            case "mode" -> handleMode(sender, args);
            case "banstick", "stick" -> handlePunishStick(sender, true);
            case "kickstick" -> handlePunishStick(sender, false);
            case "watch" -> handleWatch(sender, args);
            case "test" -> handleTest(sender, args);
            case "webhook", "wh" -> handleWebhook(sender, args);
            case "kick" -> handleKick(sender, args);
            case "ban" -> handleBan(sender, args);
            case "unban" -> handleUnban(sender, args);
            case "checkban" -> handleCheckban(sender, args);
            case "tpto" -> handleTpto(sender, args);
            case "lang" -> handleLang(sender, args);
            case "playanimation" -> handlePlayAnimation(sender, args);
            case "key" -> handleKey(sender, args);
            // Unknown names are echoed back to the sender with a pointer to the help command. No
            // handler runs.
            default -> sender.sendMessage(org.braretec.goatanticheat.alert.AlertStyle.legacyPrefix()
                    + "§cLệnh đã sai hoặc không tồn tại §8(§7unknown command: §f"
                    + args[0] + "§8)§7. Dùng §e/goatac help §7để xem danh sách lệnh.");
        }
        // Always returns true, even for errors, so Bukkit never prints the plugin.yml usage text.
        // Every handler reports its own problems.
        return true;
    }

    /** /goatac tpto <uuid> - teleport staff tới player (chỉ khi player còn online). */
    private void handleTpto(CommandSender sender, String[] args) {
        // Teleporting needs a player to move, so console senders are turned away before any
        // permission or argument checks.
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(ChatColor.RED + "Chỉ player mới dùng được lệnh này.");
            return;
        }
        if (!staff.hasPermission("goatanticheat.alert.teleport")) {
            staff.sendMessage(ChatColor.RED + "Bạn không có quyền teleport tới alert.");
            return;
        }
        if (args.length < 2) {
            staff.sendMessage(ChatColor.RED + "Usage: /goatac tpto <uuid>");
            return;
        }
        UUID targetId;
        try {
            // The target is given by UUID, not by name. A malformed string throws
            // IllegalArgumentException, which becomes a chat error instead of a stack trace.
            targetId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException e) {
            staff.sendMessage(ChatColor.RED + "UUID không hợp lệ.");
            return;
        }
        org.bukkit.entity.Player target = Bukkit.getPlayer(targetId);
        // Bukkit.getPlayer(UUID) returns null for players who are not connected. The isOnline
        // check also covers a player object that has just gone offline.
        if (target == null || !target.isOnline()) {
            staff.sendMessage(ChatColor.RED + "Player đã offline - không thể teleport.");
            return;
        }
        // Refuses a self-teleport, which would only move the staff member onto their own position.
        if (target.getUniqueId().equals(staff.getUniqueId())) {
            staff.sendMessage(ChatColor.RED + "Không thể teleport tới chính mình.");
            return;
        }
        // teleportAsync completes later with a Boolean. Boolean.TRUE.equals treats both false and
        // a null result as failure. The location is captured now, so a target who keeps moving is
        // not followed.
        staff.teleportAsync(target.getLocation()).thenAccept(success -> {
            if (Boolean.TRUE.equals(success)) {
                staff.sendMessage(ChatColor.GREEN + "Đã teleport tới " + target.getName() + ".");
            } else {
                staff.sendMessage(ChatColor.RED + "Teleport thất bại.");
            }
        });
    }

    private void handleKick(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac kick <player> [reason]");
            return;
        }
        // getPlayerExact needs the full name, so a partial name like "Ste" does not match "Steve",
        // and offline players cannot be kicked.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found or offline.");
            return;
        }
        // Every word after the player name is joined into the reason, so "/goatac kick Steve fly
        // hack" gives "fly hack". With no words the default reason is used.
        String reason = args.length >= 3
                ? String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length))
                : "Manual kick";
        // The player is disconnected first, then the punishment is broadcast using the player
        // object that was just kicked.
        target.kickPlayer(ViolationManager.buildKickReason(reason, ""));
        ViolationManager.broadcastPunishment(target, "Kick", reason);
        sender.sendMessage(ChatColor.GREEN + "Đã kick " + target.getName() + " (" + reason + ")");
    }

    private void handlePlayAnimation(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Chỉ người chơi mới dùng được lệnh này.");
            return;
        }

        // The mode word is compared without case, so "BAN" and "Kick" are both accepted. Anything
        // else, or a missing word, shows usage.
        if (args.length < 2 || !(args[1].equalsIgnoreCase("ban") || args[1].equalsIgnoreCase("kick"))) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac playanimation <ban|kick>");
            return;
        }

        boolean isBan = args[1].equalsIgnoreCase("ban");

        // Spawn mannequin cách 5 block trước mặt player
        org.bukkit.util.Vector forward = player.getLocation().getDirection().setY(0).normalize();
        // The facing direction with its vertical part set to zero gives a level vector. The clone
        // keeps multiply(5) from changing forward, which is reused on the next line. The mannequin
        // ends up 5 blocks ahead at the player's height.
        Location spawnLoc = player.getLocation().add(forward.clone().multiply(5));
        // Reversing the same unit vector turns the mannequin to face back toward the player. It
        // changes forward in place, which is fine because the spawn offset was already taken from
        // a clone.
        spawnLoc.setDirection(forward.multiply(-1)); // face về phía player

        // The spawned entity is made immovable so the animation plays in one spot and cannot be
        // pushed away by the player or other entities.
        Mannequin mannequin = player.getWorld().spawn(spawnLoc, Mannequin.class);
        mannequin.setImmovable(true);

        // The effect runs for 90 ticks, which is 4.5 seconds at the normal 20 ticks per second.
        long totalTicks = 90L;
        // mannequin::remove is passed as the finish callback, so the mannequin lasts only as long
        // as the effect. The isBan flag picks the ban or the kick version of the animation.
        ShieldEffect.play(mannequin, totalTicks, mannequin::remove, isBan);

        sender.sendMessage(ChatColor.GREEN + "Đang phát animation " + (isBan ? "ban" : "kick") + "...");
    }

    private void handleKey(CommandSender sender, String[] args) {
        // Only the admin permission is checked here. Unlike the global gate, operator status alone
        // is not enough.
        if (!sender.hasPermission("goatanticheat.admin")) {
            sender.sendMessage(ChatColor.RED + "Bạn không có quyền dùng lệnh này.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac key <license_key>");
            return;
        }

        String key = args[1];
        // The license manager can be null if the plugin has not finished setting it up. In that
        // case the key is not sent and nothing changes.
        LicenseManager licenseManager = GoatAntiCheat.getInstance().getLicenseManager();
        if (licenseManager == null) {
            sender.sendMessage(ChatColor.RED + "License manager chưa sẵn sàng.");
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "Đang kiểm tra key với shop.example...");
        // setKey reports its result through a callback, so the sender first gets a "checking"
        // message and the outcome arrives later.
        licenseManager.setKey(key, valid -> {
            if (valid) {
                // On success the plugin is told the license is valid before the reply is built, so
                // the tier label read in the reply comes after activation.
                GoatAntiCheat.getInstance().onLicenseValid();
            }
            // Báo kết quả qua scheduler của người chạy lệnh (player) hoặc global (console)
            Runnable reply = () -> {
                if (valid) {
                    sender.sendMessage(ChatColor.GREEN + "Key hợp lệ! Đã bật GoatAC Premium ("
                            + licenseManager.getTierLabel() + "). Dùng /goatac gui để mở bảng cấu hình.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Key không hợp lệ (" + licenseManager.describeReason() + ").");
                }
            };
            // The reply is not sent straight from the callback. It is scheduled with the plugin's
            // scheduler provider, on the player's entity scheduler for players or the global
            // scheduler for console, with no delay.
            if (sender instanceof Player p) {
                GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), p, reply, null, 0L);
            } else {
                GoatSchedulerProvider.get().runGlobalTask(GoatAntiCheat.getInstance(), reply, 0L);
            }
        });
    }

    /**
     * /goatac ban <player> <duration|perm> [reason]
     *  Nếu player online: phát hiệu ứng qua {@link ViolationManager#playEffectThen}, kick với
     *  màn ban rồi gửi {@code /ban} hoặc {@code /tempban}. Nếu offline: gửi lệnh ngay.
     *  Duration ví dụ: 30s, 15m, 2h, 2d, 2w, 1mo, 1y, 2d6h30m, perm.
     */
    private void handleBan(CommandSender sender, String[] args) {
        // Both the player and the duration are required. The reason is optional and starts at
        // index 3.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac ban <player> <duration|perm> [reason]");
            return;
        }

        // The raw duration text is kept, because the temp-ban command later receives this string,
        // not the parsed milliseconds. A null parse result means the text was not a valid
        // duration.
        String durationArg = args[2];
        org.braretec.goatanticheat.ban.DurationParser.Result duration =
                org.braretec.goatanticheat.ban.DurationParser.parse(durationArg);
        if (duration == null) {
            sender.sendMessage(ChatColor.RED + "Duration không hợp lệ: " + durationArg
                    + ChatColor.GRAY + " (vd: 30s, 15m, 2h, 2d, 2w, 1mo, 1y, 2d6h30m, perm)");
            return;
        }

        // Goes through resolvePlayer, so players who are not online can still be banned by name.
        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
            return;
        }

        String reason = args.length >= 4
                ? String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length))
                : "Manual ban";

        String staffName = sender.getName();
        // Falls back to the typed name when the server has no stored name for that player, so the
        // ban commands always get a name to act on.
        String playerName = target.getName() != null ? target.getName() : args[1];
        long now = System.currentTimeMillis();
        // -1 marks a permanent ban. Otherwise the expiry is the current time plus the parsed
        // length. For example, a 2-hour duration of 7,200,000 ms started at time T expires at T +
        // 7,200,000.
        long expiresAtMs = duration.permanent() ? -1L : (now + duration.durationMs());

        // Nội dung màn kick cho victim online + reason dùng cho lệnh ban
        org.braretec.goatanticheat.ban.BanManager.BanRecord transientRecord =
                new org.braretec.goatanticheat.ban.BanManager.BanRecord(
                        target.getUniqueId(), playerName, reason, now,
                        expiresAtMs, duration.permanent(), staffName);
        // The record is built only to render the kick screen text and is not stored anywhere. The
        // reason passed to the real ban commands is prefixed separately on the next line.
        String banMessage = org.braretec.goatanticheat.ban.BanMessageBuilder.build(transientRecord);
        String persistReason = "GoatAC - " + reason;

        // Chooses between /ban and /tempban by the permanent flag. The temp-ban path also gets the
        // sender and the original duration text.
        Runnable dispatchPersist = () -> {
            if (duration.permanent()) {
                ViolationManager.dispatchBan(playerName, persistReason);
            } else {
                ViolationManager.dispatchTempBan(playerName, durationArg, persistReason, sender);
            }
        };

        // An online target sees the effect first. Inside showThenPersist the kick with the ban
        // screen comes before the ban command, so the player sees the ban text and not a generic
        // disconnect.
        if (target.isOnline() && target.getPlayer() != null) {
            org.bukkit.entity.Player online = target.getPlayer();
            Runnable showThenPersist = () -> {
                online.kickPlayer(banMessage);
                dispatchPersist.run();
            };
            // playEffectThen runs showThenPersist when the effect ends, so for online targets the
            // actual ban happens later than the broadcast and the confirmation message below.
            ViolationManager.playEffectThen(online, showThenPersist, true, reason);
            ViolationManager.broadcastPunishment(online, "Ban", reason);
        } else {
            dispatchPersist.run();
            // Offline targets have no entity to animate, so the ban command runs at once and the
            // broadcast uses the name overload.
            ViolationManager.broadcastPunishment(playerName, "Ban", reason);
        }

        // The confirmation names the command chosen. It is sent right away in both paths, even
        // when the ban itself is still waiting for the effect to finish.
        String durationLabel = duration.permanent() ? "vĩnh viễn"
                : org.braretec.goatanticheat.ban.DurationParser.humanReadable(duration.durationMs());
        String dispatchedCommand = duration.permanent() ? "/ban" : "/tempban";
        sender.sendMessage(ChatColor.GREEN + "Đã gửi lệnh " + dispatchedCommand + " cho "
                + playerName + " (" + durationLabel + ") - " + reason);
    }

    /** /goatac unban <player> - gửi lệnh pardon và xoá ban cũ trong bans.yml nếu có. */
    private void handleUnban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac unban <player>");
            return;
        }
        // The player is resolved by name, the same way as for ban, so players who are not online
        // can be pardoned.
        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
            return;
        }
        String playerName = target.getName() != null ? target.getName() : args[1];
        // The pardon command is sent by name, while the stored ban record is looked up by UUID.
        // The two steps are independent and both always run.
        ViolationManager.dispatchPardon(playerName);
        // Xoá luôn entry legacy bans.yml nếu có.
        boolean removedLegacy = org.braretec.goatanticheat.ban.BanManager.getInstance().unban(target.getUniqueId());
        // The extra note is added only when the stored record's unban call returned true, meaning
        // there was an entry to remove.
        sender.sendMessage(ChatColor.GREEN + "Đã gửi lệnh pardon cho " + playerName
                + (removedLegacy ? ChatColor.GRAY + " (cũng xoá ban cũ trong bans.yml)" : ""));
    }

    /** /goatac checkban <player> - kiểm tra ban cũ còn hiệu lực trong bans.yml. */
    private void handleCheckban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac checkban <player>");
            return;
        }
        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
            return;
        }
        // Only records still held by BanManager are consulted. A null result means no active
        // stored ban, and the second message points to the server's ban list instead.
        var record = org.braretec.goatanticheat.ban.BanManager.getInstance().getActiveBan(target.getUniqueId());
        if (record == null) {
            sender.sendMessage(ChatColor.GREEN + args[1] + " không có ban cũ nào trong bans.yml.");
            sender.sendMessage(ChatColor.GRAY + "Lưu ý: ban qua /goatac ban giờ dùng lệnh /ban hoặc /tempban thật"
                    + " - không còn lưu ở đây nữa. Kiểm tra bằng /banlist hoặc lệnh checkban của plugin ban bạn dùng.");
            return;
        }
        sender.sendMessage(ChatColor.YELLOW + "=== Ban info (bans.yml - hệ thống cũ): " + record.playerName() + " ===");
        sender.sendMessage(ChatColor.GRAY + "Lý do: " + ChatColor.WHITE + record.reason());
        sender.sendMessage(ChatColor.GRAY + "Staff: " + ChatColor.WHITE + record.staffName());
        // For timed bans the length shown is the full span, expiry minus creation, not the time
        // left. A record created at 1,000 ms and ending at 3,601,000 ms always shows 3,600,000 ms.
        sender.sendMessage(ChatColor.GRAY + "Thời hạn: " + ChatColor.WHITE + (record.permanent() ? "Vĩnh viễn"
                : org.braretec.goatanticheat.ban.DurationParser.humanReadable(record.expiresAtMs() - record.createdAtMs())));
    }

    /**
     * An exact online match is tried first. Otherwise Bukkit's offline lookup by name is used, and
     * callers still check the result and its UUID for null.
     */
    private OfflinePlayer resolvePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        return Bukkit.getOfflinePlayer(name);
    }

    private void handleWatch(CommandSender sender, String[] args) {
        if (!(sender instanceof Player watcher)) {
            sender.sendMessage(ChatColor.RED + "Only players can use watch mode.");
            return;
        }
        // With no target argument the command turns watching off for this sender, so "/goatac
        // watch" alone works as an off switch.
        if (args.length < 2) {
            WatchManager.unwatch(watcher.getUniqueId());
            sender.sendMessage(ChatColor.YELLOW + "Watch mode off.");
            return;
        }
        // Unlike the getPlayerExact lookups used elsewhere, Bukkit.getPlayer(String) also accepts
        // a partial name. Only online players can be watched.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
            return;
        }
        WatchManager.watch(watcher.getUniqueId(), target.getUniqueId());
        sender.sendMessage(ChatColor.GREEN + "Now watching " + target.getName()
                + "'s check debug output. /goatac watch to stop.");
    }

    /** Test mode: xem actionbar để biết đang bắt check gì trên player. */
    private void handleTest(CommandSender sender, String[] args) {
        if (!(sender instanceof Player watcher)) {
            sender.sendMessage(ChatColor.RED + "Only players can use test mode.");
            return;
        }
        // Same on/off pattern as watch: no argument clears the sender's test target, and a name
        // sets one, also matched partially against online players.
        if (args.length < 2) {
            TestManager.untest(watcher.getUniqueId());
            sender.sendMessage(ChatColor.YELLOW + "Test mode off.");
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
            return;
        }
        TestManager.test(watcher.getUniqueId(), target.getUniqueId());
        sender.sendMessage(ChatColor.GREEN + "Đang test " + target.getName()
                + " - xem actionbar để biết đang bắt check gì. /goatac test để tắt.");
    }

    private void handleGui(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can open the GUI.");
            return;
        }
        // The config menu is available only when the plugin reports premium status. Otherwise the
        // sender is told to enter a key.
        if (!GoatAntiCheat.getInstance().isPremium()) {
            sender.sendMessage(ChatColor.RED + "/goatac gui chỉ có ở bản GoatAC Premium. "
                    + "Mua tại shop.example rồi dùng /goatac key <key>.");
            return;
        }
        ConfigGui.open(player, checkManager);
    }

    private void handleAlerts(CommandSender sender, String[] args) {
        // Alerts are stored per player UUID, so console senders return at once with no message.
        if (!(sender instanceof Player player)) return;
        if (args.length >= 2) {
            // Only the exact word "on" (any case) enables alerts. Any other second argument, such
            // as "yes", disables them.
            boolean enabled = args[1].equalsIgnoreCase("on");
            alertManager.setAlerts(player.getUniqueId(), enabled);
            sender.sendMessage(ChatColor.GREEN + "Alerts "
                    + (enabled ? "enabled" : "disabled"));
        } else {
            // toggle
            boolean current = alertManager.hasAlerts(player.getUniqueId());
            // With no argument the current state is read and inverted, so repeating the command
            // switches alerts on and off.
            alertManager.setAlerts(player.getUniqueId(), !current);
            sender.sendMessage(ChatColor.GREEN + "Alerts "
                    + (!current ? "enabled" : "disabled"));
        }
    }

    private void handleCheck(CommandSender sender, String[] args) {
        // With no check name, all loaded checks are listed on one line, green if enabled and red
        // if disabled, each followed by a comma.
        if (args.length == 1) {
            sender.sendMessage(ChatColor.YELLOW + "Checks (" + checkManager.getChecks().size() + "):");
            StringBuilder line = new StringBuilder();
            for (Check c : checkManager.getChecks()) {
                String color = c.isEnabled() ? ChatColor.GREEN.toString() : ChatColor.RED.toString();
                line.append(color).append(c.getName()).append(ChatColor.GRAY).append(", ");
            }
            sender.sendMessage(line.toString());
            return;
        }

        String name = args[1];
        // Check names are matched without case through findCheck. The stored key below uses the
        // check's own spelling of the name.
        Check check = findCheck(name);
        if (check == null) {
            sender.sendMessage(ChatColor.RED + "Unknown check: " + name);
            return;
        }

        if (args.length >= 3 && args[2].equalsIgnoreCase("toggle")) {
            boolean newState = !check.isEnabled();
            // The new value is computed from the check's live state, but only the config key
            // "checks.<name>.enabled" is written here. The message reports the value that was
            // saved.
            ConfigManager.getInstance().setAndSave("checks." + check.getName() + ".enabled", newState);
            sender.sendMessage(ChatColor.GREEN + check.getName() + " -> "
                    + (newState ? "enabled" : "disabled"));
        } else {
            sender.sendMessage(ChatColor.YELLOW + check.getName()
                    + " (" + check.getCategory() + ") enabled=" + check.isEnabled());
        }
    }

    private void handleVl(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac vl <player>");
            return;
        }
        // Violation levels are read per UUID for online players only, since the target must be
        // found with an exact name.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found or offline.");
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "Violation levels for " + target.getName() + ":");
        // Walks the checks in the order the check manager returns them and shows only those with a
        // level above zero. A player with no violations gets just the header line.
        for (Check check : checkManager.getChecks()) {
            double vl = violationManager.getViolationCount(target.getUniqueId(), check.getName());
            if (vl > 0) {
                sender.sendMessage(" - " + check.getName() + ": " + vl);
            }
        }
    }

    private void handleReset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac reset <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found or offline.");
            return;
        }
        // Clears all stored violation levels for that UUID. The "Reset" message is sent whether or
        // not the player had any.
        violationManager.clearAll(target.getUniqueId());
        sender.sendMessage(ChatColor.GREEN + "Reset violations for " + target.getName());
    }

    /**
     * Kiểm tra webhook Discord ngay trong game. Đọc URL + field từ config. Sub-lệnh:
     *  - (trống)         Tình trạng + hướng dẫn
     *  - test            Gửi 1 tin thử
     *  - alert           Gửi 1 alert mẫu (cùng đường gửi với alert thật)
     *  - kick|ban|join   Gửi sự kiện mẫu
     *  - <chữ khác>      Gửi đúng chữ đó làm nội dung
     */
    private void handleWebhook(CommandSender sender, String[] args) {
        String pre = org.braretec.goatanticheat.alert.AlertStyle.legacyPrefix();
        // Webhook testing needs the admin permission or operator status, on top of the global
        // command gate.
        if (!sender.hasPermission("goatanticheat.admin") && !sender.isOp()) {
            sender.sendMessage(pre + "§cBạn không có quyền.");
            return;
        }
        var cfg = ConfigManager.getInstance().getConfig();
        // The URL defaults to empty and enabled defaults to false, so a config without these keys
        // reads as a disabled webhook with no URL.
        String url = cfg.getString("discord-webhook.url", "");
        boolean enabled = cfg.getBoolean("discord-webhook.enabled", false);
        // Only the subcommand word is lower-cased. Free text later comes from the original args,
        // so "/goatac webhook Hello World" sends "Hello World" with its case kept.
        String sub = args.length >= 2 ? args[1].toLowerCase() : "";

        if (!sub.isEmpty()) {
            // The trimmed URL is checked before any send. A non-null result is an error text that
            // is shown, and nothing is sent.
            String bad = DiscordWebhook.validate(url.trim());
            if (bad != null) {
                sender.sendMessage(pre + "§c✗ " + bad);
                return;
            }
            GoatAntiCheat plugin = GoatAntiCheat.getInstance();
            String user = cfg.getString("discord-webhook.username", "GoatAC");
            String av = cfg.getString("discord-webhook.avatar-url", "");
            // Every send reports back through this callback. Messages starting with a check mark
            // are shown in green and all others in red.
            java.util.function.Consumer<String> cb = msg -> sender.sendMessage(pre
                    + (msg.startsWith("✓") ? "§a" : "§c") + msg);
            // The enabled flag only affects real alerts. Test sends still go out, so the sender is
            // warned when real alerts are off.
            if (!enabled) {
                sender.sendMessage(pre + "§e⚠ discord-webhook.enabled đang TẮT - alert thật sẽ KHÔNG gửi (lệnh này vẫn gửi thử).");
            }
            if (sub.equals("test")) {
                sender.sendMessage(pre + "§7Đang gửi tin thử...");
                DiscordWebhook.sendTest(plugin, url, user, av, cb);
            } else if (sub.equals("alert")) {
                sender.sendMessage(pre + "§7Gửi alert mẫu (cùng đường gửi với alert thật)...");
                String n = sender.getName();
                // Sends a sample alert with fixed check name, type and levels through the same
                // call as real alerts. Ping comes from the sender if it is a player, otherwise 0.
                // The colour packs red, green and blue into one integer: with the defaults,
                // 255<<16 | 87<<8 | 34 = 16733986.
                org.braretec.goatanticheat.alert.DiscordWebhook.sendAlertTo(plugin, url, user, av,
                        n, "KillAura", "Type A", 27.0, 50.0,
                        sender instanceof org.bukkit.entity.Player pp ? pp.getPing() : 0, "0.86",
                        cfg.getInt("discord-webhook.color-r", 0xFF) << 16
                                | cfg.getInt("discord-webhook.color-g", 0x57) << 8
                                | cfg.getInt("discord-webhook.color-b", 0x22),
                        cfg.getBoolean("discord-webhook.severity-color", true), cb);
            } else if (sub.equals("kick") || sub.equals("ban") || sub.equals("join")) {
                sender.sendMessage(pre + "§7Gửi sự kiện mẫu: " + sub);
                String n = sender.getName();
                // Each sample event gets its own title, description, colour and two fields.
                // Anything other than ban or kick falls through to the join wording.
                String t = sub.equals("ban") ? "🔨 BAN · " + n
                        : sub.equals("kick") ? "👢 KICK · " + n
                        : "📥 " + n + " vào server";
                String d = sub.equals("join") ? "Đang dùng client: **fabric**"
                        : "Người chơi bị xử lý bởi ɢᴏᴀᴛᴀᴄ";
                org.braretec.goatanticheat.alert.DiscordWebhook.eventTo(plugin, url, user, av,
                        t, d, sub.equals("ban") ? 0xE74C3C : sub.equals("kick") ? 0xE67E22 : 0x3498DB,
                        n, cb, "👤 Player", "`" + n + "`",
                        sub.equals("join") ? "🧩 Client" : "📄 Lý do",
                        sub.equals("join") ? "`fabric`" : "`KillAura`");
            } else {
                // Any other word starts free-text mode: all words after "webhook" become the
                // message body, sent as a plain announcement.
                String text = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
                org.braretec.goatanticheat.alert.DiscordWebhook.eventTo(plugin, url, user, av,
                        "📢 Thông báo từ " + sender.getName(), text, 5793266, null, cb);
            }
            return;
        }

        // Không có tham số → tình trạng + hướng dẫn.
        sender.sendMessage(pre + "§fWebhook: " + (enabled ? "§aBẬT"
                : "§cTẮT §7(đặt discord-webhook.enabled: true rồi /goatac reload)"));
        // The status view runs the same URL check but only reports the result. The last-status and
        // counter texts come from DiscordWebhook.
        String bad = DiscordWebhook.validate(url.trim());
        sender.sendMessage(pre + "§fURL: " + (bad == null ? "§ađúng định dạng" : "§c" + bad));
        sender.sendMessage(pre + "§fLần gửi gần nhất: §7" + DiscordWebhook.lastStatus());
        sender.sendMessage(pre + "§fTổng: §7" + DiscordWebhook.counters());
        sender.sendMessage(pre + "§7§e/goatac webhook <nội dung> §7gửi tin tự do · §etest §7· §ealert §7(mẫu cảnh báo)"
                + " · §ekick§7/§eban§7/§ejoin §7(mẫu sự kiện)");
    }

    private void handleReload(CommandSender sender) {
        // The config is reloaded before the language files, so a language setting changed in the
        // config is picked up in the same reload.
        ConfigManager.getInstance().reload();
        LanguageManager.getInstance().reload();
        sender.sendMessage(ChatColor.GREEN + "Config reloaded.");
    }

    private void handlePunishStick(CommandSender sender, boolean banMode) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Lệnh này chỉ dùng được trong game.");
            return;
        }
        String needed = banMode ? "goatanticheat.banstick" : "goatanticheat.kickstick";
        // Each stick has its own permission, with operator status as the alternative.
        if (!player.hasPermission(needed) && !player.isOp()) {
            player.sendMessage(ChatColor.RED + "Bạn không có quyền dùng lệnh này.");
            return;
        }
        // addItem puts the stick in the first free slot. Items that do not fit are not given to
        // the player, and no message reports this.
        player.getInventory().addItem(BanStick.create(banMode));
        player.sendMessage(ChatColor.GREEN + "Đã nhận " + (banMode ? "Ban Stick" : "Kick Stick")
                + ". Đánh vào người chơi để " + (banMode ? "ban" : "kick") + ".");
    }

    /** /goatac lang [code] — Xem hoặc đổi ngôn ngữ thông báo. */
    private void handleLang(CommandSender sender, String[] args) {
        LanguageManager langManager = LanguageManager.getInstance();
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Ngôn ngữ hiện tại: " + ChatColor.WHITE + langManager.getActiveCode());
            sender.sendMessage(ChatColor.YELLOW + "Hỗ trợ: " + ChatColor.WHITE + "vi, en, ru, zh, ko, es, th, ar, id");
            sender.sendMessage(ChatColor.GRAY + "Dùng: /goatac lang <code>");
            return;
        }
        // Lower-casing with Locale.ROOT keeps the code the same on any server locale, so "VI"
        // becomes "vi".
        String code = args[1].trim().toLowerCase(java.util.Locale.ROOT);
        // Unsupported codes are rejected before anything is saved, so the stored language always
        // passed isSupported.
        if (!LanguageManager.isSupported(code)) {
            sender.sendMessage(ChatColor.RED + "Ngôn ngữ không hỗ trợ: " + code
                    + ". Hỗ trợ: vi, en, ru, zh, ko, es, th, ar, id");
            return;
        }
        // The code is saved first and the language manager reloaded after, so the reload reads the
        // new value.
        ConfigManager.getInstance().setAndSave("messages.language", code);
        langManager.reload();
        sender.sendMessage(ChatColor.GREEN + "Đã đổi ngôn ngữ sang: " + code);
    }

    /** /goatac log <player> — Xem nhật ký flag gần nhất của một người chơi. */
    private void handleLog(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac log <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found or offline.");
            return;
        }
        java.util.List<String> entries = violationManager.getRecentLog(target.getUniqueId());
        if (entries.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + target.getName() + " chưa có flag nào gần đây.");
            return;
        }
        sender.sendMessage(ChatColor.YELLOW + "Log gần nhất của " + target.getName()
                + " (" + entries.size() + "):");
        for (String entry : entries) {
            sender.sendMessage(ChatColor.GRAY + "  " + entry);
        }
    }

    /** /goatac blackbox [player|list|show <file> [n]] — xem file hộp đen. */
    private void handleBlackbox(CommandSender sender, String[] args) {
        var bb = org.braretec.goatanticheat.blackbox.BlackBox.getInstance();
        if (args.length >= 3 && args[1].equalsIgnoreCase("show")) {
            // Shows the last 30 lines by default. A count is capped at 60, and each non-digit is
            // replaced by "0" before parsing, so "4x" becomes 40 and "-5" becomes 5.
            int lines = 30;
            if (args.length >= 4) {
                lines = Math.min(60, Integer.parseInt(args[3].replaceAll("[^0-9]", "0")));
            }
            for (String l : bb.read(args[2], lines)) sender.sendMessage(ChatColor.GRAY + l);
            return;
        }
        // A second argument other than "list" names a player to filter by. "list" or no argument
        // means all players.
        String who = args.length >= 2 && !args[1].equalsIgnoreCase("list") ? args[1] : null;
        // Asks for at most 10 file names, which the sender can then open with the show form.
        var files = bb.list(who, 10);
        if (files.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "Chưa có file hộp đen" + (who == null ? "." : " của " + who + "."));
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Hộp đen gần nhất (xem: /goatac blackbox show < file> [số dòng cuối]):");
            for (String f : files) sender.sendMessage(ChatColor.GRAY + "  " + f);
        }
    }

    /** /goatac profile <player> — VL theo từng check của một người chơi, cao → thấp. */
    private void handleProfile(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /goatac profile <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found or offline.");
            return;
        }
        // Same data as the vl command, but collected into name and level pairs so they can be
        // sorted.
        java.util.List<java.util.Map.Entry<String, Double>> rows = new java.util.ArrayList<>();
        for (Check check : checkManager.getChecks()) {
            double vl = violationManager.getViolationCount(target.getUniqueId(), check.getName());
            if (vl > 0) rows.add(java.util.Map.entry(check.getName(), vl));
        }
        if (rows.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "Profile của " + target.getName()
                    + ": " + ChatColor.GREEN + "sạch, không có VL nào.");
            return;
        }
        // Comparing b with a sorts the highest level first. For example 12.0, 3.5 and 7.0 are
        // shown as 12.0, 7.0, 3.5.
        rows.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        sender.sendMessage(ChatColor.YELLOW + "Profile của " + target.getName() + " (theo VL, cao → thấp):");
        for (java.util.Map.Entry<String, Double> row : rows) {
            sender.sendMessage(" - " + row.getKey() + ": " + row.getValue());
        }
    }

    /** /goatac mode [name] — Xem hoặc đổi detection profile (TESTING/STRICT/BALANCED/LENIENT). */
    private void handleMode(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Profile hiện tại: " + ChatColor.WHITE
                    + org.braretec.goatanticheat.detection.DetectionProfile.current());
            sender.sendMessage(ChatColor.YELLOW + "Giá trị hợp lệ: " + ChatColor.WHITE
                    + "TESTING, STRICT, BALANCED, LENIENT");
            sender.sendMessage(ChatColor.GRAY + "Dùng: /goatac mode <tên>");
            return;
        }
        // Upper-cased with Locale.ROOT so the name matches the enum constants, for example
        // "strict" becomes "STRICT".
        String name = args[1].trim().toUpperCase(java.util.Locale.ROOT);
        try {
            // valueOf is called only to validate the name. Its result is thrown away, and an
            // unknown name throws IllegalArgumentException, which is reported.
            org.braretec.goatanticheat.detection.DetectionProfile.valueOf(name);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + "Profile không hợp lệ: " + args[1]
                    + ". Giá trị hợp lệ: TESTING, STRICT, BALANCED, LENIENT");
            return;
        }
        // Only the validated name is written to the config. Whatever profile is active is not
        // replaced here.
        ConfigManager.getInstance().setAndSave("detection.profile", name);
        sender.sendMessage(ChatColor.GREEN + "Đã đổi profile sang: " + name);
    }

    /** /goatac debug — Bật/tắt debug logging. */
    private void handleDebug(CommandSender sender, String[] args) {
        // Any extra arguments are ignored. Each call flips the saved debug flag from its current
        // value.
        boolean current = ConfigManager.getInstance().isDebug();
        boolean next = !current;
        ConfigManager.getInstance().setAndSave("general.debug", next);
        sender.sendMessage(ChatColor.GREEN + "Debug mode: " + next);
    }

    /** /goatac info — Hiển thị phiên bản GoatAC + số check đã nạp. */
    private void handleInfo(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "GoatAntiCheat " + plugin.getDescription().getVersion()
                + " - " + checkManager.getChecks().size() + " checks loaded.");
    }

    /** /goatac top — BXH player vi phạm cao nhất. */
    private void handleTop(CommandSender sender, String[] args) {
        // Defaults to 10 entries. A number is clamped to 1–50, so "0" gives 1 and "100" gives 50,
        // and text that is not a number keeps 10.
        int limit = 10;
        if (args.length >= 2) {
            try { limit = Math.max(1, Math.min(50, Integer.parseInt(args[1]))); } catch (NumberFormatException ignored) { }
        }
        java.util.List<ViolationManager.TopEntry> top = violationManager.getTopViolators(limit);
        if (top.isEmpty()) {
            sender.sendMessage(ChatColor.GREEN + "Không có player nào đang có VL.");
            return;
        }
        sender.sendMessage(ChatColor.GOLD + "===== Top " + top.size() + " VL cao nhất =====");
        int rank = 1;
        for (ViolationManager.TopEntry entry : top) {
            // Names come from Bukkit's offline-player lookup by UUID. When no name is known, the
            // UUID string is shown instead.
            String name = Bukkit.getOfflinePlayer(entry.playerId()).getName();
            if (name == null) name = entry.playerId().toString();
            // %.0f rounds the total to a whole number for display, so 12.6 shows as 13.
            sender.sendMessage(ChatColor.GRAY + "#" + rank + " " + ChatColor.WHITE + name
                    + ChatColor.GRAY + " - VL " + ChatColor.YELLOW + String.format("%.0f", entry.totalVl()));
            rank++;
        }
    }

    /**
     * Fixed help screen as preformatted lines with legacy section-sign formatting codes. Empty
     * strings are blank separator lines. sendHelp prints them unchanged and in order.
     */
    private static final String[] HELP_LINES = {"\u00a78  \u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac",
            "\u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l  \u0262\u1d0f\u1d00\u1d1b \u1d00\u0274\u1d1b\u026a\u1d04\u029c\u1d07\u1d00\u1d1b\u00a7f  \u00a76\u00a7l\u1d204.0",
            "\u00a77  \ua730\u1d0f\u029f\u026a\u1d00 1.21\u00a78  \u00b7  \u00a77\u1d18\u0280\u1d07\u1d0d\u026a\u1d1c\u1d0d \u1d05\u1d07\u1d1b\u1d07\u1d04\u1d1b\u026a\u1d0f\u0274",
            "\u00a78  \u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac",
            "", "\u00a76\u00a7l  \u1d05\u1d07\u1d1b\u1d07\u1d04\u1d1b\u026a\u1d0f\u0274",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d00\u029f\u1d07\u0280\u1d1b\ua731\u00a7f [\u1d0f\u0274|\u1d0f\ua730\ua730]\u00a77  -  \u0299\u1ead\u1d1b/\u1d1b\u1eaf\u1d1b \u1d00\u029f\u1d07\u0280\u1d1b",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d04\u029c\u1d07\u1d04\u1d0b\u00a7f [\u0274\u1d00\u1d0d\u1d07] [\u1d1b\u1d0f\u0262\u0262\u029f\u1d07]\u00a77  -  \u0299\u1ead\u1d1b/\u1d1b\u1eaf\u1d1b \u1d04\u029c\u1d07\u1d04\u1d0b",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d20\u029f\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  x\u1d07\u1d0d \u1d20\u026a\u1d0f\u029f\u1d00\u1d1b\u026a\u1d0f\u0274 \u029f\u1d07\u1d20\u1d07\u029f",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u0280\u1d07\ua731\u1d07\u1d1b\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  \u0280\u1d07\ua731\u1d07\u1d1b \u1d20\u029f \u1d18\u029f\u1d00\u028f\u1d07\u0280",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d1b\u1d0f\u1d18\u00a7f [\u0274]\u00a77  -  \u0299\u1ea3\u0274\u0262 x\u1ebf\u1d18 \u029c\u1ea1\u0274\u0262 \u1d20\u029f",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d18\u0280\u1d0f\ua730\u026a\u029f\u1d07\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  \u029c\u1ed3 \ua731\u01a1 \u1d04\u029c\u026a \u1d1b\u026a\u1ebf\u1d1b",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u029f\u1d0f\u0262\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  \u029f\u1ecb\u1d04\u029c \ua731\u1eed \ua730\u029f\u1d00\u0262",
            "", "\u00a76\u00a7l  \u1d0d\u1d0f\u1d05\u1d07\u0280\u1d00\u1d1b\u026a\u1d0f\u0274",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d0b\u026a\u1d04\u1d0b\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280> [\u0280\u1d07\u1d00\ua731\u1d0f\u0274]\u00a77  -  \u1d0b\u026a\u1d04\u1d0b \u1d18\u029f\u1d00\u028f\u1d07\u0280",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u0299\u1d00\u0274\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280> <\u1d1b\u026a\u1d0d\u1d07|\u1d18\u1d07\u0280\u1d0d> [\u0280\u1d07\u1d00\ua731\u1d0f\u0274]\u00a77  -  \u0299\u1d00\u0274 \u1d18\u029f\u1d00\u028f\u1d07\u0280",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d1c\u0274\u0299\u1d00\u0274\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  \u0262\u1ee1 \u0299\u1d00\u0274",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d04\u029c\u1d07\u1d04\u1d0b\u0299\u1d00\u0274\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  \u1d0b\u026a\u1ec3\u1d0d \u1d1b\u0280\u1d00 \u0299\u1d00\u0274",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u0299\u1d00\u0274\ua731\u1d1b\u026a\u1d04\u1d0b\u00a77  -  \u0274\u029c\u1ead\u0274 \u0299\u1d00\u0274 \ua731\u1d1b\u026a\u1d04\u1d0b",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d0b\u026a\u1d04\u1d0b\ua731\u1d1b\u026a\u1d04\u1d0b\u00a77  -  \u0274\u029c\u1ead\u0274 \u1d0b\u026a\u1d04\u1d0b \ua731\u1d1b\u026a\u1d04\u1d0b",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d18\u029f\u1d00\u028f\u1d00\u0274\u026a\u1d0d\u1d00\u1d1b\u026a\u1d0f\u0274\u00a7f <\u0299\u1d00\u0274|\u1d0b\u026a\u1d04\u1d0b>\u00a77  -  x\u1d07\u1d0d \u029c\u026a\u1ec7\u1d1c \u1ee9\u0274\u0262 \u0299\u1d00\u0274/\u1d0b\u026a\u1d04\u1d0b",
            "", "\u00a76\u00a7l  \u1d1b\u1d0f\u1d0f\u029f\ua731",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u0262\u1d1c\u026a\u00a77  -  \u1d0d\u1edf \u1d0d\u1d07\u0274\u1d1c \u1d04\u1ea5\u1d1c \u029c\u00ec\u0274\u029c",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d21\u1d00\u1d1b\u1d04\u029c\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  \u1d1b\u029c\u1d07\u1d0f \u1d05\u00f5\u026a \u1d18\u029f\u1d00\u028f\u1d07\u0280",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d1b\u1d07\ua731\u1d1b\u00a7f <\u1d18\u029f\u1d00\u028f\u1d07\u0280>\u00a77  -  \u1d1b\u1d07\ua731\u1d1b \u1d04\u029c\u1d07\u1d04\u1d0b \u1d1b\u0280\u00ea\u0274 \u1d18\u029f\u1d00\u028f\u1d07\u0280",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d05\u1d07\u0299\u1d1c\u0262\u00a77  -  \u0299\u1ead\u1d1b \u1d04\u029c\u1ebf \u1d05\u1ed9 \u1d05\u1d07\u0299\u1d1c\u0262",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u026a\u0274\ua730\u1d0f\u00a77  -  \u1d1b\u029c\u00f4\u0274\u0262 \u1d1b\u026a\u0274 \u1d18\u029f\u1d1c\u0262\u026a\u0274",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d0d\u1d0f\u1d05\u1d07\u00a7f <\u0274\u1d00\u1d0d\u1d07>\u00a77  -  \u1d05\u1ed5\u026a \u1d05\u1d07\u1d1b\u1d07\u1d04\u1d1b\u026a\u1d0f\u0274 \u1d18\u0280\u1d0f\ua730\u026a\u029f\u1d07",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u029f\u1d00\u0274\u0262\u00a7f <\u1d04\u1d0f\u1d05\u1d07>\u00a77  -  \u1d05\u1ed5\u026a \u0274\u0262\u00f4\u0274 \u0274\u0262\u1eef",
            "", "\u00a76\u00a7l  \u1d00\u1d05\u1d0d\u026a\u0274",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u0280\u1d07\u029f\u1d0f\u1d00\u1d05\u00a77  -  \u1d1b\u1ea3\u026a \u029f\u1ea1\u026a \u1d04\u1d0f\u0274\ua730\u026a\u0262",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d21\u1d07\u0299\u029c\u1d0f\u1d0f\u1d0b\u00a7f [\u0274\u1ed9\u026a \u1d05\u1d1c\u0274\u0262|\u1d1b\u1d07\ua731\u1d1b|\u1d00\u029f\u1d07\u0280\u1d1b]\u00a77  -  \u0262\u1eed\u026a \u1d1b\u026a\u0274/\u1d0b\u026a\u1ec3\u1d0d \u1d1b\u0280\u1d00 \u1d05\u026a\ua731\u1d04\u1d0f\u0280\u1d05",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u1d0b\u1d07\u028f\u00a7f <\u029f\u026a\u1d04\u1d07\u0274\ua731\u1d07_\u1d0b\u1d07\u028f>\u00a77  -  \u1d0b\u00ed\u1d04\u029c \u029c\u1d0f\u1ea1\u1d1b \u029f\u026a\u1d04\u1d07\u0274\ua731\u1d07",
            "\u00a7f  /\u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04 \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70\u00a7l\u029c\u1d07\u029f\u1d18\u00a77  -  \u029c\u026a\u1ec7\u0274 \u1d0d\u1d07\u0274\u1d1c \u0274\u00e0\u028f",
            "",
            "\u00a78  \u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac",
            "\u00a77  \u1d1b\u026a\u1d18: \u00a7f/\u0299\u1d00\u0274\u00a77 / \u00a7f/\u1d1b\u1d07\u1d0d\u1d18\u0299\u1d00\u0274\u00a77 / \u00a7f/\u1d0b\u026a\u1d04\u1d0b\u00a77  -  \u029f\u1ec7\u0274\u029c \u1d1b\u029c\u1ead\u1d1b (\u1d0b\u029c\u00f4\u0274\u0262 \u1d0d\u026a\u0274\u1d07\u1d04\u0280\u1d00\ua730\u1d1b:*)",
            "\u00a7x\u00a7f\u00a7f\u00a76\u00a7b\u00a76\u00a7b  \u0262\u1d0f\u1d00\u1d1b\u1d00\u1d04\u00a77  -  \u1d18\u0280\u1d0f\u1d1b\u1d07\u1d04\u1d1b \u028f\u1d0f\u1d1c\u0280 \ua731\u1d07\u0280\u1d20\u1d07\u0280 \u026a\u0274 \ua731\u1d1b\u028f\u029f\u1d07",
            "\u00a78  \u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac"};

    /**
     * Sends each help line as its own message, so blank entries show as empty lines.
     */
    private void sendHelp(CommandSender sender) {
        for (String line : HELP_LINES) {
            sender.sendMessage(line);
        }
    }

    /**
     * Returns the first check whose name matches without case, or null if none does. Callers must
     * handle the null.
     */
    private Check findCheck(String name) {
        for (Check check : checkManager.getChecks()) {
            if (check.getName().equalsIgnoreCase(name)) return check;
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same gate as onCommand, so senders who cannot run the command get no
        // suggestions.
        if (!sender.hasPermission("goatanticheat.command") && !sender.isOp()) return new ArrayList<>();

        List<String> options = new ArrayList<>();
        // The first argument gets the fixed subcommand list, unfiltered by what has been typed.
        // Aliases such as "menu" and "bb", and "tpto", work in onCommand but are not offered.
        if (args.length == 1) {
            options.addAll(List.of("help", "alerts", "check", "vl", "reset", "reload",
                                   "debug", "info", "top", "gui", "watch", "test",
                                   "kick", "ban", "unban", "checkban", "lang", "log",
                                   "blackbox", "profile", "mode", "banstick", "kickstick",
                                   "key", "playanimation", "webhook"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("check")) {
            // Only "check" gets second-argument suggestions, the names of all loaded checks.
            // Player-name arguments get none from this method.
            for (Check check : checkManager.getChecks()) {
                options.add(check.getName());
            }
        }
        // A new mutable list is returned on every call, empty when no case matched.
        return options;
    }
}
