// Stand-in for the Floodgate API (org.geysermc.floodgate.api.FloodgateApi): which players joined from Bedrock.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();
    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() { return INSTANCE; }

    public boolean isFloodgatePlayer(UUID uuid) { return uuid != null && bedrockPlayers.contains(uuid); }

    /** Marks a player as joined through Geyser (the stand-in server calls this). */
    public void addBedrockPlayer(UUID uuid) { bedrockPlayers.add(uuid); }
}
