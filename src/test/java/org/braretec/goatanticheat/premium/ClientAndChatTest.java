/*
 * Tests the premium chat and client checks through TestServer. premium() activates the premium
 * checks, an op receives the alert lines, and each test player sends chat or plugin-channel
 * messages from its client. Each check is shown flagging a cheating pattern and staying quiet on
 * ordinary traffic. Chat pacing is measured in real time, so the FastChat test uses Thread.sleep
 * instead of running ticks.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.config.ConfigManager;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** FastChat, ClientBrand, ClientIdentify (with the Freecam switch) behind the licence gate. */
class ClientAndChatTest {

    @Test
    void chatEvery200msAndTheSignatureAreFlaggedButPacedChatIsNot() throws Exception {
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl bot = TestServer.join("Chat");
        // Three messages 200 ms apart must raise the untyped FastChat flag.
        for (int i = 0; i < 3; i++) { bot.client().chat("mua ban " + i); Thread.sleep(200); }
        assertTrue(Alerts.flagged(staff, bot, "FastChat", null));

        PlayerImpl sig = TestServer.join("Sig");
        // A single message with the signature phrase is enough for the Signature type, whatever
        // the pacing.
        sig.client().chat("GoatClient test 42");
        assertTrue(Alerts.flagged(staff, sig, "FastChat", "Signature"));

        PlayerImpl human = TestServer.join("Talk");
        // Two messages 1150 ms apart, the second a lowercase near-miss of the signature, must
        // raise neither the untyped nor the Signature flag.
        human.client().chat("chao moi nguoi");
        Thread.sleep(1150);
        human.client().chat("goatclient test 4a");
        assertFalse(Alerts.flagged(staff, human, "FastChat", null));
        assertFalse(Alerts.flagged(staff, human, "FastChat", "Signature"));
    }

    @Test
    void knownCheatBrandIsAlertedAndAVanillaBrandIsNot() {
        TestServer.premium();
        PlayerImpl staff = TestServer.staff();
        PlayerImpl cheat = TestServer.join("Brand");
        // The brand ends in a section sign and ampersand codes. The alert shows the brand with
        // those signs removed, so its last letters are "cl", followed by the known-hack note.
        cheat.client().channel("minecraft:brand", "Meteor Client§c&l");
        TestServer.server().runTicks(1);
        assertTrue(TestServer.received(staff.getName()).stream().anyMatch(l -> l.contains("⚠")
                && l.endsWith(org.braretec.goatanticheat.util.SmallCaps.of(cheat.getName()) + " ʙʀᴀɴᴅ ᴋʜᴀɪ Meteor Clientcl (ᴄʟɪᴇɴᴛ ʜᴀᴄᴋ đã ʙɪếᴛ)")),
                String.join("\n", TestServer.received(staff.getName())));
        PlayerImpl plain = TestServer.join("Vanilla");
        // A plain vanilla brand must produce no brand alert.
        plain.client().channel("minecraft:brand", "vanilla");
        assertFalse(Alerts.said(staff, plain, "brand khai"));
    }

    @Test
    void joinReportHelloAndViewStateFollowTheirSwitches() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        // Sets the report delay to 5 ticks, written straight into the live config without a save.
        // finally removes it again with null.
        cfg.set("features.client-identify.delay_ticks", 5);
        try {
            PlayerImpl staff = TestServer.staff();
            PlayerImpl spoof = TestServer.join("Spoof");
            // A vanilla brand together with a registered modded channel must give the
            // suspected-fake-brand alert.
            spoof.client().channel("minecraft:brand", "vanilla");
            spoof.client().channel("minecraft:register", "fabric:registry/sync");
            PlayerImpl fabric = TestServer.join("Fab");
            fabric.client().channel("minecraft:brand", "fabric");
            PlayerImpl goat = TestServer.join("Goat");
            goat.client().channel("goatclient:hello", "GoatClient 2.1");
            PlayerImpl plain = TestServer.join("Plain");
            plain.client().channel("minecraft:brand", "vanilla");
            PlayerImpl late = TestServer.join("Late");
            // 21 ticks run well past the 5-tick delay, so each joined player's report is due. The
            // vanilla player gets no report, and Late, which sent nothing yet, gets none either.
            server.runTicks(21);
            assertTrue(Alerts.said(staff, spoof, "nghi giả brand"), "brand vanilla with a fabric channel");
            assertTrue(Alerts.said(staff, fabric, "đang dùng client: Fabric"));
            assertTrue(Alerts.said(staff, goat, "đang dùng GoatClient (GoatClient 2.1)"));
            assertFalse(Alerts.said(staff, plain, "ɢᴏᴀᴛᴀᴄ"), "vanilla: no report alert");
            assertFalse(Alerts.said(staff, late, "GoatClient"));
            // An empty hello sent after the report still produces the report line without a
            // version.
            late.client().channel("goatclient:hello", "");
            assertTrue(Alerts.said(staff, late, "đang dùng GoatClient"), "a hello after the report");

            // A state message with freecam gives the on alert, and an empty state gives the off
            // alert. With Freecam disabled, an esp state from another player gives nothing.
            goat.client().channel("goatclient:state", "freecam");
            assertTrue(Alerts.said(staff, goat, "bật freecam"));
            goat.client().channel("goatclient:state", "");
            assertTrue(Alerts.said(staff, goat, "tắt freecam/esp"));
            cfg.set("checks.Freecam.enabled", false);
            late.client().channel("goatclient:state", "esp");
            assertFalse(Alerts.said(staff, late, "bật esp"), "Freecam off: the view state is ignored");
        } finally {
            cfg.set("features.client-identify.delay_ticks", null);
            cfg.set("checks.Freecam.enabled", true);
        }
    }
}
