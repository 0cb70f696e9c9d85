// Stand-in server for the Paper host: the vanilla commands a console script needs (ban, pardon, banlist, tp, op, deop, stop, help).
package standin.server;

import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Messages follow the vanilla/Paper wording. {@code tempban} is not vanilla and stays unknown. */
final class VanillaCommands {

    static final List<String> KNOWN = List.of("ban", "pardon", "banlist", "tp", "teleport", "op", "deop", "stop", "help");

    private final ServerImpl server;

    VanillaCommands(ServerImpl server) {
        this.server = server;
    }

    boolean run(CommandSender sender, String label, String[] args) {
        switch (label) {
            case "ban" -> {
                if (args.length < 1) return usage(sender, "/ban <player> [reason]");
                String reason = args.length > 1 ? String.join(" ", List.of(args).subList(1, args.length)) : "Banned by an operator.";
                server.ban(args[0], reason);
                // Vanilla answers "Nothing changed" for a player who is already banned, but this
                // stub bans again and reports it.
                sender.sendMessage("Banned " + args[0] + ": " + reason);
            }
            case "pardon" -> {
                if (args.length < 1) return usage(sender, "/pardon <player>");
                sender.sendMessage(server.pardon(args[0]) ? "Unbanned " + args[0] : "Nothing changed. The player isn't banned");
            }
            case "banlist" -> banlist(sender);
            case "tp", "teleport" -> teleport(sender, args);
            case "op", "deop" -> {
                if (args.length < 1) return usage(sender, "/" + label + " <player>");
                boolean op = label.equals("op");
                PlayerImpl target = server.player(args[0]);
                if (target != null) target.setOp(op);
                server.setOp(args[0], op);
                // Both branches always report a change and store the name, even when the player
                // already has that status; vanilla answers "Nothing changed" in those cases.
                sender.sendMessage(op ? "Made " + args[0] + " a server operator" : "Made " + args[0] + " no longer a server operator");
            }
            case "stop" -> {
                sender.sendMessage("Stopping the server");
                server.requestStop();
            }
            default -> help(sender);
        }
        return true;
    }

    private void banlist(CommandSender sender) {
        List<String[]> bans = server.bans();
        if (bans.isEmpty()) {
            sender.sendMessage("There are no bans");
            return;
        }
        sender.sendMessage("There are " + bans.size() + " ban(s):");
        for (String[] b : bans) sender.sendMessage(b[0] + " was banned by Server: " + b[1]);
    }

    /** tp <target> <x> <y> <z> [yaw pitch] | tp <target> <destination> | tp <x> <y> <z> (a player moving itself). */
    private boolean teleport(CommandSender sender, String[] args) {
        Player target;
        Location to;
        int first;
        // A lone destination (vanilla's tp <destination>, which moves the sender) has no branch
        // here and ends in the usage message.
        if (args.length == 2) {
            // Arguments are looked up only as player names, so target selectors such as @p, which
            // vanilla accepts, find no player.
            target = server.player(args[0]);
            Player dest = server.player(args[1]);
            if (target == null || dest == null) return noPlayer(sender);
            target.teleport(dest.getLocation());
            sender.sendMessage("Teleported " + target.getName() + " to " + dest.getName());
            return true;
        }
        if (args.length == 3 && sender instanceof Player self) {
            target = self;
            first = 0;
        } else if (args.length == 4 || args.length == 6) {
            target = server.player(args[0]);
            first = 1;
        } else {
            return usage(sender, "/tp <target> <x> <y> <z> [yaw pitch] | /tp <target> <destination>");
        }
        if (target == null) return noPlayer(sender);
        Location from = target.getLocation();
        try {
            to = new Location(from.getWorld(), coord(args[first], from.getX()), coord(args[first + 1], from.getY()),
                    coord(args[first + 2], from.getZ()), from.getYaw(), from.getPitch());
            if (args.length == 6) {
                to.setYaw(Float.parseFloat(args[4]));
                to.setPitch(Float.parseFloat(args[5]));
            }
        } catch (NumberFormatException e) {
            return usage(sender, "/tp <target> <x> <y> <z>");
        }
        target.teleport(to);
        sender.sendMessage(String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", target.getName(),
                to.getX(), to.getY(), to.getZ()));
        return true;
    }

    /** Plain or ~relative coordinate. */
    private static double coord(String s, double current) {
        if (s.startsWith("~")) return current + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0.0);
        return Double.parseDouble(s);
    }

    private void help(CommandSender sender) {
        sender.sendMessage("--------- Help: Index ---------");
        for (JavaPlugin p : server.ownPlugins()) {
            p.getDescription().getCommands().forEach((name, map) ->
                    sender.sendMessage("/" + name + ": " + map.getOrDefault("description", p.getName())));
        }
        sender.sendMessage("/ban /pardon /banlist /tp /op /deop /stop /help: vanilla");
    }

    private static boolean noPlayer(CommandSender sender) {
        sender.sendMessage("§cNo player was found");
        return true;
    }

    private static boolean usage(CommandSender sender, String usage) {
        sender.sendMessage("§cUsage: " + usage);
        return true;
    }
}
