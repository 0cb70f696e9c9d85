package org.braretec.goatanticheat.detection;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/*
 * Paper-only exemption path: {@code EntityKnockbackEvent} exists on
 * Paper/Purpur/Folia but not on plain Spigot builds. The listener is only
 * registered when the class is actually present (see
 * {@link #registerIfAvailable(Plugin)}).
 *
 * Grants an explosion exemption for explosion knockback, on top of the
 * exemptions {@code ExemptionManager} already applies.
 */
public final class PaperKnockbackExemptionListener implements Listener {

    public static boolean isAvailable() {
        try {
            // Probing by name keeps this class from being referenced on servers that lack the
            // event.
            Class.forName("io.papermc.paper.event.entity.EntityKnockbackEvent");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static void registerIfAvailable(Plugin plugin) {
        if (!isAvailable()) {
            plugin.getLogger().info("[GoatAC] Server không phải Paper/Purpur/Folia - bỏ qua miễn trừ knockback nổ kiểu Paper (vẫn còn PlayerVelocityEvent/EntityDamageEvent bắt phần lớn trường hợp thông thường).");
            return;
        }
        // Registration happens only after the probe, because registerEvents resolves
        // EntityKnockbackEvent through the handler signature.
        plugin.getServer().getPluginManager().registerEvents(new PaperKnockbackExemptionListener(), plugin);
    }

    @EventHandler
    public void onExplosionKnockback(EntityKnockbackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityKnockbackEvent.Cause.EXPLOSION) return;

        ExemptionManager mgr = ExemptionManager.getInstance();
        // Same 750 + 1000 = 1750 ms default as the explosion-damage path. Merge keeps whichever
        // end time is later.
        mgr.exempt(player.getUniqueId(), ExemptionManager.Reason.EXPLOSION,
                mgr.graceMs("velocity-grace-period-ms", 750L) + 1000L);
    }
}
