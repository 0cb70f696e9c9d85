package org.braretec.goatanticheat.blackbox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;

/**
 * Hộp đen: luôn ghi lại diễn biến gần đây của mỗi người chơi; khi một check
 * flag, ghi cả window đó ra 1 file có dấu thời gian để xem lại sau.
 *
 * <ul>
 *   <li>{@link #onFlag} tự bọc try/catch toàn bộ — ghi file là việc phụ, lỗi
 *       được bỏ qua im lặng.</li>
 *   <li>onFlag chụp window xong mới ghi file ở luồng phụ để không gây lag.</li>
 * </ul>
 */
public final class BlackBox implements Listener {

    /**
     * Eager singleton: the per-player buffers live only in this instance, so note() and onFlag()
     * always work on the same data.
     */
    private static final BlackBox INSTANCE = new BlackBox();
    public static BlackBox getInstance() { return INSTANCE; }

    /**
     * ms is the wall-clock time of the note() call; onFlag later prints it as an offset from the
     * flag time.
     */
    private record Entry(long ms, String text) {}

    /**
     * One deque per player, created on first note(). The map is concurrent but the deque is not,
     * so every read or write of a deque happens inside synchronized(q).
     */
    private final Map<UUID, ArrayDeque<Entry>> buf = new ConcurrentHashMap<>();
    /** Move gate riêng: move thì phải gate riêng vì sự kiện tới liên tục. */
    private final Map<UUID, Long> lastMove = new ConcurrentHashMap<>();
    /** Giới hạn tần suất ghi file theo check/người. */
    private final Map<String, Long> lastDump = new ConcurrentHashMap<>();

    /**
     * Hard cap per player, whatever the window. Moves are gated to one per 40 ms, so 10 s of
     * movement alone is at most 250 lines; the rest leaves room for other events.
     */
    private static final int MAX_ENTRIES = 700;
    /**
     * At most 25 MOVE lines per second per player (1000 / 40).
     */
    private static final long MOVE_GAP_MS = 40;

    private BlackBox() {}

    private boolean enabled() { return ConfigManager.getInstance().getConfig().getBoolean("blackbox.enabled", true); }
    /**
     * Config value is in seconds and is returned in ms, e.g. 10 -> 10000.
     */
    private long windowMs() { return 1000L * ConfigManager.getInstance().getConfig().getLong("blackbox.window_seconds", 10); }

    /** Ghi 1 dòng vào hộp đen (nút nguồn: chỉ ghi khi blackbox.enabled). */
    public void note(Player p, String text) {
        if (p == null || !enabled()) return;
        long now = System.currentTimeMillis();
        ArrayDeque<Entry> q = buf.computeIfAbsent(p.getUniqueId(), u -> new ArrayDeque<>());
        // Entries older than this cut-off are trimmed from the front of the deque.
        long cut = now - windowMs();
        // Append first, then trim from the oldest end until both the size cap and the time window
        // hold.
        synchronized (q) {
            q.addLast(new Entry(now, text));
            while (!q.isEmpty() && (q.size() > MAX_ENTRIES || q.peekFirst().ms() < cut)) q.pollFirst();
        }
    }

    private static String pos(Location l) {
        return String.format("%.2f %.2f %.2f", l.getX(), l.getY(), l.getZ());
    }

