/*
 * Drives the premium config GUI through an op player's clicks, one page at a time. Each click goes
 * through the player's client, and then one server tick runs, so the click handler's changes are
 * in place before the next assertion. The page is read from the top inventory's ConfigGuiHolder,
 * and each slot is rendered as type, name and lore with colours removed; the tests match against
 * that text. Name lookups search only slots 0–44, which leaves the bottom row (45–53) to
 * navigation. Every test changes the shared live config, so finally blocks remove keys (a null
 * value) or write back saved values, and delete preset files.
 */
package org.braretec.goatanticheat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.detection.AntiEspManager;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.braretec.goatanticheat.util.SmallCaps;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.Out;
import standin.server.PlayerImpl;

/** The config GUI pages past the category list, driven by a player's clicks. */
class ConfigGuiPagesTest {

    private static FileConfiguration cfg() {
        // The live config object, read again after each click to see what the GUI saved.
        return ConfigManager.getInstance().getConfig();
    }

    /** An op with the premium GUI open on MAIN (premium checks loaded, as past the licence gate). */
    private static PlayerImpl openGui() {
        // Only lines received after this open are checked, so an earlier menu in the player's
        // shared message log cannot satisfy the assertion. "(54 slots)" confirms the six-row menu.
        PlayerImpl p = TestServer.staff();
        int before = TestServer.received(p.getName()).size();
        ConfigGui.open(p, TestServer.premium().getCheckManager());
        List<String> got = TestServer.received(p.getName()).subList(before, TestServer.received(p.getName()).size());
        assertTrue(got.stream().anyMatch(l -> l.startsWith("inventory open") && l.contains("(54 slots)")), String.join("\n", got));
        return p;
    }

    private static void click(PlayerImpl p, int slot, String how) {
        // The tick after the click lets any work the handler scheduled finish, so page changes and
        // config saves are visible to the next line.
        p.client().click(slot, how);
        TestServer.server().runTicks(1);
    }

    private static ConfigGuiHolder.Page page(PlayerImpl p) {
        // Casts the holder, so calling this while a different inventory is on top throws
        // ClassCastException instead of returning a page.
        return ((ConfigGuiHolder) p.getOpenInventory().getTopInventory().getHolder()).getPage();
    }

    /** What the player sees in one slot of the open menu: type, name and lore, colours stripped. */
    private static String shown(PlayerImpl p, int slot) {
        ItemStack it = p.getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot gives "", so a caller's contains or endsWith check simply fails.
        if (it == null) return "";
        var meta = it.getItemMeta();
        // Items with no lore show "[]", which keeps the format the same for every slot.
        return it.getType() + " \"" + Out.strip(meta.getDisplayName()) + "\" ["
                + Out.strip(String.join(" | ", meta.hasLore() ? meta.getLore() : List.of())) + "]";
    }

    private static int slotNamed(PlayerImpl p, String name) {
        // The quotes make the match exact on the display name: searching for "Type I" does not hit
        // "Type II", because the closing quote must follow the I. If no content slot matches, the
        // test fails with the name in the message.
        for (int s = 0; s < 45; s++) if (shown(p, s).contains("\"" + name + "\"")) return s;
        throw new AssertionError(name + " not shown");
    }

