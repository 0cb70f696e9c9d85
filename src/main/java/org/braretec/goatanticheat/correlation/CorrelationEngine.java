package org.braretec.goatanticheat.correlation;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.braretec.goatanticheat.config.ConfigManager;

/**
 * Động cơ TƯƠNG QUAN: phát một cảnh báo tổng hợp khi một người chơi kích hoạt
 * nhiều check thuộc nhiều NHÓM (movement, aim, combat, world...) trong một cửa
 * sổ thời gian trượt.
 */
public final class CorrelationEngine {

    /**
     * A single shared instance, so the event window and cooldown for a player are the same
     * whichever caller reports the check.
     */
    private static final CorrelationEngine INSTANCE = new CorrelationEngine();

    public static CorrelationEngine getInstance() {
        return INSTANCE;
    }

    private CorrelationEngine() {
    }

    /**
     * The group is resolved once at record time and stored, so the window loops never look it up
     * again.
     */
    private record Ev(long ms, String check, String group) {
    }

    private final Map<UUID, ArrayDeque<Ev>> evs = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastFire = new ConcurrentHashMap<>();

    /** Các check không được tính vào tương quan. */
    private static final Set<String> IGNORE = Set.of("ClientBrand", "XrayESP");

    /** Check mạng: không được tính vào cụm; khi trong cửa sổ có một check
     *  mạng thì các check MOVE cũng bị bỏ qua. */
    private static final Set<String> NETWORK = Set.of("FakeLag", "PacketTimer");

    private static final Set<String> MOVE = Set.of("Fly", "Speed", "Step", "Spider", "FastClimb", "AirJump",
            "SnowWalking", "CrawlHitbox", "Phase", "NoFall", "Glide", "ElytraFly", "BoatFly", "EnderPearlClip",
            "SafeWalk", "Jesus", "Satan");
    private static final Set<String> AIM = Set.of("KillAura", "KillauraLegit", "AimAssist", "AimSnap", "AutoBowAim",
            "InvalidRotation");
    private static final Set<String> COMBAT = Set.of("MultiAura", "Reach", "Hitbox", "Criticals", "FastAttack",
            "NoSwing", "DoubleClick", "MaceKill", "NoSlowCombat", "Velocity", "TPAura", "InventoryAttack", "AttackWhileUsing",
            "AutoTotem", "AuraCrystal", "AutoAnchor", "BedAura", "AutoClick");
    private static final Set<String> WORLD = Set.of("Scaffold", "AirPlace", "PlaceValidity", "FastPlace", "FastBreak",
            "AutoTool", "BlockReach", "AutoFish", "FastBow", "FastUse");

    /**
     * NETWORK is tested first. Any name not in a set becomes OTHER, which still counts as a group
     * toward min_groups.
     */
    static String groupOf(String check) {
        if (NETWORK.contains(check)) return "NETWORK";
        if (MOVE.contains(check)) return "MOVE";
        if (AIM.contains(check)) return "AIM";
        if (COMBAT.contains(check)) return "COMBAT";
        if (WORLD.contains(check)) return "WORLD";
        return "OTHER";
    }

    /**
     * Ghi nhận một lần kích hoạt check và trả về chuỗi mô tả cụm nếu cụm đã
     * vượt ngưỡng và hết cooldown (khi đó các check của cụm được thêm vào
     * {@code involved} nếu khác null), ngược lại trả null.
     */
    public String record(UUID id, String check, Set<String> involved) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        if (!cfg.getBoolean("correlation.enabled", true)) return null;
        if (IGNORE.contains(check)) return null;

        long now = System.currentTimeMillis();
        long window = cfg.getLong("correlation.window_seconds", 30) * 1000L;
        // The map is concurrent but the deque is not, so every read and write of q happens inside
        // synchronized (q).
        ArrayDeque<Ev> q = evs.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Insertion order is kept for the message text, and a check that fires repeatedly counts
        // once toward min_checks.
        Set<String> checks = new LinkedHashSet<>();
        Set<String> groups = new HashSet<>();
        synchronized (q) {
            q.addLast(new Ev(now, check, groupOf(check)));
            while (!q.isEmpty() && q.peekFirst().ms() < now - window) q.pollFirst();
            boolean net = false;
            // A single NETWORK event anywhere in the window hides every MOVE event in it, not only
            // MOVE events near it.
            for (Ev e : q) if (e.group().equals("NETWORK")) { net = true; break; }
            for (Ev e : q) {
                if (net && e.group().equals("MOVE")) continue;
                if (e.group().equals("NETWORK")) continue;
                checks.add(e.check());
                groups.add(e.group());
            }
        }
        if (checks.size() < cfg.getInt("correlation.min_checks", 3)) return null;
        if (groups.size() < cfg.getInt("correlation.min_groups", 2)) return null;

        // The cooldown clock starts only when a cluster fires. Below-threshold calls never touch
        // lastFire.
        long cd = cfg.getLong("correlation.cooldown_seconds", 30) * 1000L;
        boolean[] fire = {false};
        lastFire.compute(id, (k, lf) -> {
            if (lf != null && now - lf < cd) return lf;
            fire[0] = true;
            return now;
        });
        if (!fire[0]) return null;
        if (involved != null) involved.addAll(checks);
        return checks.size() + " check / " + groups.size() + " nhóm trong " + (window / 1000) + "s: "
                + String.join(" + ", checks);
    }

    /**
     * Both maps must be cleared together, or a returning player would inherit an old window or
     * cooldown.
     */
    public void clear(UUID id) {
        evs.remove(id);
        lastFire.remove(id);
    }
}
