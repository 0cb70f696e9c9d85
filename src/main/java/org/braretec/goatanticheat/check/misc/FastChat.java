package org.braretec.goatanticheat.check.misc;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.misc.fastchat.BurstRateTracker;
import org.braretec.goatanticheat.check.misc.fastchat.IntervalStatsTracker;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Flags chat whose timing or text looks machine-sent. Four independent paths run on each message
 * and each may flag on its own.
 */
public class FastChat extends Check implements Listener {
    // Timing-entropy detection parameters
    private static final int WINDOW_SIZE = 8;
    private static final int MIN_SAMPLES = 5;
    /**
     * Fast path: the mean interval must be under this. At 400ms that is 2.5 messages a second
     * sustained over the window.
     */
    private static final long MIN_HUMANLY_PLAUSIBLE_INTERVAL_MS = 400;
    /**
     * CoV is spread relative to the mean. For example, intervals of 300ms varying by about 30ms
     * give roughly 0.10, which counts as consistent.
     */
    private static final double MAX_SUSPICIOUS_COV = 0.15;

    // Burst rate limit: maxMessages() chat messages spanning no more than windowMs()
    // flags the player. Overridable via checks.FastChat.max_messages /
    // checks.FastChat.window_ms in config.yml, clamped to the ranges below.
    static final int DEFAULT_MAX_MESSAGES = 2;
    static final long DEFAULT_WINDOW_MS = 1_000;
    static final int MIN_MAX_MESSAGES = 2;
    static final int MAX_MAX_MESSAGES = 20;
    static final long MIN_WINDOW_MS = 100;
    static final long MAX_WINDOW_MS = 10_000;

    /**
     * Read on every call, so config changes apply to the next message. For example, a configured
     * 50 becomes 20 and a configured 0 becomes 2.
     */
    int maxMessages() {
        int v = ConfigManager.getInstance().getConfig().getInt("checks.FastChat.max_messages", DEFAULT_MAX_MESSAGES);
        return Math.max(MIN_MAX_MESSAGES, Math.min(MAX_MAX_MESSAGES, v));
    }

    /**
     * Clamped the same way. For example, 50 becomes 100 and 60000 becomes 10000.
     */
    long windowMs() {
        long v = ConfigManager.getInstance().getConfig().getLong("checks.FastChat.window_ms", DEFAULT_WINDOW_MS);
        return Math.max(MIN_WINDOW_MS, Math.min(MAX_WINDOW_MS, v));
    }

    public FastChat(ViolationManager violationManager) {
        super("FastChat", "Misc", violationManager);
    }

    private final BurstRateTracker burstRateTracker = new BurstRateTracker();
    private final IntervalStatsTracker intervalStatsTracker = new IntervalStatsTracker();

    // Detection paths, in order:
    //
    // Signature: the message is SIGNATURE_PREFIX followed only by digits, the text
    //    GoatClient's FastChat module sends. Needs no interval history.
    //
    // 1. burst rate-limit: maxMessages() messages within windowMs().
    //
    // 2. clock-regular chat (meanIntervalMs <= 1100ms, CoV <= 0.05).
    //
    // 3. timing-entropy (mean interval < 400ms, CoV <= 0.15): fast mechanical chat.
    //
    // Every path flags only after confirmationTracker reaches getConfirmationsNeeded().
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Taken once, so every path compares against the same timestamp for this message.
        long now = System.currentTimeMillis();

        // Path: signature - checked before the burst/interval paths since it needs
        // no prior history to fire.
        try {
        String msg = event.getMessage();
        if (msg != null) {
            // Trimming and root-locale lowercasing keep case and surrounding whitespace from
            // defeating the match. At least one character must follow the prefix and all must be
            // digits, so "12a" after the prefix does not match.
            String lower = msg.trim().toLowerCase(Locale.ROOT);
            if (lower.startsWith(SIGNATURE_PREFIX)
                    && lower.length() > SIGNATURE_PREFIX.length()
                    && lower.substring(SIGNATURE_PREFIX.length()).chars().allMatch(Character::isDigit)) {
                    // All paths share one per-player confirmation counter, so a single message can
                    // advance it more than once.
                    if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
                        flag(player, "Signature", "chat text matches GoatClient FastChat pattern: \"" + msg + "\"");
                }
            }
        } catch (Throwable t) {
            // An async chat listener must never die on a string check; a missed
            // classification is better than a failed listener.
        }

        // Path: burst rate-limit.
        int maxMsg = maxMessages();
        long windowMs = windowMs();
        // With the defaults (2 messages, 1000ms), two messages 600ms apart give a span of 600 and
        // trip the limit.
        long span = burstRateTracker.spanWithinWindow(id, now, maxMsg);
        // A negative span means not enough messages have been recorded yet.
        if (span >= 0 && span <= windowMs && confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            flag(player, String.format("%d messages in %dms (limit %d per %dms)", maxMsg, span, maxMsg, windowMs));
        }

        // Interval paths: fast mechanical chat and clock-regular chat are evaluated
        // independently over the same sliding window.
        IntervalStatsTracker.Evaluation eval = intervalStatsTracker.recordAndEvaluate(id, now, WINDOW_SIZE, MIN_SAMPLES);
        // Until enough samples exist both interval paths are skipped. The signature and burst
        // paths above have already run.
        if (!eval.evaluated()) return;
        double mean = eval.mean();
        double cov = eval.cov();

        // Path: clock-regular chat.
        if (eval.size() >= MIN_SAMPLES
                && mean <= REGULAR_MAX_MEAN_MS
                && cov <= REGULAR_MAX_COV
                && confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            // Catches slow but evenly paced sending that the fast path misses. For example,
            // intervals of 1000ms varying by about 30ms give a CoV near 0.03.
            flag(player, "Regular", String.format(
                    "meanIntervalMs=%.0f CoV=%.3f over %d messages (clock-regular chat, GoatClient FastChat perSec<=2 pattern)",
                    mean, cov, eval.size()));
        }

        // Path: fast mechanical timing-entropy.
        boolean fastEnough = mean < MIN_HUMANLY_PLAUSIBLE_INTERVAL_MS;
        boolean consistentEnough = cov <= MAX_SUSPICIOUS_COV;
        // Logged for every evaluated window, whether or not a flag follows.
        debugLog(player, String.format("meanIntervalMs=%.0f CoV=%.3f samples=%d", mean, cov, eval.size()));
        if (fastEnough && consistentEnough
                && confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            flag(player, String.format("meanIntervalMs=%.0f CoV=%.3f over %d messages (mechanical chat timing)", mean, cov, eval.size()));
        }
    }

    // GoatClient's signature payload shape - see the comment on onChat.
    private static final String SIGNATURE_PREFIX = "goatclient test ";

    // Thresholds for the clock-regular path.

    private static final int REGULAR_MIN_SAMPLES = 5;
    private static final double REGULAR_MAX_MEAN_MS = 1100.0;
    private static final double REGULAR_MAX_COV = 0.05;

    @Override
    public void clearData(UUID playerId) {
        // Both trackers are dropped as well, so a returning player starts with no chat history.
        super.clearData(playerId);
        intervalStatsTracker.remove(playerId);
        burstRateTracker.remove(playerId);
    }
}