    @Test
    void checkDetailStepsValuesAndTypeListSetsSensitivity() {
        // The keys the clicks write. In finally each is set to null, which removes it so the
        // defaults apply again; enabled is set back to true separately.
        String[] touched = {"checks.KillAura.vl_threshold", "checks.KillAura.confirmations",
                "checks.KillAura.type_sensitivity"};
        try {
            PlayerImpl p = openGui();
            click(p, 12, "left"); // Combat
            click(p, slotNamed(p, "KillAura"), "right");
            assertEquals(ConfigGuiHolder.Page.CHECK_DETAIL, page(p));
            // Left, shift and right clicks on the threshold slot step the value up and down. The
            // test expects 25 at the end, and the lore shows it as a whole number.
            click(p, 11, "left");
            click(p, 11, "shift");
            click(p, 11, "right");
            assertEquals(25.0, cfg().getDouble("checks.KillAura.vl_threshold"));
            assertTrue(shown(p, 11).contains(": 25 "), shown(p, 11));
            click(p, 12, "right"); // confirmations never below 1
            assertEquals(1, cfg().getInt("checks.KillAura.confirmations"));
            // Slot 10 toggles the check: the first click disables it and the second enables it
            // again.
            click(p, 10, "left");
            assertFalse(cfg().getBoolean("checks.KillAura.enabled"));
            click(p, 10, "left");
            assertTrue(cfg().getBoolean("checks.KillAura.enabled"));

            // The type list is there with the shipped config (which names no type key): KillAura A–T.
            assertTrue(shown(p, 32).endsWith(": 20]"), shown(p, 32));
            // The type-list button shows 20 types while the shipped config names none, so the list
            // comes from the check itself: KillAura types A to T.
            click(p, 32, "left");
            assertEquals(ConfigGuiHolder.Page.TYPE_LIST, page(p));
            int i = slotNamed(p, "Type I");
            click(p, i, "left");
            click(p, i, "shift");
            // The sensitivity is read from the registered KillAura check, not from the config, to
            // confirm that the click reached the live check.
            Check ka = TestServer.plugin().getCheckManager().getChecks().stream()
                    .filter(c -> c.getName().equals("KillAura")).findFirst().orElseThrow();
            assertEquals(100, ka.getTypeSensitivityPublic("I"), "80 +5 +20, capped at 100");
            assertTrue(shown(p, i).contains(": 100"), shown(p, i));
            // Type A keeps its 80, so a click changes only the type it was made on.
            assertEquals(80, ka.getTypeSensitivityPublic("A"));
            // Two back clicks on slot 49 climb from TYPE_LIST through CHECK_DETAIL to CATEGORY.
            click(p, 49, "left");
            click(p, 49, "left");
            assertEquals(ConfigGuiHolder.Page.CATEGORY, page(p));

        } finally {
            for (String path : touched) ConfigManager.getInstance().setAndSave(path, null);
            ConfigManager.getInstance().setAndSave("checks.KillAura.enabled", true);
        }
    }

