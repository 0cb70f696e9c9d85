// Stand-in server for the Paper host: the command-line start; reads the console from stdin and ticks at 20 TPS.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@code java -jar standin-server-all.jar <plugin.jar | classes dir> [--dir <work dir>] [--discord]}.
 * Each stdin line is a console command, {@code @<player> <verb> ...} (a client action),
 * {@code wait <ticks>}, {@code tab <partial command>} or a {@code #} comment; {@code stop} or end of
 * input disables the plug-in and exits.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        File plugin = null;
        File dir = new File(".");
        boolean discord = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--discord" -> discord = true;
                case "-h", "--help" -> {
                    usage();
                    return;
                }
                default -> plugin = new File(args[i]);
            }
        }
        if (plugin == null || !plugin.exists()) {
            usage();
            System.exit(2);
        }
        dir.mkdirs();
        ServerImpl server = ServerImpl.start(dir, plugin, discord);

        BlockingQueue<ServerImpl.Line> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(new ServerImpl.Line(line));
            } catch (Exception ignored) {
                // End of input either way.
            }
            lines.add(new ServerImpl.Line(null));
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        server.loop(lines);
        System.exit(0);
    }

    private static void usage() {
        System.err.println("usage: java -jar standin-server-all.jar <plugin.jar | classes dir> [--dir <work dir>] [--discord]");
    }
}
