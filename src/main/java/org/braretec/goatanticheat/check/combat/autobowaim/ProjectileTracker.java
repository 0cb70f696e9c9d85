/*
 * Remembers, by projectile entity id, the player who shot it and the target distance at the time
 * of shooting, and hands both back through consume. onShoot and consume must see the same id for
 * the pair to be reported.
 */
package org.braretec.goatanticheat.check.combat.autobowaim;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProjectileTracker {

    private final Map<Integer, UUID> projectileShooter = new ConcurrentHashMap<>();
    private final Map<Integer, Double> projectileTargetDistance = new ConcurrentHashMap<>();

    public void onShoot(int projectileEntityId, UUID shooterId, double targetDistance) {
        projectileShooter.put(projectileEntityId, shooterId);
        projectileTargetDistance.put(projectileEntityId, targetDistance);
    }

    public record Consumed(UUID shooterId, Double targetDistance) {}

    /**
     * Both entries are removed, so a second consume for the same id, or one for an id that was
     * never recorded, gives a result whose fields are both null.
     */
    public Consumed consume(int projectileEntityId) {
        UUID shooterId = projectileShooter.remove(projectileEntityId);
        Double dist = projectileTargetDistance.remove(projectileEntityId);
        return new Consumed(shooterId, dist);
    }
}
