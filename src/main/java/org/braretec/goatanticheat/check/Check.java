package org.braretec.goatanticheat.check;

import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.debug.WatchManager;
import org.braretec.goatanticheat.detection.DetectionProfile;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Abstract base class for all anti-cheat checks.
 */
public abstract class Check {
    
    private final String name;
    private final String category;
    protected final ViolationManager violationManager;
    /**
     * Each check instance has its own trackers keyed by player UUID. clearData drops both.
     */
    protected final VLTracker vlTracker = new VLTracker();
    protected final ConfirmationTracker confirmationTracker = new ConfirmationTracker();
    
    protected Check(String name, String category, ViolationManager violationManager) {
        this.name = name;
        this.category = category;
        this.violationManager = violationManager;
    }
    
    public String getName() {
        return name;
    }
    
    public String getCategory() {
        return category;
    }

    /**
     * Toggle-only checks exist for configuration even if they do not yet
     * contribute to a detector feature.
     */
    public boolean isToggleOnly() {
        return false;
    }
    
    /**
     * Check if this check is enabled in config.
     */
    public boolean isEnabled() {
        // Defaults to true: a check with no config entry runs.
        return ConfigManager.getInstance().getConfig()
            .getBoolean("checks." + name + ".enabled", true);
    }
    
    /**
     * Get the VL threshold for this check, scaled by the active detection
     * profile's multiplier.
     */
    protected double getThreshold() {
        double base = ConfigManager.getInstance().getConfig()
            .getDouble("checks." + name + ".vl_threshold", 20.0);
        // Example: base 20 with multiplier 1.5 gives 30; a higher multiplier means more VL before
        // acting.
        return base * DetectionProfile.current().getMultiplier();
    }

    /**
     * Consecutive strong samples required before flagging: the configured
     * count divided by the profile multiplier, rounded, never below 1.
     */
    protected int getConfirmationsNeeded() {
        int base = ConfigManager.getInstance().getConfig()
            .getInt("checks." + name + ".confirmations", 1);
        double multiplier = DetectionProfile.current().getMultiplier();
        // Example: base 3 with multiplier 1.5 -> round(2.0) = 2; with multiplier 4 -> round(0.75)
        // = 1. The max keeps a base of 0 at 1.
        return Math.max(1, (int) Math.round(base / multiplier));
    }
    
    /**
     * Get the configured buffer value for this check.
     */
    protected double getBuffer() {
        return ConfigManager.getInstance().getConfig()
            .getDouble("checks." + name + ".buffer", 5.0);
    }

    /**
     * True when lag compensation is enabled and either the player's region
     * TPS is below the lag threshold or the player's network is unstable.
     */
    protected boolean isServerLagging(Player player) {
        boolean enabled = ConfigManager.getInstance().getConfig()
            .getBoolean("detection.lag-compensation", true);
        if (!enabled) {
            return false;
        }
        double lagThreshold = ConfigManager.getInstance().getConfig()
            .getDouble("general.lag_tps_threshold", 18.0);
        // TPS comes from the player's own data, so lag is judged per region, not server-wide.
        if (getRegionTps(player) < lagThreshold) {
            return true;
        }
        return GoatAntiCheat.getInstance().getNetworkStateManager().isUnstable(player);
    }

    /** Region-local TPS for this player. */
    protected double getRegionTps(Player player) {
        return DataManager.getInstance().getData(player.getUniqueId()).getCurrentTps();
    }

    /**
     * Apply prevention action for a flagged movement. Mitigation only cancels
     * the event / sets the player back — the setback keeps the player's
     * current facing (yaw/pitch).
     */
    protected void prevent(Player player, Cancellable event, Location setbackTo) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        String base = "checks." + name + ".prevention.";

        // prevention.enabled = false skips both cancel and setback.
        if (!cfg.getBoolean(base + "enabled", true)) {
            return;
        }

