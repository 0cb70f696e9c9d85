/*
 * Gives staff a tagged stick that bans or kicks the player it hits. create builds the item and
 * writes a mode byte into its persistent data under the key set by the constructor, and onHit
 * reads that byte back through stickMode whenever a player damages another player. The key is
 * static and assigned only in the constructor, so before any BanStick exists create yields an
 * untagged stick and stickMode returns 0 for everything. Kicks go straight through
 * ViolationManager, while bans are first stored as permanent in BanManager and the stored record
 * then builds the kick message.
 */
package org.braretec.goatanticheat.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.goatanticheat.ban.BanManager;
import org.braretec.goatanticheat.ban.BanMessageBuilder;
import org.braretec.goatanticheat.ban.DurationParser;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.violation.ViolationManager;

public final class BanStick implements Listener {

    public static final String PERMISSION = "goatanticheat.banstick";
    public static final String PERMISSION_KICK = "goatanticheat.kickstick";

    /** Giá trị byte chế độ: ban = 1, kick = 2. */
    private static final byte MODE_BAN = 1;
    private static final byte MODE_KICK = 2;

    private final GoatAntiCheat plugin;
    /**
     * Static so the static create and stickMode can reach it; null until a BanStick is
     * constructed, and each new construction replaces it.
     */
    private static NamespacedKey key;

    public BanStick(GoatAntiCheat plugin) {
        this.plugin = plugin;
        key = new NamespacedKey(plugin, "ban_stick");
    }

    /** Factory — ban stick (mode byte=1) hoặc kick stick (mode byte=2). */
    public static ItemStack create(boolean banMode) {
        ItemStack item = new ItemStack(Material.STICK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String title = banMode ? ChatColor.DARK_RED + "" + ChatColor.BOLD + "Ban Stick"
                                   : ChatColor.GOLD    + "" + ChatColor.BOLD + "Kick Stick";
            meta.setDisplayName(title);

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Đánh vào người chơi để " +
                    (banMode ? "ban" : "kick") + " họ.");
            lore.add(ChatColor.DARK_GRAY + "Cần quyền " +
                    (banMode ? "goatanticheat.banstick" : "goatanticheat.kickstick"));
            meta.setLore(lore);
            meta.setEnchantmentGlintOverride(true);
            // With no key the stick still gets its name and lore but no mode byte, so stickMode
            // will later report it as 0 and hits with it are ignored.
            if (key != null) {
                meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE,
                        banMode ? MODE_BAN : MODE_KICK);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /** @return byte mode (0 = không phải stick, 1 = ban, 2 = kick). */
    private static byte stickMode(ItemStack item) {
        if (item == null || item.getType() != Material.STICK) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || key == null) return 0;
        Byte b = meta.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        // Any stored byte is returned unchanged, so onHit acts on every nonzero value and treats
        // anything other than MODE_BAN as a kick.
        return b == null ? 0 : b;
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player staff)) return;
        if (!(event.getEntity() instanceof Player target)) return;

        ItemStack held = staff.getInventory().getItemInMainHand();
        byte mode = stickMode(held);
        if (mode == 0) return;

        // Cancelled before the permission check, so a tagged stick deals no damage even when the
        // holder is not allowed to use it.
        event.setCancelled(true);
        boolean banMode = mode == MODE_BAN;

        String needed = banMode ? PERMISSION : PERMISSION_KICK;
        // Operators pass without holding the permission node.
        if (!staff.hasPermission(needed) && !staff.isOp()) {
            staff.sendMessage(ChatColor.RED + "Bạn không có quyền dùng " + (banMode ? "Ban Stick." : "Kick Stick."));
            return;
        }
        // A self-hit is still cancelled above but otherwise does nothing.
        if (staff.getUniqueId().equals(target.getUniqueId())) return;

        String reason = (banMode ? "Ban Stick - " : "Kick Stick - ") + staff.getName();

        if (!banMode) {
            // Kick mode
            String msg = ViolationManager.buildKickReason(reason, "");
            ViolationManager.playEffectThen(target, () -> target.kickPlayer(msg), reason);
            ViolationManager.broadcastPunishment(target, "Kick", reason);
            staff.sendMessage(ChatColor.GREEN + "Đã kick " + target.getName() + " bằng Kick Stick.");
            return;
        }

        // Ban mode — permanent
        DurationParser.Result perm = DurationParser.parse("perm");
        BanManager.getInstance().ban(target.getUniqueId(), target.getName(),
                reason, perm, staff.getName());

        // Read back after ban so the kick message is built from the record as BanManager stored it
        // rather than from the local values.
        BanManager.BanRecord record = BanManager.getInstance().getActiveBan(target.getUniqueId());
        String kickMsg = BanMessageBuilder.build(record);
        ViolationManager.playEffectThen(target, () -> target.kickPlayer(kickMsg), true, reason);
        ViolationManager.broadcastPunishment(target, "Ban", reason);
        staff.sendMessage(ChatColor.GREEN + "Đã ban " + target.getName() + " bằng Ban Stick.");
    }
}
