// Stand-in server for the Paper host: the one place that prints what the console and each simulated client would show.
package standin.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Prints {@code [who] text} lines to stdout and keeps the last lines per recipient for tests. */
public final class Out {

    private Out() {}

    private static final int KEEP = 5000;
    private static final Map<String, Long> TOTAL = new HashMap<>();
    private static final Map<String, Deque<String>> RECEIVED = new HashMap<>();

    /** One line per text line, § colour codes removed. */
    public static synchronized void line(String who, String text) {
        String clean = strip(text == null ? "null" : text);
        Deque<String> kept = RECEIVED.computeIfAbsent(who, k -> new ArrayDeque<>());
        for (String part : clean.split("\n", -1)) {
            System.out.println("[" + who + "] " + part);
            kept.addLast(part);
            TOTAL.merge(who, 1L, Long::sum);
            if (kept.size() > KEEP) kept.removeFirst();
        }
        System.out.flush();
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    public static synchronized List<String> received(String who) {
        Deque<String> kept = RECEIVED.get(who);
        return kept == null ? new ArrayList<>() : new ArrayList<>(kept);
    }

    /** How many lines the recipient has received in all; a mark for {@link #since}. */
    public static synchronized long count(String who) {
        return TOTAL.getOrDefault(who, 0L);
    }

    /** The lines the recipient received after {@code mark} (as far as they are still kept). */
    public static synchronized List<String> since(String who, long mark) {
        List<String> kept = received(who);
        int n = (int) Math.min(kept.size(), Math.max(0, count(who) - mark));
        return new ArrayList<>(kept.subList(kept.size() - n, kept.size()));
    }

    /** Drops §x colour/format codes (and the §x§r§r§g§g§b§b hex form, code by code). */
    public static String strip(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§' && i + 1 < s.length()) { i++; continue; }
            sb.append(c);
        }
        return sb.toString();
    }
}
