package org.braretec.goatanticheat.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One {@link PlayerData} per player. Packet threads (ProtocolLib, PacketEvents) and the main
 * thread read it at the same time, so the map is concurrent and entries are created atomically.
 */
public final class DataManager {

    private static final DataManager INSTANCE = new DataManager();

    private final Map<UUID, PlayerData> data = new ConcurrentHashMap<>();

    private DataManager() {
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** Never null: the entry is created on first use (also for offline players, e.g. a crystal owner). */
    public PlayerData getData(UUID uuid) {
        return data.computeIfAbsent(uuid, PlayerData::new);
    }

    // Xoá dữ liệu khi người chơi thoát.
    public void remove(UUID uuid) {
        data.remove(uuid);
    }
}
