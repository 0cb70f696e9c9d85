package org.braretec.goatanticheat.check.combat.autototem;

/**
 * Estados possíveis do ciclo de um totem por jogador.
 */
public enum AutoTotemState {
    /** Estado de repouso. Aguardando um totem pop. */
    IDLE,

    /** Totem estourou nas mãos do jogador. Iniciando check. */
    POPPED,

    /** Aguardando refill durante a janela de check dinâmica. */
    WAITING,

    /** Refill detectado. Analisando delta de tempo. */
    REFILL_DETECTED,

    /** Delta abaixo do mínimo humano. Flag aplicado. */
    FLAGGED,

    /** Janela de check expirou sem refill. Retornar ao IDLE discretamente. */
    EXPIRED
}
