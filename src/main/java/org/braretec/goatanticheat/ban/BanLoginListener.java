package org.braretec.goatanticheat.ban;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Refuses the login of a player with an active ban in bans.yml. The kick screen is the same one
 * BanMessageBuilder builds when the ban is issued. BanManager's map is concurrent and its file
 * writes are locked, so the lookup is safe on the async login thread.
 */
public final class BanLoginListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Đã bị plugin khác chặn thì thôi.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        // getActiveBan drops an expired ban (and rewrites the file), so an expired one lets the player in.
        BanManager.BanRecord record = BanManager.getInstance().getActiveBan(event.getUniqueId());
        if (record == null) return;
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, BanMessageBuilder.build(record));
    }
}
