/*
 * Holds client identification data for each player in five concurrent collections keyed by UUID.
 * Record calls overwrite any earlier value, and the mark calls add set membership. Nothing is
 * removed until clear runs for that player.
 */
package org.braretec.goatanticheat.check.misc.clientidentify;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player client metadata: brand, hello, view state and report flags.
 * Backed by concurrent collections so it can be updated from several threads.
 */
public final class ClientIdentifyState {

    private final Map<UUID, String> brand = new ConcurrentHashMap<>();
    private final Map<UUID, String> hello = new ConcurrentHashMap<>();
    private final Map<UUID, String> viewState = new ConcurrentHashMap<>();
    private final Set<UUID> reported = ConcurrentHashMap.newKeySet();
    private final Set<UUID> lateHello = ConcurrentHashMap.newKeySet();

    public void recordBrand(UUID playerId, String value) {
        brand.put(playerId, value);
    }

    public String getBrand(UUID playerId) {
        return brand.get(playerId);
    }

    public void recordHello(UUID playerId, String value) {
        hello.put(playerId, value);
    }

    public String getHello(UUID playerId) {
        return hello.get(playerId);
    }

    public boolean hasHello(UUID playerId) {
        return hello.containsKey(playerId);
    }

    /**
     * Returns the previous view state, or null on the first put, so a caller can tell whether the
     * value changed.
     */
    public String putViewState(UUID playerId, String value) {
        return viewState.put(playerId, value);
    }

    /**
     * True only on the first call since the last clear, which makes it a one-shot guard against
     * reporting twice.
     */
    public boolean markReported(UUID playerId) {
        return reported.add(playerId);
    }

    public boolean isReported(UUID playerId) {
        return reported.contains(playerId);
    }

    public boolean markLateHello(UUID playerId) {
        return lateHello.add(playerId);
    }

    /**
     * Removes the player from all five collections, so a later session under the same UUID starts
     * with no old entries.
     */
    public void clear(UUID playerId) {
        brand.remove(playerId);
        hello.remove(playerId);
        viewState.remove(playerId);
        reported.remove(playerId);
        lateHello.remove(playerId);
    }
}