        // Cancel and setback are separate toggles, both on by default.
        if (event != null && cfg.getBoolean(base + "cancel", true)) {
            event.setCancelled(true);
        }

        if (setbackTo != null && setbackTo.getWorld() != null
                && cfg.getBoolean(base + "setback", true)) {
            try {
                // Cloned so overwriting yaw/pitch does not change the caller's Location.
                Location t = setbackTo.clone();
                Location cur = player.getLocation();
                t.setYaw(cur.getYaw());
                t.setPitch(cur.getPitch());
                // Async teleport. Any exception is swallowed so mitigation never breaks the check.
                player.teleportAsync(t);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Ping compensation — extra allowance granted to high-latency players.
     * Returns {@code ping / 100 * perHundredMs}, capped at {@code maxBonus},
     * based on {@code player.getPing()} alone; 0 when disabled.
     */
    protected double pingCompensation(Player player, double perHundredMs, double maxBonus) {
        boolean enabled = ConfigManager.getInstance().getConfig()
            .getBoolean("detection.ping-compensation", true);
        if (!enabled) {
            return 0.0;
        }

        int ping = player.getPing();
        // Example: ping 250, perHundredMs 0.1, cap 0.2 -> min(0.2, 0.25) = 0.2.
        return Math.min(maxBonus, (ping / 100.0) * perHundredMs);
    }

    /**
     * Flag the player without a subtype.
     */
    protected void flag(Player player, String details) {
        violationManager.flag(player, this, null, details);
    }

    /**
     * Flag with subtype (e.g. "Bhop").
     */
    protected void flag(Player player, String type, String details) {
        violationManager.flag(player, this, type, details);
    }

    /**
     * Flag with an explicit violation weight.
     */
    protected void flag(Player player, String type, String details, double weight) {
        violationManager.flag(player, this, type, details, weight);
    }

    /**
     * Debug output: khi CHƯA đủ điều kiện flag (để đối chiếu lúc đổi config).
     * Chỉ ghi log console khi debug bật; luôn gửi cho người đang theo dõi.
     */
    protected void debugLog(Player player, String message) {
        String tag = "[" + name + "-Debug, CHƯA FLAG] " + player.getName() + " " + message;
        if (ConfigManager.getInstance().isDebug()) {
            GoatAntiCheat.getInstance().getLogger().info(tag);
        }
        // Mirror to whoever is watching this player.
        WatchManager.broadcast(player.getUniqueId(),
            ChatColor.GRAY + tag);
    }

    /**
     * Per-type sensitivity from config, default 80.
     * @see #applySensitivity
     */
    protected int getTypeSensitivity(String typeKey) {
        return ConfigManager.getInstance().getConfig()
            .getInt("checks." + getName() + ".type_sensitivity." + typeKey, 80);
    }

    /** Public accessor for the per-type sensitivity. */
    public int getTypeSensitivityPublic(String typeKey) {
        return getTypeSensitivity(typeKey);
    }

    /**
     * Scale a subtype's confidence by its per-type sensitivity (80 = unchanged).
     */
    protected double applySensitivity(String typeKey, double rawConfidence) {
        // Example: sensitivity 100 gives x1.25, 40 gives x0.5, and 0 zeroes the confidence.
        double multiplier = getTypeSensitivity(typeKey) / 80.0;
        return rawConfidence * multiplier;
    }

    /**
     * Called when the player moves.
     * Subclasses should override to implement detection logic.
     */
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        // Override in subclasses
    }
    
    /**
     * Called when the player sends a packet.
     * Subclasses should override to implement detection logic.
     */
    public void onPacket(PacketEvent event, PlayerData data) {
        // Override in subclasses
    }
    
    /**
     * Clear all data for a player (e.g., on disconnect).
     */
    public void clearData(UUID playerId) {
        vlTracker.clear(playerId);
        confirmationTracker.clear(playerId);
    }
}
