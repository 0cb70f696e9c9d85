package org.braretec.goatanticheat.check.movement.satan;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.jesus.JesusExemption;

/**
 * Miễn trừ cho Satan: cùng lõi với Jesus, chất lỏng là dung nham.
 */
public final class SatanExemption {

    private SatanExemption() {}

    public static boolean isExempt(Player player) {
        return JesusExemption.isExempt(player,
                LavaFeetClassifier.classify(player.getLocation()).standingInAirAboveLava());
    }
}
