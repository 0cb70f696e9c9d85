package org.braretec.goatanticheat.check.combat.aimsnap;

import java.util.UUID;

import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;

/**
 * Whether an attack was sent within {@code windowNs} before {@code curTNs},
 * judged over the player's last few traced attacks.
 */
public final class RecentAttackGate {

    private RecentAttackGate() {}

    public static boolean firedAfterAttack(UUID id, long curTNs, long windowNs) {
        // Only the last three traced attacks are looked at.
        ClientPacketTrace.Attack[] atk = ClientPacketTrace.attacks(id, 3);
        for (ClientPacketTrace.Attack a : atk) {
            long dt = curTNs - a.tNs();
            // The attack must come strictly before curTNs, so dt of zero never counts.
            if (dt > 0 && dt <= windowNs) return true;
        }
        return false;
    }
}
