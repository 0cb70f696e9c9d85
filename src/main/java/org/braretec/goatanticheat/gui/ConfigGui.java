/*
 * Shows a 54-slot chest menu for editing the plugin configuration in game and handles clicks in
 * it. Each open menu carries a ConfigGuiHolder that stores the current page and selections.
 * onClick cancels the click, passes it to back or route, which change the holder or write config
 * values, and then render clears and redraws the same inventory from the holder and the current
 * config. Changing pages therefore never reopens the inventory. The block search is the exception:
 * askSearch closes the menu and parks the holder in awaitingSearch, and onChat reopens it through
 * show. Every open and close is deferred through later.
 */
package org.braretec.goatanticheat.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.CheckManager;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.config.ConfigPresets;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.AntiEspManager;
import org.braretec.goatanticheat.detection.DetectionProfile;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.util.SmallCaps;

/**
 * GUI cấu hình (/goatac gui, bản Premium). Một inventory 54 ô, gắn {@link ConfigGuiHolder}; đổi
 * trang thì vẽ lại tại chỗ. Mọi thay đổi ghi qua ConfigManager.setAndSave. Ô 49 luôn là "quay lại".
 */
public class ConfigGui implements Listener {

    /**
     * Six rows. The first five rows (slots 0-44, PAGE_SIZE) hold list entries, and the bottom row
     * 45-53 holds controls such as back, the page arrows and search.
     */
    private static final int SIZE = 54;
    private static final int BACK = 49;
    private static final int PAGE_SIZE = 45;
    private static final String TITLE = "§c§l" + SmallCaps.of("goatac") + " §8" + SmallCaps.of("config");
    /**
     * Parallel arrays: CATEGORIES[i] is drawn with CATEGORY_ICONS[i] at CATEGORY_SLOTS[i].
     */
    private static final String[] CATEGORIES = {"Movement", "Combat", "World", "Misc"};
    private static final Material[] CATEGORY_ICONS = {Material.FEATHER, Material.DIAMOND_SWORD,
            Material.GRASS_BLOCK, Material.COMPASS};
    /**
     * Also used for the four Anti-ESP block categories, which line up with BLOCK_CATEGORIES by the
     * same index.
     */
    private static final int[] CATEGORY_SLOTS = {10, 12, 14, 16};
    /**
     * Cycle order for the language button; codes that LanguageManager does not support are skipped
     * when clicked.
     */
    private static final String[] LANGUAGES = {"vi", "en", "ru", "zh", "ko", "es", "th", "ar", "id"};
    /**
     * Preset number is index + 1. Loops stop at whichever is shorter, this array or
     * ConfigPresets.SLOTS.
     */
    private static final int[] PRESET_SLOTS = {29, 31, 33};
    /** Block categories of the Anti-ESP list: ALL, ORE, STORAGE, HIDDEN. */
    private static final String[] BLOCK_CATEGORIES = {"ALL", "ORE", "STORAGE", "HIDDEN"};
    /**
     * Display names, parallel with BLOCK_CATEGORIES and BLOCK_CATEGORY_ICONS.
     */
    private static final String[] BLOCK_CATEGORY_NAMES = {"Tất cả khối", "Quặng", "Rương & spawner", "Đang ẩn"};
    private static final Material[] BLOCK_CATEGORY_ICONS = {Material.STONE, Material.DIAMOND_ORE,
            Material.CHEST, Material.ENDER_CHEST};
    /**
     * Search button on the block-category page; the block list page uses slot 47 for it instead.
     */
    private static final int SEARCH = 31;
    /**
     * Type letters the checks pass to applySensitivity; the code keeps no list of its own, so the
     * keys under checks.&lt;name&gt;.type_sensitivity are added to these.
     */
    private static final Map<String, String> KNOWN_TYPES = Map.ofEntries(
            Map.entry("KillAura", "A B C D E F G H I J K L M N O P Q R S T"),
            Map.entry("AirPlace", "A B C D E"), Map.entry("AirPlaceAllowFlight", "F"), Map.entry("Velocity", "C"),
            Map.entry("KillAuraDualRotation", "X"), Map.entry("KillAuraSilentRotation", "U"),
            Map.entry("KillAuraCadence", "W"), Map.entry("KillAuraSensitivityGrid", "Y"), Map.entry("KillAuraAimLock", "V"),
            Map.entry("AimAssistYawAccel", "P"), Map.entry("AimAssistTemporalReaction", "E"),
            Map.entry("AimAssistCorrelation", "A"), Map.entry("AimAssistSmoothness", "B"), Map.entry("AimAssistJerk", "C"),
            Map.entry("AimAssistGcd", "D"), Map.entry("AimAssistGcdBypass", "F"), Map.entry("AimAssistSustainedLock", "G"),
            Map.entry("AimAssistInvalidPitch", "H"), Map.entry("AimAssistInvalidYaw", "I"),
            Map.entry("AimAssistRepeatedYaw", "J"), Map.entry("AimAssistLargeYaw", "L"),
            Map.entry("AimAssistSmallYaw", "M"), Map.entry("AimAssistSmallPitch", "N"));

