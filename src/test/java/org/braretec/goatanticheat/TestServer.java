package org.braretec.goatanticheat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.braretec.goatanticheat.alert.AlertStyle;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.util.SmallCaps;
import standin.server.Out;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/**
 * One stand-in server for the whole test run: the plug-in is loaded from target/classes the way the
 * host loads its jar (plugin.yml → main class → onLoad → onEnable). Each test uses players of its own
 * (fresh names), so the per-player state of one test never reaches another.
 */
public final class TestServer {

    private static ServerImpl server;
    private static File dir;
    private static List<String> startLog;
    private static final AtomicInteger SEQ = new AtomicInteger();

    private TestServer() {}

    public static synchronized ServerImpl server() {
        if (server == null || server.isStopped()) {
            try {
                dir = Files.createTempDirectory("goatac-test").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            long mark = Out.count("console");
            server = ServerImpl.start(dir, new File("classes"));
            startLog = Out.since("console", mark);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server;
    }

    /** What the console printed while the server and the plug-in started on the fresh data folder. */
    public static List<String> startLog() {
        server();
        return startLog;
    }

    public static GoatAntiCheat plugin() {
        return (GoatAntiCheat) server().plugin("GoatAntiCheat");
    }

    /** The plug-in's data folder (plugins/GoatAntiCheat). */
    public static File dataFolder() {
        return plugin().getDataFolder();
    }

    /** Behind the licence gate: what a valid licence does once verified. */
    public static GoatAntiCheat premium() {
        GoatAntiCheat p = plugin();
        p.enablePremiumFeatures();
        return p;
    }

    /** A fresh player name (16 chars at most) starting with {@code base}. */
    public static String name(String base) {
        String n = base + SEQ.incrementAndGet();
        return n.length() <= 16 ? n : n.substring(n.length() - 16);
    }

    public static PlayerImpl join(String base) {
        return server().join(name(base), false);
    }

    /** An op who receives alerts (AlertManager turns them on at join for staff). */
    public static PlayerImpl staff() {
        return server().join(name("Staff"), true);
    }

    /** Lines the named recipient (a player name, or "console") received so far. */
    public static List<String> received(String who) {
        return Out.received(who);
    }

    /**
     * True once an alert for the player reached the staff member, for "Check" or "Check | Type X".
     * Alerts are written in small capitals with the type in its display form (ViolationManager.flag),
     * so the expected text is put in that form first.
     */
    public static boolean alerted(PlayerImpl staff, String player, String checkAndType) {
        server().runTicks(1);
        String[] parts = checkAndType.split(" \\| ", 2);
        String shown = SmallCaps.of(parts[0]) + (parts.length > 1 ? " | " + SmallCaps.of(AlertStyle.variant(parts[1])) : "");
        String who = SmallCaps.of(player);
        return received(staff.getName()).stream().anyMatch(l -> l.contains(who) && l.contains(shown));
    }

    /** Runs one console command and returns the console lines it produced. */
    public static List<String> console(String command) {
        long mark = Out.count("console");
        server().dispatch(server().console(), command);
        server().runTicks(1);
        return Out.since("console", mark);
    }

    /** Runs a command as the player and returns the chat lines the player got from it. */
    public static List<String> asPlayer(PlayerImpl p, String command) {
        long mark = Out.count(p.getName());
        p.client().command(command);
        server().runTicks(1);
        return Out.since(p.getName(), mark);
    }
}
