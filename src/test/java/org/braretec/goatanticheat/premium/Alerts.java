package org.braretec.goatanticheat.premium;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.util.SmallCaps;
import standin.server.PlayerImpl;

/** The flag line as staff see it: "<name> ꜰᴀɪʟᴇᴅ <check> | <type>" in small capitals. */
final class Alerts {
    private Alerts() {}

    /** check alone matches any type; "Check | Type X" matches that type. */
    static boolean flagged(PlayerImpl staff, PlayerImpl p, String check, String type) {
        String want = type == null ? SmallCaps.of(check) : SmallCaps.of(check + " | " + AlertStyle.variant(type));
        return TestServer.alerted(staff, SmallCaps.of(p.getName()), want);
    }
}