    // ── Ghi chép: mọi dòng đều đi qua note(), vốn chỉ ghi khi tính năng bật ──

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent e) {
        // Checked before the gate so a disabled box doesn't keep updating lastMove.
        if (!enabled()) return; // chỉ ghi sự kiện khi blackbox.enabled
        Player p = e.getPlayer();
        long now = System.currentTimeMillis();
        Long last = lastMove.get(p.getUniqueId());
        // The gate also sees cancelled moves (ignoreCancelled = false). A move dropped here does
        // not advance the timestamp.
        if (last != null && now - last < MOVE_GAP_MS) return; // throttle gate riêng cho move
        lastMove.put(p.getUniqueId(), now);
        Location t = e.getTo();
        // The gate timestamp has already been advanced even when getTo() is null.
        if (t == null) return;
        note(p, String.format("MOVE %s yaw=%.1f pitch=%.1f g=%d sp=%d sn=%d gl=%d",
                pos(t), t.getYaw(), t.getPitch(),
                p.isOnGround() ? 1 : 0, p.isSprinting() ? 1 : 0,
                p.isSneaking() ? 1 : 0, p.isGliding() ? 1 : 0));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHit(EntityDamageByEntityEvent e) {
        // Only player attackers are recorded. dist is between the attacker's and the target's
        // locations at this moment.
        if (!(e.getDamager() instanceof Player p)) return;
        double d = p.getLocation().distance(e.getEntity().getLocation());
        // MONITOR also sees events cancelled by other handlers, so the cancelled state is written
        // out.
        note(p, String.format("ATTACK %s dist=%.2f dmg=%.1f cancelled=%d",
                e.getEntity().getType(), d, e.getDamage(), e.isCancelled() ? 1 : 0));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlace(BlockPlaceEvent e) {
        note(e.getPlayer(), "PLACE " + e.getBlockPlaced().getType() + " at "
                + e.getBlockPlaced().getX() + " " + e.getBlockPlaced().getY() + " " + e.getBlockPlaced().getZ()
                + " against=" + e.getBlockAgainst().getType()
                + " cancelled=" + (e.isCancelled() ? 1 : 0));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBreak(BlockBreakEvent e) {
        note(e.getPlayer(), "BREAK " + e.getBlock().getType() + " at "
                + e.getBlock().getX() + " " + e.getBlock().getY() + " " + e.getBlock().getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHeld(PlayerItemHeldEvent e) {
        note(e.getPlayer(), "HELD " + e.getPreviousSlot() + "->" + e.getNewSlot());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInv(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        note(p, "INVCLICK slot=" + e.getRawSlot() + " type=" + e.getClick());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTp(PlayerTeleportEvent e) {
        note(e.getPlayer(), "TELEPORT " + e.getCause() + " -> " + (e.getTo() == null ? "?" : pos(e.getTo())));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSprint(PlayerToggleSprintEvent e) {
        note(e.getPlayer(), "SPRINT " + e.isSprinting());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSneak(PlayerToggleSneakEvent e) {
        note(e.getPlayer(), "SNEAK " + e.isSneaking());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the buffer and the move gate on quit.
        buf.remove(e.getPlayer().getUniqueId());
        lastMove.remove(e.getPlayer().getUniqueId());
    }

    /** Flag → chụp window hiện tại thành 1 file. Bọc try/catch: mọi lỗi đều nuốt. */
    public void onFlag(Player p, String check, String type, String details, double vl) {
        // blackbox.enabled=false tắt toàn bộ việc chụp hộp đen.
        if (!enabled()) return;
        try {
            FileConfiguration cfg = ConfigManager.getInstance().getConfig();
            long now = System.currentTimeMillis();
            // Gate key is player + check, so different checks on the same player are rate-limited
            // independently.
            String key = p.getUniqueId() + ":" + check;
            // Chỉ gate tần suất dump theo chính check đó của người chơi đó.
            // Correlation (type=Correlation nguyên văn) được bỏ qua gate.
            long gap = cfg.getLong("blackbox.min_gap_ms", 10_000);
            Long last = lastDump.get(key);
            boolean corr = "Correlation".equals(type);
            // Correlation flags always dump. Other flags within min_gap_ms of the last dump for
            // the same key only leave a FLAG line in the buffer and do not restart the gap.
            // Example with 10000: a flag 3 s after a dump is noted, not written.
            if (!corr && last != null && now - last < gap) {
                // Vẫn ghi 1 dòng vào buffer để dump sau có ngữ cảnh.
                note(p, "FLAG " + check + (type == null ? "" : " | " + type) + " (không chụp: trong " + gap + "ms)");
                return;
            }
            // Stored before the file is written, so a failed write still counts toward the gap.
            lastDump.put(key, now);
            // Noted before the snapshot, so the file ends with the flag line itself, near +0.000s.
            note(p, String.format("FLAG %s%s vl=%.1f %s", check, type == null || type.isBlank() ? "" : " | " + type, vl, details == null ? "" : details));
            ArrayDeque<Entry> q = buf.get(p.getUniqueId());
            if (q == null) return;
            List<Entry> snap;
            // Copy under the lock so the async writer never touches the live deque.
            synchronized (q) { snap = new ArrayList<>(q); }
            // Header and file name are built on the calling thread. The async task captures only
            // these prepared values.
            String header = "GoatAC BlackBox\nplayer=" + p.getName() + " uuid=" + p.getUniqueId()
                    + "\ncheck=" + check + " type=" + type + " vl=" + String.format("%.1f", vl)
                    + "\nping=" + p.getPing() + "ms"
                    + "\ndetails=" + details
                    + "\nwindow=" + windowMs() / 1000 + "s, t=0 là lúc flag, âm = trước đó\n----\n";
            int maxFiles = cfg.getInt("blackbox.max_files", 200);
            // Format is player_yyyyMMdd-HHmmss_check[-type].txt, with non-alphanumerics stripped
            // from type only. Two dumps with the same player, check and type in the same second
            // get the same name, and the later one overwrites the earlier. list() relies on the
            // "player_" prefix.
            String name = p.getName() + "_"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(now)) + "_"
                    + check + (type == null || type.isBlank() ? "" : "-" + type.replaceAll("[^A-Za-z0-9]", ""))
                    + ".txt";
            File dir = new File(GoatAntiCheat.getInstance().getDataFolder(), "blackbox");
            // Ghi file ở luồng phụ để không ảnh hưởng tick.
            CompletableFuture.runAsync(() -> {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    StringBuilder sb = new StringBuilder(header);
                    for (Entry en : snap) {
                        // Mỗi dòng: "-1.234s  MOVE ..." — thời gian tương đối so với lúc flag.
                        sb.append(String.format("%+.3fs  %s%n", (en.ms() - now) / 1000.0, en.text()));
                    }
                    Files.writeString(new File(dir, name).toPath(), sb.toString(), StandardCharsets.UTF_8);
                    // Keeps only the newest maxFiles .txt files by modification time. Example: 203
                    // files with a limit of 200 deletes the 3 oldest.
                    File[] all = dir.listFiles((d, n) -> n.endsWith(".txt"));
                    if (all != null && all.length > maxFiles) {
                        Arrays.sort(all, Comparator.comparingLong(File::lastModified));
                        for (int i = 0; i < all.length - maxFiles; i++) all[i].delete();
                    }
                } catch (Throwable t) {
                    GoatAntiCheat.getInstance().getLogger().warning("BlackBox ghi file lỗi: " + t);
                }
            });
        } catch (Throwable ignored) {
            // Best-effort hoàn toàn: lỗi ghi chép bị bỏ qua.
        }
    }

    // ── Đọc ngược ──

    /** Tên file chụp gần nhất của 1 người chơi (null = tất cả). */
    public List<String> list(String player, int max) {
        File dir = new File(GoatAntiCheat.getInstance().getDataFolder(), "blackbox");
        // Case-insensitive name, then the underscore and the capture's timestamp, so "Bob" matches
        // neither files of "Bobby" nor of "Bob_X".
        String own = player == null ? null
                : java.util.regex.Pattern.quote(player.toLowerCase()) + "_\\d{8}-\\d{6}_.*";
        File[] all = dir.listFiles((d, n) ->
                n.endsWith(".txt") && (own == null || n.toLowerCase().matches(own)));
        List<String> out = new ArrayList<>();
        // listFiles returns null when the folder doesn't exist yet.
        if (all == null) return out;
        // Newest first.
        Arrays.sort(all, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = 0; i < Math.min(max, all.length); i++) out.add(all[i].getName());
        return out;
    }

    /** Đọc các dòng cuối của 1 file chụp. Chặn path traversal: chỉ chấp nhận tên file đơn. */
    public List<String> read(String file, int maxLines) {
        // Any separator or ".." is rejected, so only files directly inside the blackbox folder can
        // resolve.
        if (file.contains("/") || file.contains("\\") || file.contains("..")) return List.of("Tên file không hợp lệ.");
        File f = new File(new File(GoatAntiCheat.getInstance().getDataFolder(), "blackbox"), file);
        if (!f.isFile()) return List.of("Không thấy file.");
        try {
            List<String> l = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            // Returns the last maxLines lines, e.g. 120 lines with maxLines 50 gives lines 71-120.
            return l.size() > maxLines ? l.subList(Math.max(0, l.size() - maxLines), l.size()) : l;
        } catch (Exception ex) {
            return List.of("Đọc lỗi: " + ex.getMessage());
        }
    }
}
