package org.braretec.goatanticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The README's start: the stand-in server's own main in a process of its own, with a piped console
 * script; the plug-in comes up, answers commands, flags a player who runs too fast to the op with
 * alerts on, and is disabled at the end of input.
 */
class ConsoleScriptTest {

    @Test
    void pipedScriptStartsFlagsAndStops() throws Exception {
        StringBuilder script = new StringBuilder("@Admin join op\n@Steve join\nwait 70\ngoatac info\n");
        for (int i = 1; i <= 30; i++) script.append("@Steve move 0.5 64 ").append(i * 2).append(".5\nwait 1\n");
        script.append("goatac vl Steve\n");
        File dir = Files.createTempDirectory("goatac-run").toFile();
        Process proc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "standin.server.Main", "classes", "--dir", dir.getPath())
                .redirectErrorStream(true).start();
        proc.getOutputStream().write(script.toString().getBytes(StandardCharsets.UTF_8));
        proc.getOutputStream().close();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, proc.exitValue(), out);

        assertTrue(out.contains("GoatAntiCheat 4.0 enabled with 65 checks."), out);
        assertFalse(out.contains("[SEVERE]"), out);
        assertTrue(out.contains("[console] GoatAntiCheat 4.0 - 65 checks loaded."), out);
        assertTrue(out.contains("[Admin] chat: ɢᴏᴀᴛᴀᴄ » ꜱᴛᴇᴠᴇ ꜰᴀɪʟᴇᴅ ꜱᴘᴇᴇᴅ"), out);
        assertTrue(out.contains("[Steve] teleport: "), "the spike is set back");
        assertTrue(out.contains("[console]  - Speed: "), out);
        assertTrue(out.contains("[console] [INFO] [GoatAntiCheat] Disabling GoatAntiCheat v4.0"), out);
        assertTrue(new File(dir, "plugins/GoatAntiCheat/config.yml").isFile());
    }
}
