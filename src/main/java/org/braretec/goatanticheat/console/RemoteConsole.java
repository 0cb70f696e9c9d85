/*
 * Listens on the loopback address for line-based text connections and runs server console commands
 * sent over them, once the connection's first line matches the configured token. startIfEnabled
 * reads the config, opens the server socket and starts a daemon acceptor thread. Each accepted
 * socket gets its own daemon thread running handle, and is kept in the shared clients set so stop
 * can close it. Every command is handed to the global scheduler while the client thread waits for
 * the result, so each command line gets exactly one reply line, in order. stop closes the listener
 * first, which ends the accept loop, then every open client.
 */
package org.braretec.goatanticheat.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/**
 * Console proxy: nghe trên loopback (remote-console.port). Dòng đầu của mỗi kết nối phải đúng
 * remote-console.token; mỗi dòng sau là một lệnh console, chạy trên thread server, trả lời đúng
 * một dòng ("done" / "unknown command"). Mặc định TẮT; lỗi ở đây không ảnh hưởng anticheat.
 */
public final class RemoteConsole {

    private final GoatAntiCheat plugin;
    /**
     * Sockets still open: acceptLoop adds them, handle's finally removes them, and stop closes
     * them, so three kinds of thread touch this set.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Written by startIfEnabled and read by stop, possibly on different threads; the acceptor uses
     * its own reference and never reads this field.
     */
    private volatile ServerSocket server;

    public RemoteConsole(GoatAntiCheat plugin) {
        this.plugin = plugin;
    }

    public void startIfEnabled() throws IOException {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        if (!cfg.getBoolean("remote-console.enabled", false)) return;
        String token = cfg.getString("remote-console.token", "");
        // A blank token would admit any client whose first line is empty, because both sides are
        // trimmed before the comparison.
        if (token == null || token.isBlank()) {
            plugin.getLogger().warning("[GoatAC] remote-console.token trống - console proxy KHÔNG khởi động.");
            return;
        }
        int port = cfg.getInt("remote-console.port", 25580);
        // Backlog 8, and bound to the loopback address, so connections can only come from the same
        // host.
        ServerSocket ss = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        server = ss;
        // The token is trimmed once here; handle trims the client's first line too, so surrounding
        // whitespace on either side does not matter.
        Thread acceptor = new Thread(() -> acceptLoop(ss, token.trim()), "GoatAC-RemoteConsole");
        acceptor.setDaemon(true);
        acceptor.start();
        plugin.getLogger().info("[GoatAC] Console proxy đang nghe " + ss.getInetAddress().getHostAddress()
                + ":" + ss.getLocalPort());
    }

    /** Đóng cổng nghe và mọi kết nối đang mở. */
    public void stop() {
        // The field is cleared before closing. Closing makes the blocked accept throw, and
        // acceptLoop then sees isClosed and exits without logging.
        ServerSocket ss = server;
        server = null;
        closeQuietly(ss);
        // Closing a client socket makes its blocked readLine throw, which ends that client's
        // handle.
        for (Socket s : clients) closeQuietly(s);
        clients.clear();
    }

    private void acceptLoop(ServerSocket ss, String token) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                clients.add(s);
                Thread t = new Thread(() -> handle(s, token), "GoatAC-RemoteConsole-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // Errors raised after the socket was closed come from stop and are expected, so
                // they are not logged.
                if (!ss.isClosed()) plugin.getLogger().log(Level.WARNING, "[GoatAC] Console proxy: lỗi nhận kết nối", e);
            }
        }
    }

    private void handle(Socket s, String token) {
        // Putting s in the resources closes the socket on every exit path, including the
        // wrong-token return.
        try (s;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String first = in.readLine();
            if (first == null || !first.trim().equals(token)) {
                reply(out, "denied: wrong token");
                plugin.getLogger().warning("[GoatAC] Console proxy: từ chối kết nối (sai token).");
                return;
            }
            String line;
            // The next line is not read until the previous reply has been written, so replies
            // match commands one to one.
            while ((line = in.readLine()) != null) {
                String cmd = line.trim();
                // "/say hi" and "say hi" both run the same command. Blank lines get no reply.
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                if (cmd.isEmpty()) continue;
                plugin.getLogger().info("[GoatAC] Console proxy chạy lệnh: " + cmd);
                reply(out, run(cmd));
            }
        } catch (IOException e) {
            // Kết nối đóng giữa chừng hoặc stop() đã đóng socket.
        } finally {
            clients.remove(s);
        }
    }

    /** Chạy lệnh trên thread server và chờ kết quả. */
    private String run(String cmd) {
        // Hands the result from the server thread back to this client thread, which blocks on get
        // below.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        try {
            GoatSchedulerProvider.get().runGlobalTask(plugin, () -> {
                try {
                    // dispatchCommand returns false when no such command exists, which becomes
                    // "unknown command".
                    result.complete(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
                } catch (Throwable t) {
                    // Forwarding the throwable makes get throw instead of waiting forever.
                    result.completeExceptionally(t);
                }
            }, 0L);
            return result.get() ? "done" : "unknown command";
        } catch (Exception e) {
            // get wraps the command's throwable in an ExecutionException, so unwrapping it names
            // the real error, for example "error: IllegalStateException".
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            plugin.getLogger().log(Level.WARNING, "[GoatAC] Console proxy: lệnh lỗi: " + cmd, cause);
            return "error: " + cause.getClass().getSimpleName();
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line);
        out.write('\n');
        // Flushed per reply so the client sees each answer before it sends its next command.
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable c) {
        // Null is accepted because stop can run when the console was never started.
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) {}
    }
}
