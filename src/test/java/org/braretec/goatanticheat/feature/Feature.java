package org.braretec.goatanticheat.feature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.braretec.goatanticheat.TestServer;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.violation.ViolationManager;
import standin.server.Out;
import standin.server.PlayerImpl;

/** Shared steps of the feature tests: a flag through the started plug-in, config set for one test. */
final class Feature {

    private Feature() {}

    /** Undoes a config change at the end of a try-with-resources block. */
    interface Restore extends AutoCloseable {
        @Override void close();
    }

    static ViolationManager vm() { return TestServer.plugin().getViolationManager(); }

    static Check check(String name) {
        return TestServer.plugin().getCheckManager().getChecks().stream()
                .filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    /** What a check's own flag call does: ViolationManager.flag with that registered check. */
    static void flag(PlayerImpl p, String check, String type, String details) {
        vm().flag(p, check(check), type, details);
    }

    /** Sets path/value pairs in the live config; closing puts the old values back. */
    static Restore config(Object... pathValues) {
        TestServer.server();
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        Map<String, Object> old = new LinkedHashMap<>();
        for (int i = 0; i < pathValues.length; i += 2) {
            String path = (String) pathValues[i];
            old.putIfAbsent(path, cfg.isSet(path) ? cfg.get(path) : null);
            cfg.set(path, pathValues[i + 1]);
        }
        return () -> old.forEach(cfg::set);
    }

    /** Lines the recipient got after the mark {@code from} ({@link Out#count}). */
    static List<String> since(String who, long from) {
        return Out.since(who, from);
    }

    /**
     * Every printed line while open ("[who] text"): effects print more particle lines than the
     * stand-in keeps per recipient, so tests that watch an effect read the whole stream.
     */
    static final class Capture implements AutoCloseable {
        private final java.io.PrintStream old = System.out;
        private final List<String> lines = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

        Capture() {
            java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
            System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
                @Override public synchronized void write(int b) {
                    if (b != '\n') { line.write(b); return; }
                    lines.add(line.toString(java.nio.charset.StandardCharsets.UTF_8));
                    line.reset();
                }
            }, true, java.nio.charset.StandardCharsets.UTF_8));
        }

        /** The texts the recipient got. */
        List<String> of(String who) {
            String tag = "[" + who + "] ";
            synchronized (lines) {
                return lines.stream().filter(l -> l.startsWith(tag)).map(l -> l.substring(tag.length())).toList();
            }
        }

        @Override public void close() { System.out.flush(); System.setOut(old); }
    }

    static boolean has(List<String> lines, String... parts) {
        return lines.stream().anyMatch(l -> { for (String s : parts) if (!l.contains(s)) return false; return true; });
    }
}
