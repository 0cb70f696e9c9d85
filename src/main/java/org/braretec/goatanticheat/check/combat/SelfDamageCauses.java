/*
 * Decides which damage causes count as self-inflicted or environmental, so combat checks can skip
 * them; a null cause is never counted.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public final class SelfDamageCauses
{
    private SelfDamageCauses() {}

    /**
     * EnumSet holds the fixed causes. A cause not listed here, such as a hit from another entity,
     * returns false.
     */
    private static final Set<DamageCause> CAUSES = EnumSet.of(
            DamageCause.FALL,
            DamageCause.FIRE, DamageCause.FIRE_TICK, DamageCause.LAVA, DamageCause.DROWNING,
            DamageCause.STARVATION, DamageCause.POISON, DamageCause.WITHER, DamageCause.THORNS,
            DamageCause.SUFFOCATION, DamageCause.CONTACT, DamageCause.HOT_FLOOR,
            DamageCause.CRAMMING, DamageCause.FLY_INTO_WALL);

    public static boolean isSelfInflicted(DamageCause cause)
    {
        return cause != null && CAUSES.contains(cause);
    }
}
