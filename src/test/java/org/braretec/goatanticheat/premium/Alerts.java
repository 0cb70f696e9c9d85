package org.braretec.goatanticheat.premium;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;
import standin.server.PlayerImpl;

/** The flag line as staff see it: "<name> ꜰᴀɪʟᴇᴅ <check> | <type>" in small capitals. */
final class Alerts {
    private Alerts() {}

    /** type null: the untyped flag of the check. */
    static boolean flagged(PlayerImpl staff, PlayerImpl p, String check, String type) {
        String want = type == null ? SmallCaps.of(check) + " [" : SmallCaps.of(check + " | " + AlertStyle.variant(type));
        return TestServer.alerted(staff, SmallCaps.of(p.getName()), want);
    }

    /** An alert line naming the player that contains the text (small capitals applied to it). */
    static boolean said(PlayerImpl staff, PlayerImpl p, String text) {
        return TestServer.alerted(staff, SmallCaps.of(p.getName()), SmallCaps.of(text));
    }

    /** A player past the join grace at once (checks that honour ExemptionManager see them from the start). */
    static PlayerImpl joinNoGrace(String base) {
        var cfg = ConfigManager.getInstance().getConfig();
        Object was = cfg.get("detection.join-grace-period-ms");
        cfg.set("detection.join-grace-period-ms", 0);
        try {
            return TestServer.join(base);
        } finally {
            cfg.set("detection.join-grace-period-ms", was);
        }
    }
}
