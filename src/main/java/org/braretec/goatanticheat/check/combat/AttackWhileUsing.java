/*
 * Flags a player whose attack lands while their hand is raised with an item classed as
 * incompatible with attacking, once that use has lasted at least 120 ms. onUseStart records the
 * start time from interact events, and onAttack reads the elapsed time from the same
 * UseStartTracker. A flag also needs enough repeat confirmations. Shields count as incompatible
 * only when the config enables include_shield.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.attackwhileusing.IncompatibleUseClassifier;
import org.braretec.goatanticheat.check.combat.attackwhileusing.UseStartTracker;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.violation.ViolationManager;

public class AttackWhileUsing extends Check implements Listener {
    private static final long MIN_USE_HELD_MS = 120;
    private final UseStartTracker useStartTracker = new UseStartTracker();

    @EventHandler
    public void onUseStart(PlayerInteractEvent event) {
        if (!isEnabled()) return;
        if (event.getItem() == null) return;
        if (IncompatibleUseClassifier.isAttackIncompatibleUse(event.getItem().getType(), includeShield())) {
            useStartTracker.recordStart(event.getPlayer().getUniqueId(), nowMs());
        }
    }

    /**
     * Read from config on every call; any error, including an unavailable config, yields false so
     * shields are left out.
     */
    private static boolean includeShield() {
        try {
            return ConfigManager.getInstance().getConfig()
                    .getBoolean("checks.AttackWhileUsing.include_shield", false);
        } catch (Throwable t) {
            return false;
        }
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        // Sweep damage is skipped, so only the directly hit entity counts for a swing.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (!(event.getDamager() instanceof Player)) return;
        Player player = (Player) event.getDamager();
        UUID id = player.getUniqueId();
        if (CombatExempt.skip(id)) return;
        // With no hand raised there is no ongoing use, so the stored start is dropped and a later
        // use starts timing afresh.
        if (!player.isHandRaised()) {
            useStartTracker.remove(id);
            return;
        }
        // Falls back to the main-hand item type when no active item is reported.
        Material activeItem = player.getActiveItem() != null ? player.getActiveItem().getType() : player.getInventory().getItemInMainHand().getType();
        boolean incompatible = IncompatibleUseClassifier.isAttackIncompatibleUse(activeItem, includeShield());
        if (incompatible) {
            // If no start was recorded from an interact event, the attack time is recorded as
            // first seen, so timing begins from this attack.
            useStartTracker.recordFirstSeenIfAbsent(id, nowMs());
        }
        long heldMs = useStartTracker.heldMs(id, nowMs());
        // Example: a use recorded at 1000 ms and an attack at 1150 ms give 150 ms held, which is
        // at least 120 and can count.
        boolean heldLongEnough = heldMs >= MIN_USE_HELD_MS;
        debugLog(player, String.format("attack while activeItem=%s incompatible=%s heldMs=%d blocking=%s",
                activeItem, incompatible, heldMs, player.isBlocking()));
        if (incompatible && heldLongEnough) {
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                flag(player, String.format("attack landed %dms into using %s - vanilla cancels that use before an attack can land", heldMs, activeItem));
            }
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        useStartTracker.remove(playerId);
    }

    public AttackWhileUsing(ViolationManager violationManager) {
        super("AttackWhileUsing", "Combat", violationManager);
    }

    /**
     * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes. Only differences
     * between these values are meaningful.
     */
    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }
}
