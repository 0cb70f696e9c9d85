/*
 * Checks that stopping the server undoes what Anti-ESP hid, using a whole server in a child JVM so
 * the shared test server keeps running. main starts a server on its own data folder, unlocks
 * premium, builds a wall between two players and lets Anti-ESP hide the ore and the hider. It then
 * prints visibility before and after stop. The test launches main with the same classpath,
 * collects everything it printed, and asserts the before and after lines and the block changes the
 * viewer got.
 */
package org.braretec.goatanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.AntiEspManager;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;
import standin.server.WorldImpl;

/**
 * onDisable on a server of its own, in a process of its own, since stopping the shared one
 * would end the other tests: Anti-ESP shows hidden players and real blocks again when the server stops.
 */
class ShutdownTest {

    /** Runs in the child process: premium behind the gate, Anti-ESP hiding, then the server stops. */
    public static void main(String[] args) throws Exception {
        // A new temp data folder keeps the child's config and data apart from the parent's test
        // server.
        ServerImpl server = ServerImpl.start(Files.createTempDirectory("goatac-stop").toFile(), new File("classes"));
        ((GoatAntiCheat) server.plugin("GoatAntiCheat")).enablePremiumFeatures();
        WorldImpl w = server.world();
        // Anti-ESP is expected to mask this ore as STONE for the viewer, and send DIAMOND_ORE
        // again on stop.
        w.setType(20, 60, 0, Material.DIAMOND_ORE);
        // A stone wall at z 5 spanning x -5..5 and y 64..68 stands between the viewer at z 0.5 and
        // the hider at z 10.5, which blocks the line of sight.
        for (int x = -5; x <= 5; x++) for (int y = 64; y <= 68; y++) w.setType(x, y, 5, Material.STONE);
        AntiEspManager.getInstance().setEnabled(true);
        PlayerImpl viewer = server.join("Viewer", false), hider = server.join("Hider", false);
        viewer.teleport(new Location(w, 0.5, 64, 0.5));
        hider.teleport(new Location(w, 0.5, 64, 10.5));
        // Lets Anti-ESP run over some ticks so the hiding is in place before canSee is read.
        server.runTicks(11);
        System.out.println("before: canSee=" + viewer.canSee(hider));
        // onDisable runs here; the next line reads the state it left behind.
        server.stop();
        System.out.println("after: canSee=" + viewer.canSee(hider) + " tracked=" + AntiEspManager.getInstance().trackedPlayerCount());
    }

    @Test
    void stoppingTheServerShowsWhatAntiEspHid() throws Exception {
        // Uses the same java.home and class path as the test, and merges stderr into stdout so the
        // log and the println lines arrive in one stream.
        Process proc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ShutdownTest.class.getName())
                .redirectErrorStream(true).start();
        // Reads until the child closes its output, before waitFor checks the exit.
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
        // The child's whole output is the failure message, so a failed run shows its log.
        assertEquals(0, proc.exitValue(), out);
        assertTrue(out.contains("before: canSee=false"), out);
        assertTrue(out.contains("[Viewer] block change: 20 60 0 STONE"), out);
        assertTrue(out.contains("Disabling GoatAntiCheat v4.0"), out);
        assertTrue(out.contains("[Viewer] block change: 20 60 0 DIAMOND_ORE"), "the real block is sent again");
        assertTrue(out.contains("after: canSee=true tracked=0"), out);
    }
}
