package org.braretec.goatanticheat.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Start-up banner in the console and the "#" box header on the plug-in's YAML files. */
public final class GoatBanner {

    private static final String[] ART = {
            "   ____             _      _    ____ ",
            "  / ___| ___   __ _| |_   / \\  / ___|",
            " | |  _ / _ \\ / _` | __| / _ \\| |    ",
            " | |_| | (_) | (_| | |_ / ___ \\ |___ ",
            "  \\____|\\___/ \\__,_|\\__/_/   \\_\\____|",
    };

    private static final String BOX_TOP = "# ╔";
    private static final String BOX_BOTTOM = "# ╚";

    private GoatBanner() {
    }

    public static void printToConsole(Plugin plugin) {
        String version = plugin.getDescription().getVersion();
        Bukkit.getConsoleSender().sendMessage("");
        for (String line : ART) {
            Bukkit.getConsoleSender().sendMessage("§e" + line);
        }
        Bukkit.getConsoleSender().sendMessage("§7  " + plugin.getName() + " §fv" + version
                + " §8» §7" + SmallCaps.of("anticheat") + " §7đang khởi động...");
        Bukkit.getConsoleSender().sendMessage("");
    }

    /**
     * Puts the box header at the top of {@code file}. YamlConfiguration.save drops comments, so
     * callers re-apply it after every save; an existing box (also one with an older version) is
     * replaced, so running it twice changes nothing. A missing file is left alone. Never throws.
     */
    public static void ensureFileHeader(Plugin plugin, File file) {
        try {
            if (file == null || !file.isFile()) return;
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            int bodyStart = 0;
            if (!lines.isEmpty() && lines.get(0).startsWith(BOX_TOP)) {
                // Bỏ khung cũ (tới dòng "# ╚") và một dòng trống ngay sau nó.
                int end = 0;
                while (end < lines.size() && !lines.get(end).startsWith(BOX_BOTTOM)) end++;
                if (end < lines.size()) {
                    bodyStart = end + 1;
                    if (bodyStart < lines.size() && lines.get(bodyStart).isEmpty()) bodyStart++;
                }
            }
            List<String> out = new ArrayList<>(header(plugin, file.getName()));
            out.add("");
            out.addAll(lines.subList(bodyStart, lines.size()));
            if (!out.equals(lines)) {
                Files.write(file.toPath(), out, StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Không ghi được header cho " + file, e);
        }
    }

    private static List<String> header(Plugin plugin, String fileName) {
        String[] texts = {
                plugin.getName() + " v" + plugin.getDescription().getVersion(),
                fileName,
        };
        int width = 0;
        for (String t : texts) width = Math.max(width, t.length());
        width += 4;
        List<String> box = new ArrayList<>();
        box.add(BOX_TOP + "═".repeat(width) + "╗");
        for (String t : texts) {
            box.add("# ║  " + t + " ".repeat(width - 2 - t.length()) + "║");
        }
        box.add(BOX_BOTTOM + "═".repeat(width) + "╝");
        return box;
    }
}