    @Test
    void settingsCycleProfileAndLanguageAndPresetsSaveLoadDelete() {
        File presets = new File(TestServer.dataFolder(), "presets");
        try {
            PlayerImpl p = openGui();
            click(p, 30, "left");
            // Slot 10 cycles the profile. Left goes from BALANCED to LENIENT, and right goes the
            // other way: LENIENT, BALANCED, STRICT, then TESTING. So two right clicks from LENIENT
            // give STRICT, and the later single right click gives TESTING.
            assertEquals(ConfigGuiHolder.Page.SETTINGS, page(p));
            assertTrue(shown(p, 10).contains(": BALANCED"), shown(p, 10));
            click(p, 10, "left");
            assertEquals("LENIENT", cfg().getString("detection.profile"));
            click(p, 10, "right");
            click(p, 10, "right");
            assertEquals("STRICT", cfg().getString("detection.profile"));
            assertTrue(shown(p, 10).contains(": STRICT (x0.8)"), shown(p, 10));

            // Slot 14 switches the language: left goes from vi to en and right back to vi. The
            // config and the active language both change without a reload command.
            click(p, 14, "left");
            assertEquals("en", cfg().getString("messages.language"));
            assertEquals("en", LanguageManager.getInstance().getActiveCode());
            click(p, 14, "right");
            assertEquals("vi", LanguageManager.getInstance().getActiveCode());

            // Preset 1: save STRICT, change to TESTING, load brings STRICT back, delete empties the slot.
            click(p, 29, "left"); // load of an empty slot
            // Loading an empty slot sends the player a message that names the slot in small
            // capitals and changes nothing.
            assertTrue(TestServer.received(p.getName()).stream().anyMatch(l -> l.contains(SmallCaps.of("Preset trống") + " 1")));
            // A right click saves the current config, profile STRICT, to preset-1.yml. It records
            // slot 1 as active with a positive save time in meta.yml and turns the icon into an
            // enchanted book.
            click(p, 29, "right");
            assertTrue(new File(presets, "preset-1.yml").isFile());
            YamlConfiguration meta = YamlConfiguration.loadConfiguration(new File(presets, "meta.yml"));
            assertEquals(1, meta.getInt("active"));
            assertTrue(meta.getLong("saved.1") > 0);
            assertTrue(shown(p, 29).startsWith("ENCHANTED_BOOK \"Preset 1\""), shown(p, 29));
            click(p, 10, "right");
            assertEquals("TESTING", cfg().getString("detection.profile"));
            // Loading the preset brings STRICT back. The config as it was, with TESTING, is first
            // written to backup-before-load.yml.
            click(p, 29, "left");
            assertEquals("STRICT", cfg().getString("detection.profile"));
            assertTrue(new File(presets, "backup-before-load.yml").isFile());
            assertEquals("TESTING", YamlConfiguration.loadConfiguration(new File(presets, "backup-before-load.yml"))
                    .getString("detection.profile"));
            // Shift-right deletes the preset: the file goes, active drops to 0, and the icon
            // returns to a plain book.
            click(p, 29, "shift-right");
            assertFalse(new File(presets, "preset-1.yml").exists());
            assertEquals(0, YamlConfiguration.loadConfiguration(new File(presets, "meta.yml")).getInt("active"));
            assertTrue(shown(p, 29).startsWith("BOOK \"Preset 1\""), shown(p, 29));
        } finally {
            // Removes the profile key, restores vi and reloads the language. It then deletes
            // whatever the presets folder holds; listFiles gives null if the folder was never
            // created.
            ConfigManager.getInstance().setAndSave("detection.profile", null);
            ConfigManager.getInstance().setAndSave("messages.language", "vi");
            LanguageManager.getInstance().reload();
            File[] left = presets.listFiles();
            if (left != null) for (File f : left) f.delete();
        }
    }

    @Test
    void antiEspToggleSavesAndTracksEveryOnlinePlayer() {
        AntiEspManager esp = AntiEspManager.getInstance();
        try {
            PlayerImpl p = openGui();
            // Slot 32 on MAIN opens the Anti-ESP page, whose slot 11 lore ends in the number of
            // tracked players, 0 while the feature is off.
            click(p, 32, "left");
            assertEquals(ConfigGuiHolder.Page.ANTI_ESP, page(p));
            assertTrue(shown(p, 11).endsWith(": 0]"), shown(p, 11));
            click(p, 11, "left");
            assertTrue(cfg().getBoolean("anti_esp_base.enabled"));
            // Turning the feature on must track every online player, including players joined by
            // earlier tests on the shared server, so the expected count is read from the server.
            // Turning it off must drop the count to 0.
            int online = Bukkit.getOnlinePlayers().size();
            assertEquals(online, esp.trackedPlayerCount());
            assertTrue(shown(p, 11).endsWith(": " + online + "]"), shown(p, 11));
            click(p, 11, "left");
            assertFalse(cfg().getBoolean("anti_esp_base.enabled"));
            assertEquals(0, esp.trackedPlayerCount());
        } finally {
            // Also turns the feature off when an assertion failed while it was on.
            esp.setEnabled(false);
        }
    }

