/*
 * Samples each player's ping once per second with a repeating task bound to that player, started
 * on join. A connection counts as unstable when the latest ping exceeds the configured maximum or,
 * once three samples exist, the jitter does. Task and state are removed together by stop, which
 * runs on quit or through the scheduler callback passed with the task.
 */
package org.braretec.goatanticheat.detection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

public class NetworkStateManager implements Listener {

	/**
	 * At the normal 20 ticks per second this is one sample per second.
	 */
	private static final long SAMPLE_INTERVAL_TICKS = 20L;

	private final Map<UUID, NetworkState> states = new ConcurrentHashMap<>();
	private final Map<UUID, GoatScheduledTask> tasks = new ConcurrentHashMap<>();

	public NetworkState getState(UUID playerId) {
		// Creates an empty state for an unknown player, so isUnstable before any sample sees ping
		// 0 and returns false.
		return states.computeIfAbsent(playerId, id -> new NetworkState());
	}

	public boolean isUnstable(Player player) {
		int maxPing = ConfigManager.getInstance().getConfig().getInt("detection.maximum-ping", 350);
		double maxJitter = ConfigManager.getInstance().getConfig().getDouble("detection.maximum-jitter", 120.0);

		NetworkState state = getState(player.getUniqueId());

		if (state.getLatestPing() > maxPing) return true;
		// Jitter is only trusted after three samples, so one early spike cannot trip it.
		if (state.hasEnoughSamples() && state.getJitter() > maxJitter) return true;

		return false;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		UUID id = player.getUniqueId();
		NetworkState state = getState(id);

		// The state is captured once here; the second runnable is given to the scheduler and runs
		// stop(id) when the scheduler invokes it.
		GoatScheduledTask task = GoatSchedulerProvider.get().runEntityTaskRepeating(
				GoatAntiCheat.getInstance(),
				player,
				() -> state.recordPing(player.getPing()),
				() -> stop(id),
				SAMPLE_INTERVAL_TICKS,
				SAMPLE_INTERVAL_TICKS
		);

		tasks.put(id, task);
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		stop(event.getPlayer().getUniqueId());
	}

	private void stop(UUID playerId) {
		GoatScheduledTask task = tasks.remove(playerId);
		if (task != null) task.cancel();
		states.remove(playerId);
	}
}
