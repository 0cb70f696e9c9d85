/*
 * Tracks per-player violation levels, turns them into alerts, and carries out kicks and bans after
 * a timed visual effect. flag is the entry point: it adds a weighted amount to a counter keyed by
 * player, check and optional type, writes a bounded history line, may add a correlation bonus,
 * sends chat and webhook alerts through a rate gate, and finally calls applyPunishment.
 * applyPunishment either hands off to PunishmentEngine when staged punishments are configured or
 * compares the level against kick and ban thresholds, recording each stage once in
 * punishmentClaimed. Static helpers build kick, ban and broadcast text, play the effect on the
 * player's entity scheduler and issue console ban, tempban and pardon commands on the global
 * scheduler. Counters, claims and history live only in memory and are cleared through reset,
 * clearAll and cleanAllViolations.
 */
package org.braretec.goatanticheat.violation;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.alert.AlertManager;
import org.braretec.goatanticheat.ban.BanManager;
import org.braretec.goatanticheat.ban.BanMessageBuilder;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.detection.DetectionProfile;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.util.SmallCaps;

/**
 * Instance state is the concurrent maps and set below plus the injected AlertManager; the static
 * helpers read configuration through ConfigManager on every call, so config values take effect on
 * the next call.
 */
public class ViolationManager {

    /**
     * Used for the kick and ban screen timestamps and the ban expiry line; changing it does not
     * affect chat broadcasts, which use the separate formatter below.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy");

    private static final DateTimeFormatter BROADCAST_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy");

    /**
     * Closing line of every broadcast and the frame above and below the kick screen header.
     */
    private static final String BORDER =
            "§8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬";

    /**
     * Section-sign codes appended straight into legacy text; unlike the ampersand strings in flag,
     * they are not passed through translateAlternateColorCodes.
     */
    private static final String HEX_RED_BOLD = "§x§f§f§0§0§0§0§l";
    private static final String HEX_CORAL    = "§x§f§f§6§b§6§b";
    private static final String GRAY_CODE    = "§7";
    private static final String DARK_GRAY_CODE = "§8";
    private static final String WHITE_CODE   = "§f";
    private static final String YELLOW_CODE  = "§e";
    private static final String SEP          = " » ";

    /**
     * Receives every alert that wins the AlertDispatcher rate gate in flag; the constructor
     * refuses null, so flag never checks it.
     */
    private final AlertManager alertManager;

    /**
     * Public entry for a kick-style effect; onComplete runs on the player's entity scheduler after
     * the effect and a lightning strike.
     */
    public static void playEffectThen(Player player, Runnable onComplete, String checkName) { playPunishmentEffect(player, onComplete, false, checkName); }

    /**
     * Same flow, but isBan is forwarded to ShieldEffect when the default particle style is in use.
     */
    public static void playEffectThen(Player player, Runnable onComplete, boolean isBan, String checkName) { playPunishmentEffect(player, onComplete, isBan, checkName); }

    /**
     * Announces to the whole server and to the webhook; this overload reads the live ping from the
     * Player object.
     */
    public static void broadcastPunishment(Player player, String action, String checkName) {
        Bukkit.broadcastMessage(
                buildBroadcastMessage(player.getName(), action, checkName, player.getPing()));
        // The webhook gets the ping as text with a unit, e.g. 45 becomes "45 ms", while the chat
        // line formats the number itself.
        punishHook(player.getName(), action, checkName, player.getPing() + " ms");
    }

    /**
     * For targets without a Player object: the chat line and the webhook embed both leave out the
     * ping.
     */
    public static void broadcastPunishment(String playerName, String action, String checkName) {
        Bukkit.broadcastMessage(buildBroadcastMessage(playerName, action, checkName, null));
        // Không có ping ở đây.
        punishHook(playerName, action, checkName, null);
    }

    // Gửi embed "người chơi bị xử lý" — đỏ cho BAN, cam cho KICK.
    private static void punishHook(String name, String action, String reason, String ping) {
        // Case-insensitive substring match, so "Ban" or "tempban" get the red ban styling and
        // anything else, including null, the orange kick styling.
        boolean ban = action != null && action.toLowerCase().contains("ban");
        // Sends a punish event through DiscordWebhook with the player name, action, check name and
        // ping; the ping is null when the name-only overload is used.
        org.braretec.goatanticheat.alert.DiscordWebhook.event("punish",
                (ban ? "\uD83D\uDD28 BAN \u00B7 " : "\uD83D\uDC62 KICK \u00B7 ") + name,
                "Ng\u01B0\u1EDDi ch\u01A1i b\u1ECB x\u1EED l\u00FD b\u1EDFi \u0262\u1D0F\u1D00\u1D1B\u1D00\u1D04",
                ban ? 0xE74C3C : 0xE67E22, name,
                "\uD83D\uDC64 Player", "`" + name + "`",
                "\u2696 H\u00E0nh \u0111\u1ED9ng", "`" + action + "`",
                "\uD83D\uDCC4 L\u00FD do", "`" + reason + "`",
                "\uD83D\uDCE1 Ping", ping);
    }

