package org.braretec.goatanticheat.packet;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerPriority;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Điểm nối duy nhất với PACKETEVENTS.
 *
 * <p>Đăng ký GoatPacketListener (ghi packet history rotation + interaction vào
 * PlayerData) trong try/catch: nếu đăng ký listener thất bại, plugin đánh dấu
 * không active và chỉ ghi cảnh báo thay vì crash cả anticheat.
 */
public final class GoatPacketEventsBootstrap {

    /**
     * Volatile so that threads calling isActive see the value written by load.
     */
    private static volatile boolean active = false;

    private GoatPacketEventsBootstrap() {}

    public static void load(JavaPlugin plugin) {
        try {
            PacketEvents.getAPI().getEventManager().registerListener(
                    new GoatPacketListener(), PacketListenerPriority.NORMAL);
            active = true;
            plugin.getLogger().info("[GoatAC] PacketEvents phát hiện - đã đăng ký packet listener (rotation/dig/place packet history cho PlayerData).");
        } catch (Throwable t) {
            // Throwable also catches linkage errors from a PacketEvents build that does not match.
            // The flag stays false, and only the packet-based checks are off.
            active = false;
            plugin.getLogger().warning("[GoatAC] PacketEvents có mặt nhưng đăng ký listener thất bại - check dùng packet sẽ TẮT, check Bukkit hiện có vẫn chạy bình thường. Lỗi: " + t);
        }
    }

    public static boolean isActive() { return active; }
}