    /** One editable value on CHECK_DETAIL: a Boolean default is a toggle, a Number default a stepped value. */
    private record Setting(int slot, String label, String path, Object def, double step, double min) {}

    private final CheckManager checkManager;
    /** Người chơi đang được hỏi từ khoá tìm khối qua chat. */
    private final Map<UUID, ConfigGuiHolder> awaitingSearch = new ConcurrentHashMap<>();

    public ConfigGui(CheckManager checkManager) {
        this.checkManager = checkManager;
    }

    /**
     * Each call builds a new holder, so no page or selection from an earlier session carries over.
     */
    public static void open(Player player, CheckManager checkManager) {
        show(player, new ConfigGuiHolder(), checkManager);
    }

    private static void show(Player player, ConfigGuiHolder holder, CheckManager checkManager) {
        // The holder gets its inventory before render runs, because render draws into
        // holder.getInventory().
        Inventory inv = Bukkit.createInventory(holder, SIZE, TITLE);
        holder.setInventory(inv);
        render(holder, checkManager);
        player.openInventory(inv);
    }

    // ------------------------------------------------------------------ events

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // The menu is recognised by its holder type, not by its title.
        if (!(event.getInventory().getHolder() instanceof ConfigGuiHolder holder)) return;
        // Cancelled before any other test, so no item can be taken or placed, even by clicks in
        // the player's own inventory.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // Clicks in the player's own inventory (below the menu) are cancelled but do nothing.
        if (slot < 0 || slot >= SIZE) return;
        if (slot == BACK) {
            back(player, holder);
        } else {
            route(player, holder, slot, event.isRightClick(), event.isShiftClick());
        }
        // back and askSearch set the inventory to null when the menu is closing; render needs it,
        // so the redraw is skipped.
        if (holder.getInventory() != null) render(holder, checkManager);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        // Drags would otherwise move items into the menu, since they are not click events.
        if (event.getInventory().getHolder() instanceof ConfigGuiHolder) event.setCancelled(true);
    }

    /**
     * LOWEST runs before the other priorities, so the search text is cancelled before later
     * listeners handle it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removing the entry means only the next chat message is taken as a query.
        ConfigGuiHolder holder = awaitingSearch.remove(player.getUniqueId());
        if (holder == null) return;
        event.setCancelled(true);
        String query = event.getMessage().trim();
        // "huy" (huỷ) keeps the previous query.
        if (!query.equalsIgnoreCase("huy") && !query.equalsIgnoreCase("huỷ")) {
            // An empty message clears the query, which makes the list show the whole category
            // again.
            holder.setBlockSearchQuery(query.isEmpty() ? null : query);
        }
        // The result list changes with the query, so paging restarts at the first page.
        holder.setBlockListPage(0);
        holder.setPage(ConfigGuiHolder.Page.ANTI_ESP_BLOCKS);
        // Chat arrives off the server thread; the menu is reopened on the player's own thread.
        later(player, () -> show(player, holder, checkManager));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops a pending search so it does not outlive the player's session.
        awaitingSearch.remove(event.getPlayer().getUniqueId());
    }

    // ------------------------------------------------------------------ navigation

    private static void back(Player player, ConfigGuiHolder holder) {
        // Each page returns to its parent page. MAIN has no parent, and going back from it closes
        // the menu.
        ConfigGuiHolder.Page to = switch (holder.getPage()) {
            case MAIN -> null;
            case CATEGORY, SETTINGS, ANTI_ESP -> ConfigGuiHolder.Page.MAIN;
            case CHECK_DETAIL -> ConfigGuiHolder.Page.CATEGORY;
            case TYPE_LIST -> ConfigGuiHolder.Page.CHECK_DETAIL;
            case ANTI_ESP_BLOCK_CATEGORIES -> ConfigGuiHolder.Page.ANTI_ESP;
            case ANTI_ESP_BLOCKS -> ConfigGuiHolder.Page.ANTI_ESP_BLOCK_CATEGORIES;
        };
        if (to == null) {
            // Clearing the inventory stops onClick from redrawing a menu that is being closed.
            holder.setInventory(null);
            later(player, player::closeInventory);
        } else {
            holder.setPage(to);
        }
    }

    private void route(Player player, ConfigGuiHolder holder, int slot, boolean right, boolean shift) {
        FileConfiguration cfg = cfg();
        switch (holder.getPage()) {
            case MAIN -> {
                // The selected category name is stored in the holder; render and this method look
                // its checks up again from that name.
                for (int i = 0; i < CATEGORY_SLOTS.length; i++) {
                    if (slot == CATEGORY_SLOTS[i]) {
                        holder.setCategory(CATEGORIES[i]);
                        holder.setPage(ConfigGuiHolder.Page.CATEGORY);
                    }
                }
                // Slots 30 and 32 match the settings and Anti-ESP buttons that render draws on
                // MAIN.
                if (slot == 30) holder.setPage(ConfigGuiHolder.Page.SETTINGS);
                if (slot == 32) holder.setPage(ConfigGuiHolder.Page.ANTI_ESP);
            }
            case CATEGORY -> {
                List<Check> checks = checksOf(checkManager, holder.getCategory());
                // render puts check i at slot i of the same sorted list, so the slot is the index;
                // empty slots beyond the list do nothing.
                if (slot >= checks.size()) return;
                Check check = checks.get(slot);
                // A right click opens the detail page. A left click, or any click on a toggle-only
                // check, flips the enabled flag in the config.
                if (right && !check.isToggleOnly()) {
                    holder.setCheckName(check.getName());
                    holder.setPage(ConfigGuiHolder.Page.CHECK_DETAIL);
                } else {
                    boolean now = !check.isEnabled();
                    set("checks." + check.getName() + ".enabled", now);
                    msg(player, (now ? "§a" : "§c") + check.getName() + " §7→ " + onOff(now));
                }
            }
            case CHECK_DETAIL -> {
                String name = holder.getCheckName();
                // Slot 32 is the per-type button, and no Setting uses it, so it is handled before
                // the settings loop.
                if (slot == 32) {
                    holder.setPage(ConfigGuiHolder.Page.TYPE_LIST);
                    return;
                }
                for (Setting s : settingsOf(name)) {
                    if (s.slot() != slot) continue;
                    // The Boolean default is used when the path is missing, so the first click
                    // stores the opposite of the default.
                    if (s.def() instanceof Boolean b) {
                        set(s.path(), !cfg.getBoolean(s.path(), b));
                    } else {
                        // Example: Buffer has step 0.5. A shift+right click gives 0.5 × 5 × -1 =
                        // -2.5, so 5.0 becomes 2.5, and the result never drops below min.
                        double step = s.step() * (shift ? 5 : 1) * (right ? -1 : 1);
                        double v = Math.max(s.min(), cfg.getDouble(s.path(), ((Number) s.def()).doubleValue()) + step);
                        set(s.path(), s.def() instanceof Integer ? (Object) (int) Math.round(v) : (Object) v);
                    }
                }
            }
            case TYPE_LIST -> {
                Check check = find(checkManager, holder.getCheckName());
                List<String> types = typesOf(holder.getCheckName());
                if (check == null || slot >= types.size()) return;
                String t = types.get(slot);
                // Steps are ±5, or ±20 with shift, clamped to 0-100. For example, 90 plus a
                // shift+left click gives 110, which is saved as 100.
                int v = check.getTypeSensitivityPublic(t) + (shift ? 20 : 5) * (right ? -1 : 1);
                set("checks." + check.getName() + ".type_sensitivity." + t, Math.max(0, Math.min(100, v)));
            }
            case SETTINGS -> settingsClick(player, slot, right, shift);
            case ANTI_ESP -> {
                AntiEspManager esp = AntiEspManager.getInstance();
                if (slot == 11) {
                    // Anti-ESP is toggled through its manager rather than through set, and the
                    // message reads the state back after the toggle.
                    esp.setEnabled(!esp.isEnabled());
                    msg(player, "§fAnti-ESP §7→ " + onOff(esp.isEnabled()));
                }
                if (slot == 15) holder.setPage(ConfigGuiHolder.Page.ANTI_ESP_BLOCK_CATEGORIES);
            }
            case ANTI_ESP_BLOCK_CATEGORIES -> {
                for (int i = 0; i < BLOCK_CATEGORIES.length; i++) {
                    // Block categories reuse CATEGORY_SLOTS by index, and a new category always
                    // starts on its first list page.
                    if (slot == CATEGORY_SLOTS[i]) {
                        holder.setBlockCategory(BLOCK_CATEGORIES[i]);
                        holder.setBlockListPage(0);
                        holder.setPage(ConfigGuiHolder.Page.ANTI_ESP_BLOCKS);
                    }
                }
                if (slot == SEARCH) askSearch(player, holder);
            }
            case ANTI_ESP_BLOCKS -> {
                List<Material> blocks = blocksOf(holder);
                int page = holder.getBlockListPage();
                if (slot < PAGE_SIZE) {
                    // Example: on page 2, slot 3 is entry 2 × 45 + 3 = 93 of the filtered list;
                    // slots past the end do nothing.
                    int index = page * PAGE_SIZE + slot;
                    if (index < blocks.size()) AntiEspManager.getInstance().toggleHiddenBlock(blocks.get(index));
                } else if (slot == 45 && page > 0) {
                    holder.setBlockListPage(page - 1);
                } else if (slot == 53 && (page + 1) * PAGE_SIZE < blocks.size()) {
                    holder.setBlockListPage(page + 1);
                } else if (slot == 47) {
                    askSearch(player, holder);
                } else if (slot == 51) {
                    // Clearing the query shows the whole category again, starting at page 0.
                    holder.setBlockSearchQuery(null);
                    holder.setBlockListPage(0);
                }
            }
        }
    }

    private static void settingsClick(Player player, int slot, boolean right, boolean shift) {
        FileConfiguration cfg = cfg();
        if (slot == 10) {
            DetectionProfile[] all = DetectionProfile.values();
            // floorMod wraps both ways; a right click on the first profile moves to the last one.
            int next = Math.floorMod(DetectionProfile.current().ordinal() + (right ? -1 : 1), all.length);
            set("detection.profile", all[next].name());
        } else if (slot == 12) {
            set("general.debug", !cfg.getBoolean("general.debug", false));
        } else if (slot == 14) {
            List<String> langs = new ArrayList<>();
            for (String code : LANGUAGES) if (LanguageManager.isSupported(code)) langs.add(code);
            String cur = LanguageManager.getInstance().getActiveCode();
            // When the active code is not in the list, indexOf is -1, so a left click picks the
            // first language and a right click picks size - 2.
            int next = Math.floorMod(langs.indexOf(cur) + (right ? -1 : 1), langs.size());
            set("messages.language", langs.get(next));
            // The language is reloaded after saving so the new language takes effect straight
            // away.
            LanguageManager.getInstance().reload();
        }
        for (int i = 0; i < PRESET_SLOTS.length && i < ConfigPresets.SLOTS; i++) {
            if (slot != PRESET_SLOTS[i]) continue;
            int p = i + 1;
            // Shift+right deletes, right saves, and left loads. Loading reloads the language
            // because a preset can change it.
            if (shift && right) {
                msg(player, ConfigPresets.delete(p) ? "§a✓ " + SmallCaps.of("Đã xoá preset") + " " + p
                        : "§c✗ " + SmallCaps.of("Preset trống") + " " + p);
            } else if (right) {
                msg(player, ConfigPresets.save(p) ? "§a✓ " + SmallCaps.of("Đã lưu preset") + " " + p
                        : "§c✗ " + SmallCaps.of("Lưu preset lỗi") + " " + p);
            } else if (ConfigPresets.load(p)) {
                LanguageManager.getInstance().reload();
                msg(player, "§a✓ " + SmallCaps.of("Đã nạp preset") + " " + p);
            } else {
                msg(player, "§c✗ " + SmallCaps.of("Preset trống") + " " + p);
            }
        }
    }

    private void askSearch(Player player, ConfigGuiHolder holder) {
        // Gives the reopened list a category when none was picked before the search.
        if (holder.getBlockCategory() == null) holder.setBlockCategory("ALL");
        awaitingSearch.put(player.getUniqueId(), holder);
        // The holder is kept in awaitingSearch while the menu closes; onChat reopens it through
        // show with a fresh inventory.
        holder.setInventory(null);
        later(player, player::closeInventory);
        msg(player, "§e" + SmallCaps.of("Nhập tên khối vào chat") + " §7(" + SmallCaps.of("gõ") + " §fhuy §7"
                + SmallCaps.of("để huỷ") + ")");
    }

    // ------------------------------------------------------------------ rendering

    private static void render(ConfigGuiHolder holder, CheckManager checkManager) {
        Inventory inv = holder.getInventory();
        // Clearing first removes items left over from the previous page before the new page is
        // drawn.
        inv.clear();
        FileConfiguration cfg = cfg();
        boolean main = holder.getPage() == ConfigGuiHolder.Page.MAIN;
        // Slot 49 is drawn on every page; only its label changes, from close on MAIN to back
        // elsewhere.
        inv.setItem(BACK, item(Material.BARRIER, "§c" + SmallCaps.of(main ? "Đóng" : "Quay lại")));
        switch (holder.getPage()) {
            case MAIN -> {
                for (int i = 0; i < CATEGORIES.length; i++) {
                    List<Check> checks = checksOf(checkManager, CATEGORIES[i]);
                    // Counts only checks whose enabled flag is currently on, out of the category's
                    // total.
                    long on = checks.stream().filter(Check::isEnabled).count();
                    inv.setItem(CATEGORY_SLOTS[i], item(CATEGORY_ICONS[i], "§e" + SmallCaps.of(CATEGORIES[i]),
                            "§7" + SmallCaps.of("Đang bật") + ": §f" + on + "/" + checks.size()));
                }
                inv.setItem(30, item(Material.BOOK, "§b" + SmallCaps.of("Cài đặt"),
                        "§7" + SmallCaps.of("Hồ sơ") + ": §f" + DetectionProfile.current().name()));
                inv.setItem(32, item(Material.ENDER_EYE, "§d" + SmallCaps.of("Anti-ESP"),
                        "§7" + SmallCaps.of("Trạng thái") + ": " + onOff(AntiEspManager.getInstance().isEnabled())));
            }
            case CATEGORY -> {
                List<Check> checks = checksOf(checkManager, holder.getCategory());
                // Only the first 45 checks of a category get a slot, since this page has no
                // paging.
                for (int i = 0; i < checks.size() && i < PAGE_SIZE; i++) {
                    Check c = checks.get(i);
                    boolean on = c.isEnabled();
                    inv.setItem(i, item(on ? Material.LIME_DYE : Material.GRAY_DYE, (on ? "§a" : "§c") + c.getName(),
                            "§7" + SmallCaps.of("Trạng thái") + ": " + onOff(on),
                            c.isToggleOnly() ? "§8" + SmallCaps.of("Trái: bật/tắt (chỉ bật/tắt)")
                                    : "§8" + SmallCaps.of("Trái: bật/tắt · Phải: chi tiết")));
                }
            }
            case CHECK_DETAIL -> {
                for (Setting s : settingsOf(holder.getCheckName())) {
                    if (s.def() instanceof Boolean b) {
                        boolean on = cfg.getBoolean(s.path(), b);
                        inv.setItem(s.slot(), item(on ? Material.LIME_DYE : Material.GRAY_DYE, "§e" + s.label(),
                                "§7" + SmallCaps.of("Giá trị") + ": " + onOff(on), "§8" + s.path()));
                    } else {
                        double v = cfg.getDouble(s.path(), ((Number) s.def()).doubleValue());
                        // Integer settings are shown rounded so the display matches what a click
                        // saves.
                        String shown = s.def() instanceof Integer ? String.valueOf((int) Math.round(v)) : fmt(v);
                        inv.setItem(s.slot(), item(Material.PAPER, "§e" + s.label(),
                                "§7" + SmallCaps.of("Giá trị") + ": §f" + shown,
                                "§8" + SmallCaps.of("Trái") + " +" + fmt(s.step()) + " · " + SmallCaps.of("Phải") + " -"
                                        + fmt(s.step()) + " · Shift x5", "§8" + s.path()));
                    }
                }
                inv.setItem(32, item(Material.NAME_TAG, "§b" + SmallCaps.of("Độ nhạy theo type"),
                        "§7" + SmallCaps.of("Số type") + ": §f" + typesOf(holder.getCheckName()).size()));
            }
            case TYPE_LIST -> {
                Check check = find(checkManager, holder.getCheckName());
                List<String> types = typesOf(holder.getCheckName());
                // The placeholder sits at slot 22. Any known type still shows on top of it only
                // when the check exists.
                if (check == null || types.isEmpty()) {
                    inv.setItem(22, item(Material.PAPER, "§7" + SmallCaps.of("Check này không có type_sensitivity")));
                }
                for (int i = 0; check != null && i < types.size() && i < PAGE_SIZE; i++) {
                    inv.setItem(i, item(Material.NAME_TAG, "§eType " + types.get(i),
                            "§7" + SmallCaps.of("Độ nhạy") + ": §f" + check.getTypeSensitivityPublic(types.get(i)),
                            "§8" + SmallCaps.of("Trái +5 · Phải -5 · Shift ±20 (0-100, 80 = mặc định)")));
                }
            }
            case SETTINGS -> {
                inv.setItem(10, item(Material.COMPARATOR, "§e" + SmallCaps.of("Hồ sơ phát hiện"),
                        "§7" + SmallCaps.of("Giá trị") + ": §f" + DetectionProfile.current().name()
                                + " §8(x" + DetectionProfile.current().getMultiplier() + ")",
                        "§8" + SmallCaps.of("Trái: tiếp · Phải: trước")));
                boolean debug = cfg.getBoolean("general.debug", false);
                inv.setItem(12, item(debug ? Material.LIME_DYE : Material.GRAY_DYE, "§e" + SmallCaps.of("Debug"),
                        "§7" + SmallCaps.of("Giá trị") + ": " + onOff(debug)));
                inv.setItem(14, item(Material.WRITABLE_BOOK, "§e" + SmallCaps.of("Ngôn ngữ"),
                        "§7" + SmallCaps.of("Giá trị") + ": §f" + LanguageManager.getInstance().getActiveCode(),
                        "§8" + SmallCaps.of("Trái: tiếp · Phải: trước")));
                // The preset currently in use is drawn with a green name and a "using" line.
                int active = ConfigPresets.active();
                SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT);
                for (int i = 0; i < PRESET_SLOTS.length && i < ConfigPresets.SLOTS; i++) {
                    int p = i + 1;
                    boolean exists = ConfigPresets.exists(p);
                    inv.setItem(PRESET_SLOTS[i], item(exists ? Material.ENCHANTED_BOOK : Material.BOOK,
                            (active == p ? "§a" : "§e") + "Preset " + p,
                            "§7" + SmallCaps.of("Lưu lúc") + ": §f"
                                    + (exists ? date.format(new Date(ConfigPresets.savedAt(p))) : SmallCaps.of("trống")),
                            active == p ? "§a" + SmallCaps.of("Đang dùng") : "§8" + SmallCaps.of("Không dùng"),
                            "§8" + SmallCaps.of("Trái: nạp · Phải: lưu · Shift+Phải: xoá")));
                }
            }
            case ANTI_ESP -> {
                AntiEspManager esp = AntiEspManager.getInstance();
                boolean on = esp.isEnabled();
                inv.setItem(11, item(on ? Material.LIME_DYE : Material.GRAY_DYE, "§d" + SmallCaps.of("Anti-ESP"),
                        "§7" + SmallCaps.of("Giá trị") + ": " + onOff(on),
                        "§7" + SmallCaps.of("Đang theo dõi") + ": §f" + esp.trackedPlayerCount()));
                inv.setItem(15, item(Material.CHEST, "§e" + SmallCaps.of("Khối bị ẩn"),
                        "§7" + SmallCaps.of("Đang ẩn") + ": §f" + esp.getHiddenBlocks().size()));
            }
            case ANTI_ESP_BLOCK_CATEGORIES -> {
                for (int i = 0; i < BLOCK_CATEGORIES.length; i++) {
                    inv.setItem(CATEGORY_SLOTS[i], item(BLOCK_CATEGORY_ICONS[i], "§e" + SmallCaps.of(BLOCK_CATEGORY_NAMES[i]),
                            "§7" + SmallCaps.of("Số khối") + ": §f" + filter(BLOCK_CATEGORIES[i], null).size()));
                }
                inv.setItem(SEARCH, searchItem(holder));
            }
            case ANTI_ESP_BLOCKS -> {
                List<Material> blocks = blocksOf(holder);
                // Page count rounded up, with at least 1 so an empty list shows "1/1". For
                // example, 100 blocks give (100 + 44) / 45 = 3 pages.
                int pages = Math.max(1, (blocks.size() + PAGE_SIZE - 1) / PAGE_SIZE);
                int page = Math.min(holder.getBlockListPage(), pages - 1);
                // The clamped page is written back so route uses the same page. The list can
                // shrink, for example when an entry is unhidden in the HIDDEN category.
                holder.setBlockListPage(page);
                AntiEspManager esp = AntiEspManager.getInstance();
                for (int i = 0; i < PAGE_SIZE && page * PAGE_SIZE + i < blocks.size(); i++) {
                    Material m = blocks.get(page * PAGE_SIZE + i);
                    boolean hidden = esp.isHiddenBlock(m);
                    ItemStack it = item(m, "§f" + m.name(),
                            "§7" + SmallCaps.of("Ẩn") + ": " + (hidden ? "§aCÓ" : "§cKHÔNG"), "§8" + SmallCaps.of("Click để đổi"));
                    ItemMeta meta = it.getItemMeta();
                    // Hidden blocks get the enchantment glint so they stand out in the list.
                    if (meta != null && hidden) {
                        meta.setEnchantmentGlintOverride(true);
                        it.setItemMeta(meta);
                    }
                    inv.setItem(i, it);
                }
                if (page > 0) inv.setItem(45, item(Material.ARROW, "§e" + SmallCaps.of("Trang trước")));
                inv.setItem(47, searchItem(holder));
                // The clear-search button appears only while a query is set; route acts on slot 51
                // either way.
                if (holder.getBlockSearchQuery() != null) {
                    inv.setItem(51, item(Material.GRAY_DYE, "§c" + SmallCaps.of("Xoá tìm kiếm")));
                }
                if (page + 1 < pages) inv.setItem(53, item(Material.ARROW, "§e" + SmallCaps.of("Trang sau")));
                inv.setItem(48, item(Material.PAPER, "§7" + SmallCaps.of("Trang") + " §f" + (page + 1) + "/" + pages));
            }
        }
    }

    private static ItemStack searchItem(ConfigGuiHolder holder) {
        String q = holder.getBlockSearchQuery();
        return item(Material.OAK_SIGN, "§e" + SmallCaps.of("Tìm khối"),
                "§7" + SmallCaps.of("Từ khoá") + ": §f" + (q == null ? "-" : q), "§8" + SmallCaps.of("Click rồi nhập vào chat"));
    }

    private static ItemStack item(Material type, String name, String... lore) {
        ItemStack it = new ItemStack(type);
        ItemMeta meta = it.getItemMeta();
        // Some materials have no item meta; their stack is then returned without a name or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) meta.setLore(List.of(lore));
            it.setItemMeta(meta);
        }
        return it;
    }

    // ------------------------------------------------------------------ data

    private static List<Check> checksOf(CheckManager checkManager, String category) {
        List<Check> out = new ArrayList<>();
        for (Check c : checkManager.getChecks()) {
            // Categories are compared ignoring case. Sorting by name gives route the same order
            // that render used for the same state.
            if (c.getCategory().equalsIgnoreCase(category)) out.add(c);
        }
        out.sort(Comparator.comparing(Check::getName));
        return out;
    }

    private static Check find(CheckManager checkManager, String name) {
        for (Check c : checkManager.getChecks()) if (c.getName().equals(name)) return c;
        return null;
    }

    /** Known type letters of the check plus the keys under its type_sensitivity. */
    private static List<String> typesOf(String checkName) {
        // TreeSet sorts and removes duplicates. Splitting "" gives [""], which is removed next.
        // For example, AimAssistGcd gives D plus any keys under its type_sensitivity.
        java.util.Set<String> out = new java.util.TreeSet<>(List.of(KNOWN_TYPES.getOrDefault(checkName, "").split(" ")));
        out.remove("");
        ConfigurationSection sec = cfg().getConfigurationSection("checks." + checkName + ".type_sensitivity");
        if (sec != null) out.addAll(sec.getKeys(false));
        return new ArrayList<>(out);
    }

    private static List<Setting> settingsOf(String n) {
        FileConfiguration cfg = cfg();
        String c = "checks." + n + ".";
        String p = "punishment.per_check." + n + ".";
        // Alert interval, kick and ban defaults are read from the global config at each call, so
        // an unset per-check value shows the global one.
        return List.of(
                new Setting(10, "Bật", c + "enabled", true, 0, 0),
                new Setting(11, "VL threshold", c + "vl_threshold", 20.0, 1, 0),
                new Setting(12, "Confirmations", c + "confirmations", 1, 1, 1),
                new Setting(13, "Buffer", c + "buffer", 5.0, 0.5, 0),
                new Setting(14, "Alert interval (ms)", c + "alert_interval_ms",
                        cfg.getDouble("alerts.default_alert_interval_ms", 0), 100, 0),
                new Setting(15, "Kick VL", p + "kick_vl", cfg.getDouble("punishment.kick_vl", 50.0), 1, 0),
                new Setting(16, "Ban VL", p + "ban_vl", cfg.getDouble("punishment.ban_vl", 120.0), 1, 0),
                new Setting(28, "Prevention", c + "prevention.enabled", true, 0, 0),
                new Setting(29, "Prevention: cancel", c + "prevention.cancel", true, 0, 0),
                new Setting(30, "Prevention: setback", c + "prevention.setback", true, 0, 0));
    }

    private static List<Material> blocksOf(ConfigGuiHolder holder) {
        // No category selected means all blocks.
        String category = holder.getBlockCategory() == null ? "ALL" : holder.getBlockCategory();
        return filter(category, holder.getBlockSearchQuery());
    }

    /** Placeable blocks of one category whose name contains the query (spaces match '_'). */
    private static List<Material> filter(String category, String query) {
        // The query is upper-cased and spaces become underscores, so "diamond ore" matches
        // DIAMOND_ORE and DEEPSLATE_DIAMOND_ORE.
        String q = query == null ? null : query.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        java.util.Set<Material> hidden = AntiEspManager.getInstance().getHiddenBlocks();
        List<Material> out = new ArrayList<>();
        for (Material m : Material.values()) {
            String name = m.name();
            // Only materials that are both a block and an item are listed, leaving out air and
            // LEGACY_ materials.
            if (!m.isBlock() || !m.isItem() || m.isAir() || name.startsWith("LEGACY_")) continue;
            if (q != null && !name.contains(q)) continue;
            boolean keep = switch (category) {
                case "ORE" -> name.endsWith("_ORE") || m == Material.ANCIENT_DEBRIS;
                case "STORAGE" -> name.contains("CHEST") || name.contains("SHULKER_BOX") || name.equals("BARREL")
                        || name.equals("HOPPER") || name.equals("DISPENSER") || name.equals("DROPPER")
                        || name.equals("SPAWNER");
                case "HIDDEN" -> hidden.contains(m);
                // An unknown category name keeps every material, like ALL.
                default -> true;
            };
            if (keep) out.add(m);
        }
        return out;
    }

    // ------------------------------------------------------------------ small helpers

    private static FileConfiguration cfg() {
        return ConfigManager.getInstance().getConfig();
    }

    private static void set(String path, Object value) {
        // Every menu change to the config goes through here, so each click is saved immediately.
        ConfigManager.getInstance().setAndSave(path, value);
    }

    private static String onOff(boolean on) {
        return on ? "§aBẬT" : "§cTẮT";
    }

    private static String fmt(double v) {
        // Whole numbers print without decimals; others are rounded to two places. So 20.0 gives
        // "20", 2.5 gives "2.5" and 0.333 gives "0.33".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
    }

    private static void msg(Player player, String text) {
        player.sendMessage(AlertStyle.legacyPrefix() + text);
    }

    /** Mở/đóng inventory ngay trong sự kiện click là không an toàn, nên dời sang tick sau. */
    private static void later(Player player, Runnable task) {
        // Runs the task on the player's own entity scheduler with no delay, which also moves the
        // chat-thread reopen off the async thread.
        GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, task, null, 0L);
    }
}
