package org.braretec.goatanticheat.check.misc.clientidentify;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.misc.ClientIdentifyRules;

/**
 * Report composer: turns a player's brand and captured channels into the
 * goat/loaders/spoof facts.
 */
public final class ClientReportBuilder {

    private ClientReportBuilder() {
    }

    public record Result(boolean goat, Set<String> loaders, String spoofChannel) {
    }

    /**
     * @param brand    client brand (may be null)
     * @param hasHello whether a goat client hello was received
     */
    public static Result build(String brand, boolean hasHello, Set<String> channels) {
        // A null brand becomes an empty string so the loader and spoof rules always get a non-null
        // value.
        String bl = brand == null ? "" : brand.toLowerCase(Locale.ROOT);
        boolean goat = hasHello || anyChannel(channels, "goatclient");

        Set<String> fromBrand = ClientIdentifyRules.loadersIn(bl, false);
        Set<String> fromChannels = new LinkedHashSet<>();
        // channels must be non-null here. anyChannel tolerates null but this loop does not, while
        // channelsOf always returns a non-null set.
        for (String ch : channels) {
            fromChannels.addAll(ClientIdentifyRules.loadersIn(ch.toLowerCase(Locale.ROOT), true));
        }
        // Brand loaders come first, then channel loaders. LinkedHashSet keeps that order and drops
        // duplicates.
        Set<String> all = new LinkedHashSet<>(fromBrand);
        all.addAll(fromChannels);

        String spoofCh = ClientIdentifyRules.spoofChannel(bl, channels);
        return new Result(goat, all, spoofCh);
    }

    private static boolean anyChannel(Set<String> channels, String prefix) {
        if (channels == null) {
            return false;
        }
        for (String ch : channels) {
            if (ch.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve the channels a player has registered. Never throws: a null
     * result or any failure yields {@link Set#of()} instead.
     */
    public static Set<String> channelsOf(Player player) {
        try {
            Set<String> channels = player.getListeningPluginChannels();
            return channels == null ? Set.of() : channels;
        } catch (Throwable t) {
            return Set.of();
        }
    }
}
