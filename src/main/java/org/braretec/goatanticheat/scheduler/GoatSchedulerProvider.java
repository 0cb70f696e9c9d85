package org.braretec.goatanticheat.scheduler;

import java.util.logging.Logger;

/**
 * Detects once, at first use, whether the server is running regular Paper or
 * Folia and hands back the matching {@link GoatScheduler}. Detection looks up
 * Folia's marker class with {@code Class.forName} instead of matching the
 * server name.
 */
public final class GoatSchedulerProvider {

    private static volatile GoatScheduler instance;
    private static volatile boolean folia;

    private GoatSchedulerProvider() {
    }

    /** Lazily detect + cache the scheduler for this server. Safe to call from any thread. */
    public static GoatScheduler get() {
        // Fast path: once set, instance is returned without taking the lock.
        GoatScheduler current = instance;
        if (current != null) {
            return current;
        }
        synchronized (GoatSchedulerProvider.class) {
            if (instance == null) {
                // folia is written before instance, so any thread that sees a non-null instance
                // also sees the matching folia value.
                folia = detectFolia();
                instance = folia ? new FoliaScheduler() : new PaperScheduler();
            }
            return instance;
        }
    }

    public static boolean isFolia() {
        get();
        return folia;
    }

    /** Log which scheduler this server resolved to. */
    public static void logDetectionResult(Logger logger) {
        logger.info("[GoatAC] Scheduler platform detected: " + (isFolia() ? "Folia" : "regular Paper"));
    }

    private static boolean detectFolia() {
        try {
            // This class exists only on Folia servers.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
