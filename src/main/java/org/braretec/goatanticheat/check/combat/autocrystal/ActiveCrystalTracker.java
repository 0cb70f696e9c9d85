/*
 * Holds the pending crystal for each crystal entity id.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveCrystalTracker {

    private final Map<Integer, PendingCrystal> activeCrystals = new ConcurrentHashMap<>();

    public void put(int entityId, PendingCrystal crystal) {
        activeCrystals.put(entityId, crystal);
    }

    public PendingCrystal get(int entityId) {
        return activeCrystals.get(entityId);
    }

    /**
     * The entry is removed only while it still maps to this exact crystal, so a newer crystal
     * under the same id survives a late removal; the result reports whether anything was removed.
     */
    public boolean removeIfMatches(int entityId, PendingCrystal crystal) {
        return activeCrystals.remove(entityId, crystal);
    }
}
