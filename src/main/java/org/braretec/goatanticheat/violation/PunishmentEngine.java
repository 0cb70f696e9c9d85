package org.braretec.goatanticheat.violation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.DetectionProfile;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/**
 * Fires configurable punishment stages (`punishment.stages`) as a player's VL for a single
 * check climbs past each configured threshold score.
 *
 * Each stage fires at most once per (player, check) pair. Resetting that player and check
 * clears the "fired so far" marker, so stages can fire again on a later offense.
 *
 * CANCEL and SETBACK are accepted as stage actions, but this engine only sees the player,
 * the check name and the VL - it has no access to the original event or to a safe location
 * to teleport back to. Those two actions are therefore a no-op at runtime with a one-time
 * warning log. KICK and BAN are fully implemented.
 */
public final class PunishmentEngine {

    public enum Action { NONE, ALERT, CANCEL, SETBACK, KICK, BAN }

    private record Stage(double score, Action action) {}

    /**
     * Tracks the highest stage score already fired for a (player, check) pair - keyed by
     * "uuid:checkName" - so a stage firing once doesn't fire again on every later flag.
     */
    private final Map<String, Double> firedUpTo = new ConcurrentHashMap<>();

    private boolean warnedAboutUnimplementedActions = false;

    /**
     * Fires every configured stage whose score threshold the player's current VL has reached
     * and that hasn't fired yet for this check.
     */
    public void apply(Player player, String checkName, double vl) {
        // Stages are re-read and re-sorted from config on every call, so a config change shows up
        // on the next flag without rebuilding this engine.
        List<Stage> stages = loadStages();
        if (stages.isEmpty()) return;

        String key = player.getUniqueId() + ":" + checkName;
        // A missing key counts as 0.0, so a stage with score 0 or below can never fire.
        double firedUpToScore = firedUpTo.getOrDefault(key, 0.0);

        for (Stage stage : stages) {
            // Stages are ascending, so one call can fire several stages. With stages 10, 20 and 30
            // and VL 25, stages 10 and 20 fire and 20 is stored. A later VL of 35 fires only 30.
            // Two stages sharing a score both fire in the same call, because the local snapshot is
            // not updated inside the loop.
            if (vl < stage.score() || stage.score() <= firedUpToScore) continue;
            execute(player, stage.action(), checkName, vl, stage.score());
            // This is stored right after execute returns. KICK and BAN only schedule their work,
            // so the marker is already set when they run.
            firedUpTo.put(key, stage.score());
        }
    }

    /**
     * Clears the "already fired stage X" marker for this (player, check) pair, so punishment
     * stages can fire again from scratch on a later offense.
     */
    public void reset(UUID playerId, String checkName) {
        firedUpTo.remove(playerId + ":" + checkName);
    }

    /** Clears every stage-fired marker for one player, across all checks. */
    public void clearAll(UUID playerId) {
        // The trailing colon keeps the prefix match to keys built for exactly this player's UUID.
        firedUpTo.keySet().removeIf(key -> key.startsWith(playerId.toString() + ":"));
    }

    private void execute(Player player, Action action, String checkName, double vl, double stageScore) {
        switch (action) {
            case NONE, ALERT -> {
                // Nothing to do for these actions here.
            }
            case CANCEL, SETBACK -> {
                // This warns once per engine instance, whichever of the two actions comes first.
                if (!warnedAboutUnimplementedActions) {
                    warnedAboutUnimplementedActions = true;
                    GoatAntiCheat.getInstance().getLogger().warning("[GoatAC] punishment stage action " + action
                            + " is configured but not implemented yet (needs per-check event/location access this centralized engine doesn't have) - no-op. See PunishmentEngine javadoc.");
                }
            }
            case KICK -> {
                String suffix = ConfigManager.getInstance().getConfig()
                        .getString("punishment.kick_message", "");
                String reason = ViolationManager.buildKickReason(checkName, suffix);
                // The broadcast runs before the kick in the same task on the player's scheduler,
                // so it still sees the player online.
                GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> {
                    ViolationManager.broadcastPunishment(player, "Kick", checkName);
                    player.kickPlayer(reason);
                }, null, 0L);
            }
            case BAN -> {
                // The ban is only logged here. The stage still counts as fired, because apply
                // stores the marker once execute returns.
                if (DetectionProfile.current().isTesting()) {
                    GoatAntiCheat.getInstance().getLogger().info("[GoatAC] BAN stage reached for " + player.getName()
                            + " but detection.profile=TESTING - ban suppressed.");
                    return;
                }
                // This defaults to 0 when the key is unset. executeBan decides what 0 means.
                int durationDays = ConfigManager.getInstance().getConfig().getInt("punishment.ban_duration_days", 0);
                GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> ViolationManager.executeBan(player, checkName, durationDays, checkName), null, 0L);
            }
        }
    }

    /**
     * Reads and validates the `punishment.stages` list, sorted ascending by score.
     * Invalid entries (unparseable score or unrecognized action) are skipped with a warning
     * instead of throwing.
     */
    private List<Stage> loadStages() {
        List<Map<?, ?>> raw = ConfigManager.getInstance().getConfig().getMapList("punishment.stages");
        List<Stage> stages = new ArrayList<>();
        for (Map<?, ?> entry : raw) {
            Object scoreObj = entry.get("score");
            Object actionObj = entry.get("action");
            // Entries missing either key are skipped silently, without the warning below.
            if (scoreObj == null || actionObj == null) continue;
            try {
                double score = Double.parseDouble(scoreObj.toString());
                // Action names are trimmed and case-insensitive, so " kick " parses as KICK.
                Action action = Action.valueOf(actionObj.toString().trim().toUpperCase(Locale.ROOT));
                stages.add(new Stage(score, action));
            } catch (IllegalArgumentException e) {
                GoatAntiCheat.getInstance().getLogger().warning("[GoatAC] invalid punishment.stages entry (score=" + scoreObj + " action=" + actionObj + ") - skipped: " + e.getMessage());
            }
        }
        // Ascending order makes the marker stored by apply end up as the highest stage fired in
        // that call.
        stages.sort((a, b) -> Double.compare(a.score(), b.score()));
        return stages;
    }
}
