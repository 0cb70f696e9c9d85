/*
 * Reads the brand a client reports on the modern or legacy brand channel. If that brand matches a
 * known cheat client name, it broadcasts an informational alert to staff. No flag or punishment is
 * issued.
 */
package org.braretec.goatanticheat.check.misc;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.misc.clientbrand.BrandStringDecoder;
import org.braretec.goatanticheat.check.misc.clientbrand.CheatBrandMatcher;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.util.SmallCaps;
import org.braretec.goatanticheat.violation.ViolationManager;

public class ClientBrand extends Check implements PluginMessageListener {

    @Override
    public boolean isToggleOnly() {
        return true;
    }

    public ClientBrand(ViolationManager violationManager) {
        super("ClientBrand", "Misc", violationManager);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!isEnabled()) return;
        if (!channel.equals("minecraft:brand") && !channel.equals("MC|Brand")) return;

        String brand = BrandStringDecoder.decode(message);
        // A null result means the payload could not be decoded, and nothing is reported.
        if (brand == null) return;

        String matched = CheatBrandMatcher.match(brand);
        if (matched != null) {
            // Removes control characters, § and &, so a client-chosen brand cannot inject colour
            // codes into the staff alert. It then cuts the result to 48 characters.
            String shown = brand.replaceAll("[\\p{Cntrl}§&]", "").trim();
            if (shown.length() > 48) shown = shown.substring(0, 48);
            GoatAntiCheat.getInstance().getAlertManager().broadcastAlert(
                AlertStyle.legacyPrefix() + "§e⚠ §f" + SmallCaps.of(player.getName()) + " §7" + SmallCaps.of("brand khai") + " §f"
                    + shown + " §8(§7" + SmallCaps.of("client hack đã biết") + "§8)");
        }
    }
}
