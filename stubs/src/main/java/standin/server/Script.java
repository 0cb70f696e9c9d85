// Stand-in server for the Paper host: console lines "@<player> <verb> ..." and "@world <verb> ...", one short parse per verb.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Player verbs: join [op] [brand b] [perm node]..., quit, move x y z [yaw pitch] [ground|air],
 * ride x y z, look yaw pitch, sneak|sprint|glide|swim|fly on|off, swing, attack|interact|hit id|name, use,
 * useon x y z face [cx cy cz], place x y z material [against face [cx cy cz]], dig start|abort|finish x y z,
 * slot n, swap, consume, open chest|enderchest|own, click raw [shift|swap|right], drag raw..., close, bow ticks,
 * pearl, fish cast|bite|reel, chat text, channel name text, pong id|on|off, ping ms, cmd command line,
 * tab partial command.
 * World verbs (@world): setblock x y z m, fill x1 y1 z1 x2 y2 z2 m, spawn kind x y z, give p m [n],
 * gamemode p mode, allowflight p on|off, effect p type amp ticks, velocity p x y z, tp p x y z [world], bedrock p.
 */
public final class Script {

    private Script() {}

    /** Runs one line; false (and a console line saying why) when it is not understood. */
    public static boolean handle(ServerImpl server, String line) {
        String[] w = line.strip().substring(1).split("\\s+");
        if (w.length < 2) return fail(line, "expected @<player> <verb> ...");
        try {
            return w[0].equals("world") ? world(server, w) : player(server, w, line);
        } catch (RuntimeException e) {
            return fail(line, e.toString());
        }
    }

