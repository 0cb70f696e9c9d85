/*
 * Collects what each client reports about itself: brand, view state and hello message from plugin
 * channels, plus its registered channels. It sends one report per online session. Incoming
 * messages update a shared ClientIdentifyState; onJoin schedules report after a delay so those
 * messages can arrive first, and onQuit clears the state and GOAT_USERS. A report posts a webhook
 * embed and then at most one staff chat line. A hello-channel client takes priority, then a
 * brand/channel spoof mismatch, then detected mod loaders. A hello arriving after the report
 * raises its own one-time line.
 */
package org.braretec.goatanticheat.check.misc;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.alert.DiscordWebhook;
import org.braretec.goatanticheat.check.misc.clientidentify.ClientIdentifyState;
import org.braretec.goatanticheat.check.misc.clientidentify.ClientReportBuilder;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.AntiEspManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.util.SmallCaps;

/**
 * Passive client identification — pure OBSERVATION, never blocks or kicks; it only listens on
 * channels the client chose to send. Reports what the player told us about themselves (brand,
 * registered channels, GoatClient hello and view state).
 * Toggleable via features.client-identify (default on); for-admin info display, not enforcement.
 *
 * Sends an embed to the Discord webhook and a small-caps chat line to admins.
 */
public class ClientIdentify implements PluginMessageListener, Listener {

    /**
     * Plugin channels a client must register to send its hello and view-state messages here.
     */
    public static final String HELLO_CHANNEL = "goatclient:hello";
    public static final String STATE_CHANNEL = "goatclient:state";

    /** Default delay before reporting, in ticks. */
    private static final long DEFAULT_DELAY_TICKS = 100L;
    /**
     * Upper bound on stored client strings, applied by clip.
     */
    private static final int MAX_FIELD = 64;

    /** GoatClient users tagged online. */
    public static final Set<UUID> GOAT_USERS = ConcurrentHashMap.newKeySet();

    /**
     * Reads a boolean from the features.client-identify section, so a key like "alert-spoof"
     * resolves to features.client-identify.alert-spoof.
     */
    private static boolean cfgBool(String key, boolean def) {
        return ConfigManager.getInstance().getConfig().getBoolean("features.client-identify." + key, def);
    }

    /**
     * Per-player brand, hello, view state and report flags, shared between message handling and
     * the delayed report.
     */
    private final ClientIdentifyState state = new ClientIdentifyState();

    /** The "mod-loader-alert" toggle disables this too. */
    private boolean isEnabled() {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        // Both toggles must be on, and each defaults to true when absent.
        if (!cfg.getBoolean("features.mod-loader-alert.enabled", true)) return false;
        return cfg.getBoolean("features.client-identify.enabled", true);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!isEnabled()) return;
        UUID id = player.getUniqueId();

        // Stores only the sanitised brand; the report reads it later.
        if (channel.equals("minecraft:brand") || channel.equals("MC|Brand")) {
            String b = ClientIdentifyRules.decodeString(message);
            if (b != null) state.recordBrand(id, clip(b));
            return;
        }

        // GoatClient's self-reported view state (e.g. freecam/esp).
        if (channel.equals(STATE_CHANNEL)) {
            // With the Freecam check disabled, view-state messages are ignored entirely, including
            // the anti-esp update.
            if (!ConfigManager.getInstance().getConfig().getBoolean("checks.Freecam.enabled", true)) return;
            String st = ClientIdentifyRules.decodeString(message);
            // A missing or malformed payload becomes an empty string, which means no detached
            // view. The value is lower-cased so the contains tests below are case-insensitive.
            st = st == null ? "" : clip(st).toLowerCase(java.util.Locale.ROOT);
            // Returns the previous state, or null on the first message, for change detection.
            String old = state.putViewState(id, st);
            // Tell anti-esp whether the client reports a detached camera (freecam/esp).
            boolean on = st.contains("freecam") || st.contains("esp");
            AntiEspManager.getInstance().setReportedViewMode(id, on);
            // Trace: null → "freecam" alerts as on. "freecam" → "" alerts as off, using the
            // generic label. null → "" alerts nothing, because null counts as empty. A repeat of
            // the same state also alerts nothing.
            if (!st.equals(old == null ? "" : old) && cfgBool("alert-view-state", true)
                    && (on || (old != null && !old.isEmpty()))) {
                // Alert only on a change: when turned on, or turned off after something was on.
                send(AlertStyle.legacyPrefix() + "§d★ §f" + sc(player.getName()) + " §7" + sc(on ? "bật" : "tắt") + " §d"
                        + sc(st.isEmpty() ? "freecam/esp" : st.replace(",", " + ")) + " §8(§7" + sc("client tự khai") + "§8)"
                        + (on ? " §8| §7" + sc("anti-esp chặt đã áp dụng") : ""));
            }
            return;
        }