    @Test
    void hiddenBlockPickerPagesSearchesAndToggles() {
        // A copy taken before any click, written back in finally so the shipped hidden-block list
        // returns.
        List<String> before = new ArrayList<>(cfg().getStringList("anti_esp_base.hidden_blocks"));
        try {
            PlayerImpl p = openGui();
            click(p, 32, "left");
            click(p, 15, "left");
            assertEquals(ConfigGuiHolder.Page.ANTI_ESP_BLOCK_CATEGORIES, page(p));
            click(p, 12, "left"); // ores
            // A coal ore far away: the Anti-ESP index finds it only once the picker hides coal.
            var world = TestServer.server().world();
            // Places coal ore at x 4005, z 4005, which lies in chunk 250, 250 (4005 >> 4). Before
            // the toggle the index reports no hidden position there, and after it exactly one.
            world.setType(4005, 20, 4005, org.bukkit.Material.COAL_ORE);
            var chunk = world.getChunkAt(4005 >> 4, 4005 >> 4);
            var index = org.braretec.goatanticheat.detection.HiddenBlockIndex.getInstance();
            assertTrue(index.getHiddenPositionsInChunk(chunk).isEmpty());
            int coal = slotNamed(p, "COAL_ORE");
            // Before the toggle the coal entry's lore carries the "KHÔNG" state.
            assertTrue(shown(p, coal).contains("KHÔNG"), shown(p, coal));
            click(p, coal, "left");
            List<String> hidden = cfg().getStringList("anti_esp_base.hidden_blocks");
            assertTrue(hidden.contains("COAL_ORE"));
            // The saved list must equal its own sorted copy, so the picker writes entries in
            // sorted order.
            assertEquals(hidden.stream().sorted().toList(), hidden, "saved sorted");
            assertEquals(1, index.getHiddenPositionsInChunk(chunk).size());

            // All blocks: more than one page of 45.
            click(p, 49, "left");
            click(p, 10, "left");
            String trang = SmallCaps.of("Trang") + " ";
            assertTrue(shown(p, 48).matches(".*\"" + trang + "1/[2-9]\".*"), shown(p, 48));
            String first = shown(p, 0);
            click(p, 53, "left");
            assertTrue(shown(p, 48).contains(trang + "2/"), shown(p, 48));
            assertFalse(shown(p, 0).equals(first));
            click(p, 45, "left");
            assertEquals(first, shown(p, 0));

            // Search: the menu closes, the word goes in chat (not to the others), the list reopens filtered.
            click(p, 47, "left");
            p.client().chat("diamond");
            TestServer.server().runTicks(2);
            assertFalse(TestServer.received("console").stream().anyMatch(l -> l.contains("diamond")));
            List<String> got = TestServer.received(p.getName());
            // Walks back from the end of the player's log to the last "inventory open" line, so
            // only the reopened menu is read. Within it, in slot lines split on spaces, part 3 is
            // the slot number and part 4 the material. Only content slots below 45 count, and they
            // must list the three diamond materials in this order.
            int open = got.size() - 1;
            while (!got.get(open).startsWith("inventory open")) open--;
            List<String> listed = got.subList(open, got.size()).stream()
                    .filter(l -> l.startsWith("  slot ") && Integer.parseInt(l.split(" ")[3]) < 45).toList();
            assertEquals(List.of("DIAMOND_ORE", "DEEPSLATE_DIAMOND_ORE", "DIAMOND_BLOCK"),
                    listed.stream().map(l -> l.split(" ")[4]).toList(), String.join("\n", listed));
            assertEquals(ConfigGuiHolder.Page.ANTI_ESP_BLOCKS, page(p));
            click(p, slotNamed(p, "DIAMOND_ORE"), "left"); // was hidden: now shown
            assertFalse(cfg().getStringList("anti_esp_base.hidden_blocks").contains("DIAMOND_ORE"));
            // Slot 51 drops the filter, and the full list reappears with the same multi-page
            // pager.
            click(p, 51, "left");
            assertTrue(shown(p, 48).matches(".*\"" + trang + "1/[2-9]\".*"), shown(p, 48));
        } finally {
            // Puts stone back at the test position and writes the saved hidden-block list back.
            TestServer.server().world().setType(4005, 20, 4005, org.bukkit.Material.STONE);
            ConfigManager.getInstance().setAndSave("anti_esp_base.hidden_blocks", before);
        }
    }
}
