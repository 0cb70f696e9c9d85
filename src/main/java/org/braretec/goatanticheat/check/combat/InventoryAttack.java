package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.inventoryattack.OwnInventoryClickTracker;
import org.braretec.goatanticheat.check.combat.inventoryattack.ScreenOpenTracker;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * InventoryAttack - flags attacks that land while an inventory screen is open.
 * Logic:
 * - On an attack landing server side with a non-own, non-creative screen open,
 * it counts as evidence unless the screen was opened within a tiny grace
 * window (~150ms) that absorbs client/server timing drift.
 * - Type B: with the player's own inventory (CRAFTING view), an attack only
 * counts if the player clicked in that inventory recently (within 2s) and no
 * InventoryCloseEvent has cleared that click evidence since; creative and
 * spectator players are skipped.
 */
public class InventoryAttack extends Check implements Listener {

    /** Grace window after a screen opens, against client/server timing drift. */
    private static final long JUST_OPENED_GRACE_MS = 150L;

    /** Time window in which a click in the player's own inventory counts as evidence. */
    private static final long OWN_INV_CLICK_WINDOW_MS = 2_000L;

    /** Minimum confirmations needed for Type B. */
    private static final int OWN_INV_CONFIRMATIONS = 3;

    private final ScreenOpenTracker screenOpenTracker = new ScreenOpenTracker();

    /** Recent clicks in the player's own inventory, cleared on close or death. */
    private final OwnInventoryClickTracker ownInventoryClickTracker = new OwnInventoryClickTracker();

    public InventoryAttack(ViolationManager violationManager) {
        super("InventoryAttack", "Combat", violationManager);
    }

    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // Uses the wall clock; the grace check in onAttack must read the same clock.
        screenOpenTracker.recordOpened(player.getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only clicks made while the top inventory is the player's own crafting view count; chest
        // or other screen clicks are ignored.
        if (event.getView().getTopInventory().getType() != InventoryType.CRAFTING) return;
        ownInventoryClickTracker.recordClick(player.getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Any close event, for any screen, wipes the click evidence, so a later Type B flag needs
        // a fresh click.
        if (!(event.getPlayer() instanceof Player player)) return;
        /* Closing the screen ends the click evidence. */
        ownInventoryClickTracker.remove(player.getUniqueId());
    }

    /** A player dying flushes their inventory click evidence. */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        ownInventoryClickTracker.remove(event.getEntity().getUniqueId());
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        /* A sweep hit's second (collateral) event belongs to the same swing,
           not a fresh attack. */
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (!(event.getDamager() instanceof Player player)) return;

        // With no screen open, Bukkit reports the player's own crafting view, so CRAFTING covers
        // both "nothing open" and "own inventory open". That is why it needs click evidence
        // instead of counting outright.
        InventoryType openType = player.getOpenInventory().getType();

        /* The player's own inventory view (CRAFTING) goes through the click-evidence
           check below; the creative screen is never counted. */
        if (openType == InventoryType.CRAFTING) { ownInventoryAttack(player); return; }
        if (openType == InventoryType.CREATIVE) return;
        // Attacks within 150ms of any screen opening are ignored entirely and add no confirmation.
        if (screenOpenTracker.recentlyOpened(player.getUniqueId(), System.currentTimeMillis(), JUST_OPENED_GRACE_MS)) return;

        /* Needs several confirmations before flagging. */
        if (confirmationTracker.recordAndCheck(player.getUniqueId(), getConfirmationsNeeded())) {
            flag(player, "attack landed while " + openType + " inventory screen was open");
        }
    }

    /* Attack with the player's own inventory view: flagged only with a recent click in it as evidence. */
    private void ownInventoryAttack(Player player) {
        UUID id = player.getUniqueId();
        if (CombatExempt.skip(id)) return;
        /* Creative and spectator players are skipped. */
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;

        // Evidence age is in milliseconds; a click older than 2000ms, or none since the last close
        // or death, ends the check here.
        OwnInventoryClickTracker.Evidence evidence = ownInventoryClickTracker.recentClickAge(id, System.currentTimeMillis(), OWN_INV_CLICK_WINDOW_MS);
        if (!evidence.withinWindow()) return;

        // Type B keeps its own counter and never needs fewer than 3 confirmations. Config 2
        // becomes 3; config 5 stays 5.
        if (ownInventoryClickTracker.confirmAndCheck(id, Math.max(OWN_INV_CONFIRMATIONS, getConfirmationsNeeded()))) {
            flag(player, "Type B", "đòn trúng " + evidence.age() + "ms sau cú click túi đồ cá nhân mà chưa có InventoryCloseEvent (client InventoryAttack)");
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        ownInventoryClickTracker.clear(playerId);
        screenOpenTracker.clear(playerId);
    }
}