        if (channel.equals(HELLO_CHANNEL)) {
            String h = ClientIdentifyRules.decodeString(message);
            // A blank or undecodable hello is still recorded, under the fixed label.
            state.recordHello(id, (h != null && !h.isBlank()) ? clip(h) : "GoatClient");
            GOAT_USERS.add(id);
            // Hello can land AFTER the join report — tell admins once so they know.
            if (state.isReported(id) && cfgBool("alert-goatclient", true) && state.markLateHello(id)) {
                send(AlertStyle.legacyPrefix() + "§d★ §f" + sc(player.getName()) + " §7" + sc("đang dùng") + " §d" + sc("GoatClient")
                        + " §8(§7" + sc(state.getHello(id)) + "§8)");
            }
        }
    }

    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        // The delay is floored at 20 ticks, so a configured 5 becomes 20; the default is 100.
        long delay = Math.max(20L, ConfigManager.getInstance().getConfig()
                .getLong("features.client-identify.delay_ticks", DEFAULT_DELAY_TICKS));
        // If scheduling fails, this join simply gets no report.
        try {
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player,
                    () -> report(player), null, delay);
        } catch (Throwable ignored) {
            // Skip this report rather than throw into the event dispatcher.
        }
    }

    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Clearing state lets a rejoin produce a fresh report.
        state.clear(id);
        GOAT_USERS.remove(id);
    }

    private void report(Player player) {
        // Checked again because the toggle or the player's presence may have changed during the
        // delay.
        if (!isEnabled() || !player.isOnline()) return;
        UUID id = player.getUniqueId();
        // Report once per online session.
        if (!state.markReported(id)) return;
        String b = state.getBrand(id);
        Set<String> channels = ClientReportBuilder.channelsOf(player);

        // The builder combines brand, hello flag and channels into the hello-client flag, detected
        // loaders and any spoof channel.
        ClientReportBuilder.Result result = ClientReportBuilder.build(b, state.hasHello(id), channels);
        boolean goat = result.goat();
        if (goat) {
            GOAT_USERS.add(id);
        }
        Set<String> all = result.loaders();

        String name = player.getName();
        String brandShown = b == null ? "?" : b;
        // The label prefers the hello client, then the joined loader names, then the raw brand,
        // with "?" when no brand arrived.
        String label = goat ? "GoatClient (Fabric)" : (!all.isEmpty() ? String.join(" + ", all) : brandShown);

        // Discord embed for every join — colored by what we found.
        DiscordWebhook.event("join", "📥 " + name + " vào server", "Đang dùng client: **" + label + "**",
                goat ? 0x9B59B6 : (!all.isEmpty() ? 0xF1C40F : 0x3498DB),
                name, "👤 Player", "`" + name + "`",
                "🧩 Client", "`" + label + "`",
                "🏷 Brand khai", "`" + brandShown + "`",
                "📡 Ping", player.getPing() + " ms");

        if (goat) {
            if (cfgBool("alert-goatclient", true)) {
                // Marking here stops a hello arriving later from sending a second line.
                state.markLateHello(id);
                String h = state.getHello(id);
                send(AlertStyle.legacyPrefix() + "§d★ §f" + sc(name) + " §7" + sc("đang dùng") + " §d" + sc("GoatClient")
                        + (h != null && !h.equals("GoatClient") ? " §8(§7" + sc(h) + "§8)" : "")
                        + " §8| §7" + sc("brand khai") + ": §f" + sc(brandShown));
            }
            // Hello-channel clients skip the spoof and loader alerts.
            return;
        }

        String spoofCh = result.spoofChannel();
        if (spoofCh != null) {
            if (cfgBool("alert-spoof", true)) {
                send(AlertStyle.legacyPrefix() + "§e⚠ §f" + sc(name) + " §7" + sc("khai brand") + " §f" + sc(brandShown)
                        + " §7" + sc("nhưng đăng ký kênh") + " §f" + sc(spoofCh)
                        + " §8(§7" + sc("nghi giả brand, chỉ để tham khảo") + "§8)");
            }
            // A spoof alert replaces the loader alert, so a player gets at most one of the two.
            return;
        }

        if (!all.isEmpty() && cfgBool("alert-loaders", true)) {
            send(AlertStyle.legacyPrefix() + "§e⚠ §f" + sc(name) + " §7" + sc("đang dùng client") + ": §f" + sc(String.join(" + ", all))
                    + " §8(§7" + sc("brand") + ": " + sc(brandShown) + "§8)");
        }
    }

    private static String sc(String s) { return SmallCaps.of(s); }

    private static void send(String legacyLine) {
        GoatAntiCheat.getInstance().getAlertManager().broadcastAlert(legacyLine);
    }

    /** Strips control chars + colour codes, caps length — sanitises untrusted client strings. */
    private static String clip(String s) {
        // Removes control characters, § and &, then trims. The result is cut to 64 characters, so
        // a 100-character brand keeps its first 64.
        String t = s.replaceAll("[\\p{Cntrl}§&]", "").trim();
        return t.length() > MAX_FIELD ? t.substring(0, MAX_FIELD) : t;
    }

}
