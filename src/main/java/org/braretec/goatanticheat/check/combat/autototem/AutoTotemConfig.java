package org.braretec.goatanticheat.check.combat.autototem;

import org.braretec.goatanticheat.config.ConfigManager;

/**
 * Configuração centralizada do AutoTotem.
 * Cada valor é lido do config a cada chamada, com um default.
 */
public final class AutoTotemConfig {

    private AutoTotemConfig() {}

    /**
     * Each getter reads the config on every call, so changed values apply on the next call.
     */
    public static double getMaxRefillMs() {
        return ConfigManager.getInstance().getConfig()
                .getDouble("checks.AutoTotem.max_refill_ms", 150.0);
    }

    public static double getVlThreshold() {
        return ConfigManager.getInstance().getConfig()
                .getDouble("checks.AutoTotem.vl_threshold", 3.0);
    }

    public static double getDecay() {
        return ConfigManager.getInstance().getConfig()
                .getDouble("checks.AutoTotem.decay", 0.5);
    }

    /**
     * Read as a double and truncated to long, so 2000.9 becomes 2000.
     */
    public static long getCooldownMs() {
        return (long) ConfigManager.getInstance().getConfig()
                .getDouble("checks.AutoTotem.cooldown_ms", 2000.0);
    }

    /**
     * Número de ticks para verificar se o refill aconteceu após o pop.
     * Default: 10 ticks = 500ms.
     */
    public static long getCheckTicks() {
        // At 20 TPS a tick is 50 ms, so 10 ticks are 500 ms. Fractional values are truncated.
        return (long) ConfigManager.getInstance().getConfig()
                .getDouble("checks.AutoTotem.check_ticks", 10.0);
    }

    /**
     * Intervalo em ticks entre verificações dentro da janela de check.
     * Default: 2 ticks (100ms).
     */
    public static long getCheckInterval() {
        // The default of 2 ticks is 100 ms. Truncation makes values below 1 become 0.
        return (long) ConfigManager.getInstance().getConfig()
                .getDouble("checks.AutoTotem.check_interval_ticks", 2.0);
    }

    /**
     * Delta mínimo em ms entre POP e REFILL. Default: 5ms.
     */
    public static long getMinDeltaMs() {
        // Truncated like the others, so 5.9 becomes 5.
        return (long) ConfigManager.getInstance().getConfig()
                .getDouble("checks.AutoTotem.min_delta_ms", 5.0);
    }
}
