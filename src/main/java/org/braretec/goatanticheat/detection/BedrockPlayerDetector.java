/*
 * Answers Bedrock checks per UUID and falls back to false whenever Floodgate or its API is absent
 * or a call throws. The first query of any kind runs the synchronized initializer, so the
 * reflective lookup happens once per instance. Answers are kept in a concurrent cache, and the
 * quit handler evicts the leaving player's entry, so a rejoining player is looked up again. The
 * eviction only runs if this listener is registered with Bukkit.
 */
package org.braretec.goatanticheat.detection;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/*
 * Soft-integration with Floodgate: when the Floodgate plugin and its API
 * class are present, this listener caches the per-player Bedrock status
 * and exposes it via {@link #isBedrockPlayer(java.util.UUID)}.
 *
 * The Floodgate API ({@code org.geysermc.floodgate.api.FloodgateApi}) is
 * only reached through reflection, so the plugin compiles and runs without
 * Floodgate installed.
 */
public final class BedrockPlayerDetector implements Listener {

    private static final BedrockPlayerDetector INSTANCE = new BedrockPlayerDetector();

    /**
     * The API object and method below are written before floodgateAvailable is set true, so a
     * thread that reads true through this volatile field also sees them.
     */
    private volatile boolean initialized;
    private volatile boolean floodgateAvailable;
    private Object floodgateApi;
    private Method isFloodgatePlayerMethod;

    private final Map<UUID, Boolean> cache = new ConcurrentHashMap<>();

    private BedrockPlayerDetector() {
    }

    public static BedrockPlayerDetector getInstance() {
        return INSTANCE;
    }

    private synchronized void ensureInitialized() {
        if (initialized) return;
        // Set before the lookup so that a failed lookup is not retried and every later call
        // returns at once.
        initialized = true;
        try {
            if (Bukkit.getPluginManager().getPlugin("floodgate") == null) {
                floodgateAvailable = false;
                return;
            }
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Method getInstance = apiClass.getMethod("getInstance");
            Object api = getInstance.invoke(null);
            Method isFg = apiClass.getMethod("isFloodgatePlayer", UUID.class);

            this.floodgateApi = api;
            this.isFloodgatePlayerMethod = isFg;
            this.floodgateAvailable = true;
            Bukkit.getLogger().info("[GoatAC] Floodgate detected - Bedrock-specific exemptions active.");
        } catch (Throwable t) {
            floodgateAvailable = false;
        }
    }

    public boolean isBedrockPlayer(Player player) {
        return player != null && isBedrockPlayer(player.getUniqueId());
    }

    public boolean isBedrockPlayer(UUID uuid) {
        if (uuid == null) return false;
        ensureInitialized();
        if (!floodgateAvailable) return false;

        // Both true and false answers are cached, including a false produced by a failed invoke,
        // until the player quits.
        Boolean cached = cache.get(uuid);
        if (cached != null) return cached;

        boolean result;
        try {
            // The reflective call returns a boxed Boolean, which the cast unboxes.
            result = (boolean) isFloodgatePlayerMethod.invoke(floodgateApi, uuid);
        } catch (Throwable t) {
            result = false;
        }
        cache.put(uuid, result);
        return result;
    }

    public boolean isFloodgateAvailable() {
        ensureInitialized();
        return floodgateAvailable;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cache.remove(event.getPlayer().getUniqueId());
    }
}