    private static boolean fail(String line, String why) {
        Out.line("console", "script: cannot run '" + line.strip() + "': " + why);
        return false;
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return Integer.parseInt(s); }
    private static boolean on(String s) { return s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true"); }
    private static Material mat(String s) { return Material.valueOf(s.toUpperCase(Locale.ROOT)); }
    private static BlockFace face(String s) { return BlockFace.valueOf(s.toUpperCase(Locale.ROOT)); }

    private static String rest(String line, int words) {
        String s = line.strip();
        for (int k = 0; k < words; k++) s = s.substring(s.indexOf(' ') + 1).stripLeading();
        return s;
    }

    private static PlayerImpl online(ServerImpl server, String name) {
        PlayerImpl p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** An entity by id, or an online player by name. */
    private static Entity target(ServerImpl server, String s) {
        Entity e = s.matches("\\d+") ? server.entityById(Integer.parseInt(s)) : server.player(s);
        if (e == null) throw new IllegalArgumentException("no entity " + s);
        return e;
    }

    private static boolean player(ServerImpl server, String[] w, String line) {
        String verb = w[1].toLowerCase(Locale.ROOT);
        if (verb.equals("join")) {
            boolean op = false;
            String brand = null;
            List<String> perms = new ArrayList<>();
            for (int k = 2; k < w.length; k++) {
                if (w[k].equals("op")) op = true;
                else if (w[k].equals("brand")) brand = w[++k];
                else if (w[k].equals("perm")) perms.add(w[++k]);
            }
            PlayerImpl p = server.join(w[0], op, perms.toArray(String[]::new));
            if (p == null) return true;
            if (brand != null) p.client().channel("minecraft:brand", brand);
            return true;
        }
        PlayerImpl p = online(server, w[0]);
        Client c = p.client();
        switch (verb) {
            case "quit" -> server.quit(p);
            case "move" -> {
                Float yaw = w.length >= 7 ? Float.parseFloat(w[5]) : null, pitch = w.length >= 7 ? Float.parseFloat(w[6]) : null;
                String g = w[w.length - 1];
                Boolean ground = g.equals("ground") ? Boolean.TRUE : g.equals("air") ? Boolean.FALSE : null;
                c.move(d(w[2]), d(w[3]), d(w[4]), yaw, pitch, ground);
            }
            case "ride" -> c.ride(d(w[2]), d(w[3]), d(w[4]));
            case "look" -> c.look(Float.parseFloat(w[2]), Float.parseFloat(w[3]));
            case "sneak" -> c.sneak(on(w[2]));
            case "sprint" -> c.sprint(on(w[2]));
            case "glide" -> c.glide(on(w[2]));
            case "swim" -> c.swim(on(w[2]));
            case "fly" -> c.fly(on(w[2]));
            case "swing" -> c.swing();
            case "attack" -> c.attack(target(server, w[2]));
            case "interact" -> c.interact(target(server, w[2]));
            case "hit" -> c.hit(target(server, w[2]));
            case "use" -> c.use();
            case "useon" -> c.useOn(i(w[2]), i(w[3]), i(w[4]), face(w[5]),
                    w.length >= 9 ? new Vector(d(w[6]), d(w[7]), d(w[8])) : null);
            case "place" -> c.place(i(w[2]), i(w[3]), i(w[4]), mat(w[5]),
                    w.length >= 8 && w[6].equals("against") ? face(w[7]) : null,
                    w.length >= 11 ? new Vector(d(w[8]), d(w[9]), d(w[10])) : null);
            case "dig" -> c.dig(w[2], i(w[3]), i(w[4]), i(w[5]));
            case "slot" -> c.slot(i(w[2]));
            case "swap" -> c.swap();
            case "consume" -> c.consume();
            case "open" -> c.open(w[2]);
            case "click" -> c.click(i(w[2]), w.length > 3 ? w[3] : "left");
            case "drag" -> {
                List<Integer> raws = new ArrayList<>();
                for (int k = 2; k < w.length; k++) raws.add(i(w[k]));
                c.drag(raws);
            }
            case "close" -> c.close();
            case "bow" -> c.bow(i(w[2]));
            case "pearl" -> c.pearl();
            case "fish" -> c.fish(w[2]);
            case "chat" -> c.chat(rest(line, 2));
            case "channel" -> c.channel(w[2], w.length > 3 ? rest(line, 3) : "");
            case "pong" -> {
                if (w[2].equals("on") || w[2].equals("off")) c.autoPong = on(w[2]);
                else c.pong(i(w[2]));
            }
            case "ping" -> p.setPing(i(w[2]));
            case "cmd" -> c.command(rest(line, 2));
            case "tab" -> Out.line(p.getName(), "tab: "
                    + String.join(", ", server.tabComplete(p, line.stripLeading().split("\\s+", 3)[2])));
            default -> { return fail(line, "unknown verb " + verb); }
        }
        return true;
    }

    private static boolean world(ServerImpl server, String[] w) {
        WorldImpl world = server.world();
        switch (w[1].toLowerCase(Locale.ROOT)) {
            case "setblock" -> world.setType(i(w[2]), i(w[3]), i(w[4]), mat(w[5]));
            case "fill" -> {
                Material m = mat(w[8]);
                int x1 = i(w[2]), y1 = i(w[3]), z1 = i(w[4]), x2 = i(w[5]), y2 = i(w[6]), z2 = i(w[7]);
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                    for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) world.setType(x, y, z, m);
            }
            case "spawn" -> {
                Location at = new Location(world, d(w[3]), d(w[4]), d(w[5]));
                if (w[2].equalsIgnoreCase("player")) {
                    PlayerImpl p = server.join(w.length > 6 ? w[6] : "Bot" + server.nextEntityId(), false);
                    if (p != null) {
                        p.teleport(at);
                        Out.line("console", "spawned player " + p.getName() + " id " + p.getEntityId());
                    }
                } else {
                    EntityImpl e = Kinds.spawn(world, Kinds.type(w[2]), at);
                    Out.line("console", "spawned " + e.getType() + " id " + e.getEntityId());
                }
            }
            case "give" -> {
                PlayerImpl p = online(server, w[2]);
                p.getInventory().addItem(new ItemStack(mat(w[3]), w.length > 4 ? i(w[4]) : 1));
            }
            // The player comes before the mode here, the reverse of the game's own gamemode
            // command, which names the mode first.
            case "gamemode" -> online(server, w[2]).setGameMode(GameMode.valueOf(w[3].toUpperCase(Locale.ROOT)));
            case "allowflight" -> online(server, w[2]).setAllowFlight(on(w[3]));
            // The amplifier comes before the duration here, and the duration is in ticks (w[5]
            // becomes the PotionEffect duration, w[4] its amplifier), unlike the game's effect
            // give command, which takes the duration in seconds before the amplifier.
            case "effect" -> {
                PotionEffectType type = PotionEffectType.getByName(w[3].toUpperCase(Locale.ROOT));
                if (type == null) throw new IllegalArgumentException("no effect " + w[3]);
                online(server, w[2]).addPotionEffect(new PotionEffect(type, i(w[5]), i(w[4])));
            }
            case "velocity" -> online(server, w[2]).setVelocity(new Vector(d(w[3]), d(w[4]), d(w[5])));
            case "tp" -> {
                PlayerImpl p = online(server, w[2]);
                Location l = p.getLocation();
                var to = w.length > 6 ? Objects.requireNonNull(server.getWorld(w[6]), "no world " + w[6]) : world;
                p.teleport(new Location(to, d(w[3]), d(w[4]), d(w[5]), l.getYaw(), l.getPitch()),
                        org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.COMMAND);
            }
            case "bedrock" -> FloodgateApi.getInstance().addBedrockPlayer(online(server, w[2]).getUniqueId());
            default -> { return fail(String.join(" ", w), "unknown world verb " + w[1]); }
        }
        return true;
    }
}