    /**
     * Builds the broadcast: a label, action and name line; a reason line with optional ping; a
     * timestamp line; then the border. A null ping removes only the ping segment, so both
     * overloads produce the same number of lines.
     */
    private static String buildBroadcastMessage(String playerName, String action, String checkName, Integer pingMsOrNull) {
        String now = LocalDateTime.now().format(BROADCAST_TIMESTAMP_FORMAT);
        StringBuilder sb = new StringBuilder();
        sb.append(HEX_RED_BOLD).append(SmallCaps.of("goatac"))
          .append(GRAY_CODE).append(' ')
          .append(HEX_CORAL).append(SmallCaps.of(action)).append(WHITE_CODE)
          .append(' ').append(playerName).append('\n');
        sb.append(GRAY_CODE).append(SmallCaps.of("reason")).append(SEP)
          .append(YELLOW_CODE).append(SmallCaps.of(checkName));
        if (pingMsOrNull != null) {
            sb.append(GRAY_CODE).append("  ").append(SmallCaps.of("ping")).append(SEP)
              .append(WHITE_CODE).append(pingMsOrNull).append("ms");
        }
        sb.append('\n');
        sb.append(DARK_GRAY_CODE).append(now).append('\n');
        sb.append(BORDER);
        return sb.toString();
    }

    /**
     * Kick screen: framed header, reason and time rows, an appeal line read from
     * ban.messages.appeal with & codes translated, then an optional note row. staticSuffix must be
     * non-null because isBlank is called on it; an empty or whitespace value leaves the note out.
     */
    public static String buildKickReason(String checkName, String staticSuffix) {
        String now = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String appeal = ChatColor.translateAlternateColorCodes('&',
                ConfigManager.getInstance().getConfig().getString(
                        "ban.messages.appeal", "&eKhiếu nại: &fdiscord.gg/example"));

        StringBuilder sb = new StringBuilder();
        sb.append(BORDER).append('\n');
        sb.append(HEX_RED_BOLD).append("  ").append(SmallCaps.of("goatac")).append('\n');
        sb.append(HEX_CORAL).append("  ").append(SmallCaps.of("kicked")).append('\n');
        sb.append(BORDER).append('\n');

        sb.append('\n');
        sb.append(GRAY_CODE).append("  ").append(SmallCaps.of("reason")).append(SEP)
          .append(WHITE_CODE).append(SmallCaps.of(checkName)).append('\n');
        sb.append(GRAY_CODE).append("  ").append(SmallCaps.of("time")).append(SEP)
          .append(WHITE_CODE).append(now).append('\n');
        sb.append('\n');
        sb.append(GRAY_CODE).append("  ").append(appeal).append('\n');
        sb.append(BORDER);
        if (!staticSuffix.isBlank()) {
            sb.append('\n').append(GRAY_CODE).append("  ").append(SmallCaps.of("note")).append(SEP)
              .append(WHITE_CODE).append(staticSuffix);
        }
        return sb.toString();
    }

    /**
     * Ban text comes from LanguageManager keys. Duration and expiry are chosen independently:
     * durationDays of 0 or less prints the permanent duration text, and a null expiresAt prints
     * the permanent expiry text. E.g. durationDays 7 gives "7 " followed by the unit text. A blank
     * suffix is dropped; otherwise it follows an empty line.
     */
    public static String buildBanReason(String checkName, int durationDays, LocalDateTime expiresAt, String staticSuffix) {
        LanguageManager lang = LanguageManager.getInstance();
        String now = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String durationText = durationDays <= 0
                ? lang.get("ban.duration_permanent")
                : durationDays + " " + lang.get("ban.duration_unit");
        String expiryLine = (expiresAt == null)
                ? lang.get("ban.expiry_permanent")
                : expiresAt.format(TIMESTAMP_FORMAT);

        String message = ChatColor.DARK_RED + "" + ChatColor.BOLD
                + lang.get("ban.title") + "\n"
                + ChatColor.GRAY + lang.get("ban.reason_line", "check", checkName) + "\n"
                + ChatColor.GRAY + lang.get("ban.duration_line", "duration", durationText) + "\n"
                + ChatColor.GRAY + lang.get("ban.start_line", "time", now) + "\n"
                + ChatColor.GRAY + lang.get("ban.expiry_line", "time", expiryLine);

        return staticSuffix.isBlank() ? message
                : message + "\n\n" + ChatColor.GRAY + staticSuffix;
    }

    /**
     * Lifts the player straight up from where they stood, one teleport per tick, keeping their
     * current yaw and pitch. With the defaults 0.18 per tick and a 12 block cap, the cap is
     * crossed on the 67th step (about 12.06 blocks), after which the task stays scheduled without
     * moving them until totalTicks is passed or they go offline.
     */
    private static void startTeleportRise(Player player, long totalTicks) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        double risePerTick = cfg.getDouble("punishment.effects.shield.rise-per-tick", 0.18);
        double maxRise = cfg.getDouble("punishment.effects.shield.max-rise", 12.0);
        // Cloned so the base X, Y and Z stay fixed while the player's live location changes.
        final Location origin = player.getLocation().clone();
        // Single-element arrays let the lambda keep its counters across runs.
        final double[] risen = {0.0};
        final long[] tick = {0};

