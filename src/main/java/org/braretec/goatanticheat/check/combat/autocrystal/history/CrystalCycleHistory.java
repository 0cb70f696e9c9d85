package org.braretec.goatanticheat.check.combat.autocrystal.history;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Janela deslizante dos ciclos de cristal completos.
 *
 * Este buffer mantém os WINDOW_SIZE ciclos mais recentes por jogador. Cada ciclo é um
 * snapshot imutável dos tempos e métricas relevantes do ciclo.
 */
public class CrystalCycleHistory {

    public static final int WINDOW_SIZE = 20;

    private final Map<UUID, Deque<CrystalCycleSnapshot>> historyByPlayer = new ConcurrentHashMap<>();

    public void record(UUID playerId, CrystalCycleSnapshot snapshot) {
        Deque<CrystalCycleSnapshot> deque = historyByPlayer.computeIfAbsent(
                playerId, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The oldest snapshot is evicted first, so each player's deque never exceeds 20 entries.
        if (deque.size() >= WINDOW_SIZE) {
            deque.pollFirst();
        }
        deque.addLast(snapshot);
    }

    public Deque<CrystalCycleSnapshot> getHistory(UUID playerId) {
        // An unknown player gets a new empty deque that is not stored, so adding to it records
        // nothing.
        return historyByPlayer.getOrDefault(playerId, new ArrayDeque<>());
    }

    public void clear(UUID playerId) {
        // Drops the whole history. The next record starts from empty.
        historyByPlayer.remove(playerId);
    }
}
