package org.braretec.goatanticheat.check.combat.autototem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.braretec.goatanticheat.scheduler.GoatScheduledTask;

/**
 * Estado mutável de um jogador dentro do ciclo do AutoTotem.
 */
public final class PlayerTotemState {

    /** Estado atual da máquina de estados. */
    public final AtomicReference<AutoTotemState> state = new AtomicReference<>(AutoTotemState.IDLE);

    /**
     * Nano-timestamp do pop do totem.
     * timestamp = System.nanoTime().
     * 0 = sem pop ativo.
     */
    public final AtomicLong popNano = new AtomicLong(0L);

    /**
     * Nano-timestamp até quando o cooldown pós-flag está ativo.
     * 0 = sem cooldown.
     */
    public final AtomicLong cooldownUntilNano = new AtomicLong(0L);

    /**
     * Contador de ticks dentro da janela de check.
     */
    public int checkTick = 0;

    /**
     * Tarefa de tick contínuo do scheduler — apenas uma por jogador.
     */
    public GoatScheduledTask schedulerTask = null;

    /**
     * Se o refill via pacote foi detectado durante o check.
     */
    public volatile boolean packetRefillDetected = false;

    /** Timestamp em nanos do último WindowClick recebido. */
    public volatile long lastWindowClickNano = 0L;

    /**
     * Histórico de intervalos pop→refill em ms para análise de consistência (CoV).
     */
    public final Deque<Long> refillHistoryMs = new ArrayDeque<>();
}