        // The task handle exists only after the scheduler call returns, so the lambda reads it
        // through this holder; the null check covers a run before the assignment.
        final GoatScheduledTask[] holder = new GoatScheduledTask[1];
        holder[0] = GoatSchedulerProvider.get().runEntityTaskRepeating(
                GoatAntiCheat.getInstance(), player, () -> {
                    // The post-increment lets the body run for tick values 0 through totalTicks
                    // and cancels on the run after that.
                    if (!player.isOnline() || tick[0]++ > totalTicks) {
                        if (holder[0] != null) holder[0].cancel();
                        return;
                    }
                    // Once the cap is reached the task stops teleporting but is not cancelled
                    // here.
                    if (risen[0] >= maxRise) return;
                    risen[0] += risePerTick;
                    Location current = player.getLocation();
                    // X and Z come from the origin, so any horizontal movement during the effect
                    // is undone each tick.
                    player.teleportAsync(new Location(
                            current.getWorld(),
                            origin.getX(),
                            origin.getY() + risen[0],
                            origin.getZ(),
                            current.getYaw(), current.getPitch()));
                }, null, 0L, 1L);
    }

    /**
     * Shows the detection title once the player has risen at least one block above the starting
     * height, or after 30 ticks, whichever comes first; going offline also ends the wait, but then
     * no title is sent.
     */
    private static void scheduleEarlyTitle(Player player, String checkName) {
        final double startY = player.getLocation().getY();
        final long[] tick = {0};
        final long hardCap = 30L;
        final org.braretec.goatanticheat.scheduler.GoatScheduledTask[] holder = new org.braretec.goatanticheat.scheduler.GoatScheduledTask[1];
        holder[0] = org.braretec.goatanticheat.scheduler.GoatSchedulerProvider.get().runEntityTaskRepeating(
                org.braretec.goatanticheat.core.GoatAntiCheat.getInstance(), player, () -> {
                    long t = tick[0]++;
                    boolean risenEnough = player.isOnline()
                            && (player.getLocation().getY() - startY) >= 1.0;
                    // Waiting continues only while the player is online, has not risen one block
                    // and t is under the cap. E.g. with no rise at all, t reaches 30 on the 31st
                    // run and the title fires.
                    if (!risenEnough && t < hardCap && player.isOnline()) return;
                    if (holder[0] != null) holder[0].cancel();
                    if (player.isOnline()) {
                        // Title failures are swallowed; the task is already cancelled at this
                        // point.
                        try {
                            player.sendTitle(
                                    org.bukkit.ChatColor.translateAlternateColorCodes('&', "&4&l Phát Hiện Cheat"),
                                    org.bukkit.ChatColor.translateAlternateColorCodes('&', "&e&l" + player.getName() + " " + checkName),
                                    10, 40, 10);
                        } catch (Exception ignored) {}
                    }
                }, null, 0L, 1L);
    }

    /**
     * Kick-path overload with isBan false.
     */
    private static void playPunishmentEffect(Player player, Runnable onComplete, String checkName) { playPunishmentEffect(player, onComplete, false, checkName); }

    /**
     * Runs the whole kick or ban effect and only then calls onComplete. Setup order: cancel any
     * freeze on the player, broadcast the chat line, schedule the title, then pick a particle
     * style from config. goat_judgement hands all timing to GoatFinalJudgementEffect; every other
     * style uses the timeline below.
     */
    private static void playPunishmentEffect(Player player, Runnable onComplete, boolean isBan, String checkName) {
        // Every branch finishes through this wrapper: a lightning effect at the player, then
        // onComplete one tick later on the player's entity scheduler.
        final Runnable wrappedOnComplete = () -> {
            try { player.getWorld().strikeLightningEffect(player.getLocation()); } catch (Exception ignored) {}
            org.braretec.goatanticheat.scheduler.GoatSchedulerProvider.get().runEntityTask(
                    org.braretec.goatanticheat.core.GoatAntiCheat.getInstance(),
                    player, onComplete, null, 1L);
        };
        try {
            org.braretec.goatanticheat.detection.PlayerFreezeManager.getInstance().cancel(player.getUniqueId());
        } catch (Exception ignored) {}

        Bukkit.broadcastMessage(
                ChatColor.GRAY + "<" + player.getName() + "> "
                        + ChatColor.WHITE + "Tôi thề tôi sẽ không hack nữa");

        FileConfiguration cfg = ConfigManager.getInstance().getConfig();

        scheduleEarlyTitle(player, checkName);

        String particleStyle = cfg.getString("punishment.effects.particle-style", "goatac_default");

        // Returns early, so none of the timers or ring effects below are started for this style.
        if ("goat_judgement".equals(particleStyle)) {
            GoatFinalJudgementEffect.play(player, wrappedOnComplete);
            return;
        }

        // Timeline with defaults: the head appears at tick 15 and lasts 1000/50 = 20 ticks, the
        // wither sound plays at 15+20 = 35, the explosion 60 ticks later at 95, cleanup 20 ticks
        // later at 115 = totalTicks, then lightning and one more tick before onComplete. A
        // duration-ms below 200 still gives 4 ticks.
        long goatHeadStartDelayTicks = 15L;
        long goatHeadDurationMs    = cfg.getLong("punishment.effects.goat-head.duration-ms", 1000L);
        long goatHeadDurationTicks = Math.max(4L, goatHeadDurationMs / 50L);
        long witherSoundDelayTicks = cfg.getLong("punishment.wither_sound_delay_ticks", 60L);
        long finalDelayTicks       = 20L;
        long totalTicks            = goatHeadStartDelayTicks + goatHeadDurationTicks
                                     + witherSoundDelayTicks + finalDelayTicks;

        // Holds whichever ring task the chosen style returns so the last step can cancel it.
        final org.braretec.goatanticheat.scheduler.GoatScheduledTask[] ringTaskHolder =
                new org.braretec.goatanticheat.scheduler.GoatScheduledTask[1];

        // fire_donut adds the upward teleport and a donut effect; any other style, including the
        // default, uses ShieldEffect for totalTicks.
        if ("fire_donut".equals(particleStyle)) {
            startTeleportRise(player, totalTicks);
            ringTaskHolder[0] = DonutFireEffect.play(player, 0L);
        } else {
            ringTaskHolder[0] = ShieldEffect.play(player, totalTicks, null, isBan);
        }

        // Skipped if the player left during the 15-tick delay; the head effect's own callback does
        // nothing.
        GoatSchedulerProvider.get().runEntityTask(
                GoatAntiCheat.getInstance(), player, () -> {
                    if (!player.isOnline()) return;
                    GoatHeadEffect.play(player, () -> {});
                }, null, goatHeadStartDelayTicks);

        long witherStartTicks = goatHeadStartDelayTicks + goatHeadDurationTicks;
        // Nested delays rather than separate absolute schedules, so each delay counts from the
        // step before it.
        GoatSchedulerProvider.get().runEntityTask(
                GoatAntiCheat.getInstance(), player, () -> {
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 1.0F, 1.0F);

                    GoatSchedulerProvider.get().runEntityTask(
                            GoatAntiCheat.getInstance(), player, () -> {
                                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 1.0F);

                                GoatSchedulerProvider.get().runEntityTask(
                                        GoatAntiCheat.getInstance(), player, () -> {
                                            // The ring task is cancelled before completion; the
                                            // holder may be null if the style returned no task.
                                            if (ringTaskHolder[0] != null) ringTaskHolder[0].cancel();
                                            wrappedOnComplete.run();
                                        }, null, finalDelayTicks);
                            }, null, witherSoundDelayTicks);
                }, null, witherStartTicks);
    }

    /**
     * Console commands run on the global scheduler with no delay; executeBan calls this from
     * inside a player's entity task.
     */
    private static void dispatchConsoleCommand(String command) {
        GoatSchedulerProvider.get().runGlobalTask(
                GoatAntiCheat.getInstance(),
                () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command),
                0L);
    }

    /**
     * Flattens a multi-line reason into one command line: empty-line gaps become a dark-gray dash
     * and single breaks a dark-gray bar. The double newline is replaced first; in the other order
     * it would turn into two bars. E.g. "A\n\nB\nC" becomes "A - B | C" with color codes around
     * each separator.
     */
    private static String toSingleLineCommandSafe(String multiline) {
        String darkGray = ChatColor.DARK_GRAY + "";
        String reset    = ChatColor.RESET + "";
        return multiline
                .replace("\n\n", " " + darkGray + "-" + reset + " ")
                .replace("\n",   " " + darkGray + "|" + reset + " ");
    }

    /**
     * Issues the server's ban command for the name with the flattened reason.
     */
    public static void dispatchBan(String playerName, String reason) {
        dispatchConsoleCommand("ban " + playerName + " " + toSingleLineCommandSafe(reason));
    }

    /**
     * Runs tempban through the console and checks the dispatch result; when no command handles it,
     * the player is not banned and a warning goes to the log and, if given, to notifyOnFailure.
     * durationArg is passed unchanged, e.g. "7d" from executeBan.
     */
    public static void dispatchTempBan(String playerName, String durationArg, String reason, org.bukkit.command.CommandSender notifyOnFailure) {
        GoatSchedulerProvider.get().runGlobalTask(
                GoatAntiCheat.getInstance(), () -> {
                    boolean handled = Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            "tempban " + playerName + " " + durationArg + " " + toSingleLineCommandSafe(reason));
                    if (!handled) {
                        String warning = "[GoatAC] Lệnh 'tempban' không tồn tại trên server này "
                                + "(cần plugin hỗ trợ, VD: EssentialsX) - " + playerName
                                + " CHƯA bị ban tạm thời. Dùng ban vĩnh viễn hoặc cài plugin hỗ trợ tempban.";
                        GoatAntiCheat.getInstance().getLogger().warning(warning);
                        if (notifyOnFailure != null) {
                            notifyOnFailure.sendMessage(ChatColor.RED + warning);
                        }
                    }
                }, 0L);
    }

    /**
     * Pardon by name through the console, scheduled the same way as dispatchBan.
     */
    public static void dispatchPardon(String playerName) {
        dispatchConsoleCommand("pardon " + playerName);
    }

    /**
     * Announces the ban, builds the ban screen from a BanRecord used here only for message
     * building, and after the effect kicks the player and records the ban through a console
     * command. The ban is permanent when durationDays is 0 or less.
     */
    public static void executeBan(Player player, String reason, int durationDays, String checkName) {

        broadcastPunishment(player, "Ban", checkName);

        long now = System.currentTimeMillis();
        boolean permanent = (durationDays <= 0);
        // The 24L literal keeps the arithmetic in long; e.g. 7 days adds 7 × 86,400,000 =
        // 604,800,000 ms to now. Permanent records use -1.
        long expiresAtMs = permanent ? -1L : now + (durationDays * 24L * 60L * 60L * 1000L);

        BanManager.BanRecord transientRecord = new BanManager.BanRecord(
                player.getUniqueId(),
                player.getName(),
                reason,
                now,
                expiresAtMs,
                permanent,
                "GoatAC-Auto");

        // Built now, so the start and expiry times reflect the moment of the ban rather than the
        // end of the animation.
        String banMessage = BanMessageBuilder.build(transientRecord);
        // The console ban reason names only the check, independent of the reason argument.
        String persistReason = "GoatAC - " + checkName;

        // The kick comes first, then the ban or tempban command, both inside the effect's
        // completion callback.
        playPunishmentEffect(player, () -> {
            player.kickPlayer(banMessage);
            if (permanent) {

                dispatchBan(player.getName(), persistReason);
            } else {
                dispatchTempBan(player.getName(), durationDays + "d", persistReason, null);
            }
        }, true, checkName);
    }

    /**
     * Violation level per key "<uuid>:<check>" or "<uuid>:<check>:<type>"; each type of a check
     * accumulates separately, and getViolationCount adds them together.
     */
    private final Map<String, Double> violationCounts = new ConcurrentHashMap<>();

    /**
     * Up to LOG_HISTORY_SIZE formatted lines per player, oldest dropped first; ArrayDeque has no
     * internal locking, so every access synchronizes on the deque itself.
     */
    private final Map<UUID, Deque<String>> violationLog = new ConcurrentHashMap<>();
    private static final int LOG_HISTORY_SIZE = 30;

    /**
     * Used instead of the threshold logic when punishment.stages is non-empty; reset and clearAll
     * forward to it.
     */
    private final PunishmentEngine punishmentEngine = new PunishmentEngine();

    public ViolationManager(AlertManager alertManager) {
        if (alertManager == null) {
            throw new IllegalArgumentException("AlertManager must be constructed before ViolationManager");
        }
        this.alertManager = alertManager;
    }

    /**
     * Reads the digits and dots after the first "confidence=" in details. E.g. "dev=4
     * confidence=0.92,x" gives "0.92"; null details, a missing marker, or a non-numeric character
     * right after it gives null, which drops the confidence part of the alert.
     */
    private String extractConfidence(String details) {
        if (details == null) return null;
        int idx = details.indexOf("confidence=");
        if (idx < 0) return null;
        int start = idx + "confidence=".length();
        int end = start;
        while (end < details.length() && (Character.isDigit(details.charAt(end)) || details.charAt(end) == '.')) end++;
        return end > start ? details.substring(start, end) : null;
    }

    /**
     * Kick threshold from punishment.per_check.<check>.kick_vl, falling back to
     * punishment.kick_vl, then 50. A value of 0 or less turns kicking off in applyPunishment.
     */
    public static double resolveKickVl(String checkName) {
        return ConfigManager.getInstance().getConfig().getDouble(
                "punishment.per_check." + checkName + ".kick_vl",
                ConfigManager.getInstance().getConfig().getDouble("punishment.kick_vl", 50.0));
    }

    /**
     * Ban threshold resolved the same way, with a final default of 120; 0 or less turns banning
     * off.
     */
    public static double resolveBanVl(String checkName) {
        return ConfigManager.getInstance().getConfig().getDouble(
                "punishment.per_check." + checkName + ".ban_vl",
                ConfigManager.getInstance().getConfig().getDouble("punishment.ban_vl", 120.0));
    }

    /**
     * Set while flag re-enters itself for a correlation bonus, so the nested call does not consult
     * CorrelationEngine again; thread-local, so only the current call chain sees it.
     */
    private static final ThreadLocal<Boolean> CORRELATING = ThreadLocal.withInitial(() -> false);

    /**
     * Default weight of 1 adds one point per flag.
     */
    public void flag(Player player, Check check, String type, String details) { flag(player, check, type, details, 1.0); }

    /**
     * Order matters: the claim check first stops all counting for a check once one of its stages
     * was taken, then the level is added, side systems are told, correlation may add a nested
     * flag, the log and alerts are written, and punishment is evaluated last with the new level.
     */
    public void flag(Player player, Check check, String type, String details, double weight) {
        if (!player.isOnline()) return;

        String claimBase = player.getUniqueId() + ":" + check.getName() + ":";
        // Claims are per check, not per type, so one claimed stage silences every type of that
        // check until reset or clearAll; on the threshold path, later flags of that check then
        // stop here and no longer raise its level.
        if (punishmentClaimed.contains(claimBase + "kick") || punishmentClaimed.contains(claimBase + "ban")) return;
        String key = player.getUniqueId() + ":" + check.getName() + (type != null && !type.isBlank() ? ":" + type : "");
        // merge adds atomically per key and returns the new sum used everywhere below. E.g.
        // weights 1, 1 and 0.5 on the same key give 2.5.
        double vl = violationCounts.merge(key, weight, Double::sum);
        // Throwables from these side systems are caught, so counting, alerts and punishment still
        // go ahead.
        try { org.braretec.goatanticheat.prevention.PreventionManager.getInstance().onFlag(player, check.getName(), type); } catch (Throwable ignored) {}

        try { org.braretec.goatanticheat.blackbox.BlackBox.getInstance().onFlag(player, check.getName(), type, details, vl); } catch (Throwable ignored) {}

        // Skipped for the bonus flag itself and while CORRELATING is set, which keeps the
        // recursion one level deep.
        if (!"Correlation".equals(type) && !CORRELATING.get()) {
            try {
                java.util.Set<String> involved = new java.util.LinkedHashSet<>();
                // A non-null result triggers the bonus; the set passed in is then iterated to
                // notify PreventionManager for each check name it holds.
                String corr = org.braretec.goatanticheat.correlation.CorrelationEngine.getInstance()
                        .record(player.getUniqueId(), check.getName(), involved);
                if (corr != null) {

                    for (String c : involved) org.braretec.goatanticheat.prevention.PreventionManager.getInstance().onFlag(player, c, "Correlation");
                    double bonus = ConfigManager.getInstance().getConfig().getDouble("correlation.bonus_vl", 3.0);
                    CORRELATING.set(true);
                    // The nested call runs the whole flag path with type "Correlation", the
                    // description as details and correlation.bonus_vl (default 3) as weight, so it
                    // has its own key and may itself lead to punishment. finally clears the marker
                    // even if that call throws.
                    try { flag(player, check, "Correlation", corr, bonus); } finally { CORRELATING.set(false); }
                }
            } catch (Throwable ignored) {}
        }

        // The constructor argument is only an initial capacity; the size check below is what keeps
        // the bound.
        Deque<String> log = violationLog.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>(LOG_HISTORY_SIZE));
        synchronized (log) {
            if (log.size() >= LOG_HISTORY_SIZE) log.pollFirst();
            String timestamp = java.time.LocalTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
            // E.g. "[14:02:11] Speed | A [VL 3]"; the level is rounded to a whole number and the
            // type segment is left out when the type is blank.
            log.addLast(String.format("[%s] %s%s [VL %.0f]",
                    timestamp, check.getName(),
                    (type == null || type.isBlank()) ? "" : " | " + type,
                    vl));
        }

        // Resolved here for the alert tail and TestManager; applyPunishment resolves its own
        // thresholds.
        double kickVl = resolveKickVl(check.getName());
        org.braretec.goatanticheat.debug.TestManager.recordFlag(player.getUniqueId(), check.getName(), type, vl, kickVl);

        boolean debug = ConfigManager.getInstance().isDebug();

        boolean hasType = (type != null && !type.isBlank());
        String confidenceStr = extractConfidence(details);

        // Two renderings of the same alert are built: a plain legacy string and an Adventure
        // component whose player name and type run "/goatac tpto <uuid>" when clicked. Both go to
        // AlertManager, and the plain one also feeds the debug log.
        String prefixColored     = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&e&lɢᴏᴀᴛᴀᴄ &8» &f");
        String nameColored       = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&f");
        String checkNameColored  = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&f" + org.braretec.goatanticheat.util.SmallCaps.of(check.getName()));
        String typeColored       = hasType ? org.bukkit.ChatColor.translateAlternateColorCodes('&', "&7" + org.braretec.goatanticheat.util.SmallCaps.of(org.braretec.goatanticheat.alert.AlertStyle.variant(type))) : "";
        // The tail shows the level against the kick threshold, e.g. VL 12/50, then an optional
        // confidence and the ping.
        String tailColored       = org.bukkit.ChatColor.translateAlternateColorCodes('&',
                " &8[&7ᴠʟ &f" + String.format("%.0f", vl) + "&7/&f" + String.format("%.0f", kickVl)
                + (confidenceStr == null ? "" : " &8| &7ᴄ &f" + confidenceStr)
                + " &8| &7ᴘɪɴɢ &f" + player.getPing() + "ᴍꜱ&8]");
        String failedColored     = org.bukkit.ChatColor.translateAlternateColorCodes('&', " &7ꜰᴀɪʟᴇᴅ &r");
        String separatorColored  = hasType ? org.bukkit.ChatColor.translateAlternateColorCodes('&', " &8| &r") : "";

        String message = prefixColored
                + org.braretec.goatanticheat.util.SmallCaps.of(player.getName())
                + failedColored
                + checkNameColored
                + separatorColored
                + typeColored
                + tailColored;

        net.kyori.adventure.text.Component clickableName = net.kyori.adventure.text.Component
                .text(nameColored + org.braretec.goatanticheat.util.SmallCaps.of(player.getName()))
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(
                        "/goatac tpto " + player.getUniqueId()))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                        net.kyori.adventure.text.Component.text(
                                org.braretec.goatanticheat.util.SmallCaps.of("Click để teleport tới " + player.getName()))));

        net.kyori.adventure.text.Component clickableType = hasType
                ? net.kyori.adventure.text.Component.text(typeColored)
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(
                                "/goatac tpto " + player.getUniqueId()))
                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                net.kyori.adventure.text.Component.text(
                                        org.braretec.goatanticheat.util.SmallCaps.of("Click để teleport tới " + player.getName()))))
                : net.kyori.adventure.text.Component.empty();

        // Section-sign serializer, matching the codes produced by translateAlternateColorCodes
        // above.
        net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer legacy = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection();

        net.kyori.adventure.text.Component alertComponent = org.braretec.goatanticheat.alert.AlertStyle.prefix()
                .append(legacy.deserialize("§f"))
                .append(clickableName)
                .append(legacy.deserialize(failedColored))
                .append(legacy.deserialize(checkNameColored))
                .append(legacy.deserialize(separatorColored))
                .append(clickableType)
                .append(legacy.deserialize(tailColored));

        // Per-check interval, else alerts.default_alert_interval_ms, else 0; the cast truncates
        // fractional values.
        long alertIntervalMs = (long) ConfigManager.getInstance().getConfig().getDouble(
                "checks." + check.getName() + ".alert_interval_ms",
                ConfigManager.getInstance().getConfig().getDouble(
                        "alerts.default_alert_interval_ms", 0));

        // Only alerts that win the dispatcher's claim for this player, check, type and interval
        // are broadcast and sent to the webhook; counting and punishment below run either way.
        if (org.braretec.goatanticheat.alert.AlertDispatcher.getInstance().claim(
                player.getUniqueId(), check.getName(), type, alertIntervalMs)) {
            alertManager.broadcastAlert(alertComponent, message);

            FileConfiguration cfg = ConfigManager.getInstance().getConfig();
            if (cfg.getBoolean("discord-webhook.enabled", false)) {
                // Packs three channel values into one RGB int by shifting and ORing without
                // masking; the defaults give 0xFF5722.
                int colorRgb = (cfg.getInt("discord-webhook.color-r", 0xFF) << 16)
                             | (cfg.getInt("discord-webhook.color-g", 0x57) << 8)
                             |  cfg.getInt("discord-webhook.color-b", 0x22);
                org.braretec.goatanticheat.alert.DiscordWebhook.sendAlert(
                        org.braretec.goatanticheat.core.GoatAntiCheat.getInstance(),
                        cfg.getString("discord-webhook.url", ""),
                        cfg.getString("discord-webhook.username", "GoatAC"),
                        cfg.getString("discord-webhook.avatar-url", ""),
                        player.getName(), check.getName(),
                        hasType ? org.braretec.goatanticheat.alert.AlertStyle.variant(type) : null, vl, kickVl, player.getPing(), confidenceStr,
                        colorRgb,
                        cfg.getBoolean("discord-webhook.severity-color", true));
            }
        }

        // The debug line strips colors from the plain alert and appends the raw details, the ping
        // and the TPS stored in the player's data record.
        if (debug) {
            double regionTps = DataManager.getInstance().getData(player.getUniqueId()).getCurrentTps();
            String tpsStr = String.format("%.1f", regionTps);
            org.bukkit.Bukkit.getLogger().info("[GoatAC-Debug] " + org.bukkit.ChatColor.stripColor(message)
                    + " | evidence=" + details + " ping=" + player.getPing() + " tps=" + tpsStr);
        }

        // Notify API Listeners
        org.braretec.goatanticheat.event.EventBus.getInstance().publish(
            new org.braretec.goatanticheat.event.GoatAcEvent(player, check, vl, details));

        String name = check.getName();

        // KillAura flags freeze the player with 1000L; failures are logged and not rethrown, so
        // punishment is still evaluated.
        boolean isKillAura = name.equals("KillAura");
        if (isKillAura) {
            org.bukkit.Bukkit.getLogger().warning("[GoatAC-DIAGNOSTIC] Đang gọi Freeze cho " + player.getName() + " check=" + name);
            try {
                org.braretec.goatanticheat.detection.PlayerFreezeManager.getInstance().freeze(player, 1000L);
            } catch (Exception e) {
                org.bukkit.Bukkit.getLogger().warning("[GoatAC] Freeze call site failed for " + player.getName() + ": " + e);
            }
        }

        // Rotation nudging applies to KillauraLegit and any check whose name starts with
        // AimAssist, and only when punishment.experimental_camera_rotation is true.
        boolean isRotationTarget = name.equals("KillauraLegit") || name.startsWith("AimAssist");
        if (isRotationTarget && ConfigManager.getInstance().getConfig().getBoolean("punishment.experimental_camera_rotation", false)) {
            org.bukkit.Bukkit.getLogger().warning("[GoatAC-DIAGNOSTIC] Đang gọi RotationForcer cho " + player.getName() + " check=" + name);
            try {
                org.braretec.goatanticheat.detection.PlayerRotationForcer.forceRandomDeviation(player);
            } catch (Exception e) {
                org.bukkit.Bukkit.getLogger().warning("[GoatAC] Rotation call site failed for " + player.getName() + ": " + e);
            }
        }

        // Passes the level of this exact key, type included, not the check's total across types.
        applyPunishment(player, check.getName(), vl);
    }

    /**
     * Stage claims as "<uuid>:<check>:kick" or "<uuid>:<check>:ban"; flag checks them first, and
     * reset, clearAll and cleanAllViolations remove them.
     */
    private final java.util.Set<String> punishmentClaimed =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Set.add returns false when the entry exists, so one caller wins each stage even when flags
     * arrive concurrently.
     */
    private boolean claimPunishmentStage(java.util.UUID playerId, String checkName, String stage) {

        return punishmentClaimed.add(playerId + ":" + checkName + ":" + stage);
    }

    private void applyPunishment(Player player, String checkName, double vl) {

        // Any entry under punishment.stages switches to PunishmentEngine; the thresholds and
        // claims below are then not used.
        boolean hasStages = !ConfigManager.getInstance().getConfig().getMapList("punishment.stages").isEmpty();
        if (hasStages) {
            punishmentEngine.apply(player, checkName, vl);
            return;
        }

        double kickVl = resolveKickVl(checkName);
        double banVl = resolveBanVl(checkName);
        boolean kickEnabled = kickVl > 0;
        boolean banEnabled = banVl > 0;

        // Ban is tested before kick, and short-circuit && tries the claim only once the threshold
        // is met. E.g. with 50/120: a level of 60 claims kick; a level of 130 at its first
        // evaluation claims ban and never kick.
        if (banEnabled && vl >= banVl
                && claimPunishmentStage(player.getUniqueId(), checkName, "ban")) {

            // In the testing profile the ban stage is still claimed, but nothing is carried out.
            if (DetectionProfile.current().isTesting()) {
                return;
            }

            // 0 or a missing key means permanent in executeBan; the check name is passed as the
            // ban reason too.
            int durationDays = ConfigManager.getInstance().getConfig().getInt("punishment.ban_duration_days", 0);
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> executeBan(player, checkName, durationDays, checkName), null, 0L);
        } else if (kickEnabled && vl >= kickVl
                && claimPunishmentStage(player.getUniqueId(), checkName, "kick")) {

            // Kick text is built on the calling thread; the broadcast and the effect run on the
            // player's entity scheduler.
            String suffix = ConfigManager.getInstance().getConfig().getString("punishment.kick_message", "");
            String reason = buildKickReason(checkName, suffix);
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> {

                broadcastPunishment(player, "Kick", checkName);
                playPunishmentEffect(player, () -> player.kickPlayer(reason), checkName);
            }, null, 0L);
        }
    }

    /**
     * Adds every key for this player and check, the untyped one and all "<check>:<type>" ones;
     * testing for the colon keeps a check named Speed from matching SpeedB. Returns 0 when none
     * exist.
     */
    public double getViolationCount(java.util.UUID playerId, String checkName) {
        String prefix = playerId + ":" + checkName;
        return violationCounts.entrySet().stream()
                .filter(e -> e.getKey().equals(prefix) || e.getKey().startsWith(prefix + ":"))
                .mapToDouble(Map.Entry::getValue)
                .sum();
    }

    /** Tổng VL của một người trong phiên chạy hiện tại, dù đang online hay đã thoát. */
    public record TopEntry(java.util.UUID playerId, double totalVl) {}

    /**
     * Top người vi phạm nhiều nhất trong phiên chạy hiện tại — gộp mọi VL của một UUID
     * (key {@code "<uuid>:<check>"} hoặc {@code "<uuid>:<check>:<type>"}) vào 1 tổng,
     * không phân biệt online, sắp giảm dần và cắt còn {@code limit} người. Chỉ nằm trong RAM.
     */
    public List<TopEntry> getTopViolators(int limit) {
        // The UUID is the text before the first colon; keys whose prefix does not parse are
        // skipped. A limit of 0 gives an empty list, and a negative limit makes Stream.limit
        // throw.
        Map<java.util.UUID, Double> totals = new HashMap<>();
        for (Map.Entry<String, Double> entry : violationCounts.entrySet()) {
            int separatorIndex = entry.getKey().indexOf(':');
            if (separatorIndex < 0) continue;
            try {
                java.util.UUID id = java.util.UUID.fromString(entry.getKey().substring(0, separatorIndex));
                totals.merge(id, entry.getValue(), Double::sum);
            } catch (IllegalArgumentException ignored) {}
        }
        // Sorted by total, highest first; equal totals have no defined order because the source is
        // a HashMap.
        return totals.entrySet().stream()
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .map(e -> new TopEntry(e.getKey(), e.getValue()))
                .toList();
    }

    /**
     * Xóa toàn bộ VL trong phiên chạy hiện tại, cùng các mốc phạt (kick/ban) đã được
     * "tiêu thụ", để vi phạm mới được tính lại từ đầu. Chỉ ảnh hưởng dữ liệu RAM.
     * Trả về số bản ghi VL bị xóa.
     */
    public int cleanAllViolations() {
        // The count is taken before clearing; violationLog and PunishmentEngine state are left
        // unchanged.
        int count = violationCounts.size();
        violationCounts.clear();
        punishmentClaimed.clear();
        return count;
    }

    /**
     * Removes only the untyped "<uuid>:<check>" counter; typed counters for the check stay, while
     * both stage claims and the engine's state for the check are cleared.
     */
    public void reset(java.util.UUID playerId, String checkName) {
        violationCounts.remove(playerId + ":" + checkName);
        punishmentClaimed.remove(playerId + ":" + checkName + ":kick");
        punishmentClaimed.remove(playerId + ":" + checkName + ":ban");
        punishmentEngine.reset(playerId, checkName);
    }

    /**
     * Returns a copy taken under the deque's lock, so callers can iterate without racing flag; an
     * unknown player gives an immutable empty list.
     */
    public java.util.List<String> getRecentLog(java.util.UUID playerId) {
        Deque<String> log = violationLog.get(playerId);
        if (log == null) return java.util.List.of();
        synchronized (log) { return new java.util.ArrayList<>(log); }
    }

    /**
     * Wipes everything held for one player: all counters and stage claims with its UUID prefix,
     * the alert rate-gate state, the engine state and the history.
     */
    public void clearAll(java.util.UUID playerId) {

        violationCounts.keySet().removeIf(key -> key.startsWith(playerId.toString() + ":"));

        org.braretec.goatanticheat.alert.AlertDispatcher.getInstance().clear(playerId);
        punishmentClaimed.removeIf(k -> k.startsWith(playerId.toString() + ":"));
        punishmentEngine.clearAll(playerId);

        violationLog.remove(playerId);
    }
}
