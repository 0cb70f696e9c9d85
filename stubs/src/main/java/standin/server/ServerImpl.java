// Stand-in server for the Paper host: implements org.bukkit.Server, loads the plug-in, ticks, dispatches commands, keeps players and bans.
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import com.comphenix.protocol.ProtocolLibrary;
import com.github.retrooper.packetevents.PacketEvents;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * One world, the loaded plug-in, the simulated players. Work happens on the thread that calls
 * {@link #tick()}, {@link #runTicks(int)}, {@link #dispatch} and {@link #join}; other threads only
 * schedule tasks.
 */
public final class ServerImpl implements Server {

    public static final long TICK_NANOS = 50_000_000L;
    private static final String STANDIN_WEBHOOK_SUFFIX = "/api/webhooks/1/standin";
    private static volatile ServerImpl instance;

    private final File workDir;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Handler logHandler = new ConsoleLog();
    private final ConsoleSender console = new ConsoleSender();
    private final Tasks tasks = new Tasks();
    private final BukkitSchedulerImpl scheduler = new BukkitSchedulerImpl(tasks);
    private final GlobalRegionSchedulerImpl globalScheduler = new GlobalRegionSchedulerImpl(tasks);
    private final StandardMessenger messenger = new StandardMessenger();
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final List<JavaPlugin> ownPlugins = new CopyOnWriteArrayList<>();
    private final List<Runnable> tickHooks = new CopyOnWriteArrayList<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entitiesById = new ConcurrentHashMap<>();
    /** Online players by lower-case name, in join order. */
    private final Map<String, PlayerImpl> players = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Banned names (lower case) → {name, reason}. */
    private final Map<String, String[]> bans = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final WorldImpl world, nether;
    private LicenseStandIn license;
    private DiscordStandIn discord;
    private long nextTickNanos = System.nanoTime();
    private volatile boolean stopRequested;
    private volatile boolean stopped;
    private boolean looping;

    private ServerImpl(File workDir) {
        this.workDir = workDir.getAbsoluteFile();
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) if (h instanceof ConsoleLog) logger.removeHandler(h);
        logger.addHandler(logHandler);
        logger.setLevel(Level.INFO);
        instance = this;
        Bukkit.setServer(this);
        this.world = new WorldImpl(this, "world");
        this.nether = new WorldImpl(this, "world_nether", World.Environment.NETHER);
    }

    /** The running server, or null. */
    public static ServerImpl get() {
        return instance;
    }

    /** Starts the server: helper HTTP stand-ins, host plug-ins, then loads and enables the plug-in. */
    public static ServerImpl start(File workDir, File pluginJarOrClassesDir) {
        return start(workDir, pluginJarOrClassesDir, false);
    }

    /** As {@link #start(File, File)}; {@code discordOn} points discord-webhook at the Discord stand-in and enables it. */
    public static synchronized ServerImpl start(File workDir, File pluginJarOrClassesDir, boolean discordOn) {
        if (instance != null) instance.stop();
        ServerImpl server = new ServerImpl(workDir);
        try {
            server.license = new LicenseStandIn();
            server.discord = new DiscordStandIn();
        } catch (IOException e) {
            throw new IllegalStateException("cannot open a local port for the HTTP stand-ins", e);
        }
        server.logger.info("Starting stand-in server for " + server.getName() + " " + server.getVersion()
                + " in " + server.workDir);
        server.logger.info("Licence stand-in on " + server.license.url() + ", Discord stand-in on " + server.discord.url());
        try {
            server.addHostPlugin("ProtocolLib", "5.3.0");
            server.addHostPlugin("packetevents", "2.7.0");
            server.addHostPlugin("floodgate", "2.2.3");
            JavaPlugin plugin = server.loadPlugin(pluginJarOrClassesDir);
            server.pointSettings(plugin, discordOn);
            for (Plugin p : server.pluginManager.getPlugins()) {
                p.getLogger().info("Enabling " + p.getDescription().getFullName());
                server.pluginManager.enablePlugin(p);
            }
        } catch (RuntimeException e) {
            server.logger.log(Level.SEVERE, "Could not start", e);
            server.stop();
            throw e;
        }
        server.logger.info("Done! For help, type \"help\"");
        return server;
    }

    private void addHostPlugin(String name, String version) {
        pluginManager.addPlugin(new HostPlugin(this, name, version));
    }

    /** Reads plugin.yml, loads the main class parent-first through its own class loader, calls init and onLoad. */
    private JavaPlugin loadPlugin(File file) {
        try {
            PluginDescriptionFile description;
            if (file.isDirectory()) {
                try (InputStream in = new FileInputStream(new File(file, "plugin.yml"))) {
                    description = new PluginDescriptionFile(in);
                }
            } else {
                try (JarFile jar = new JarFile(file)) {
                    ZipEntry entry = jar.getEntry("plugin.yml");
                    if (entry == null) throw new IllegalArgumentException(file + " has no plugin.yml");
                    try (InputStream in = jar.getInputStream(entry)) {
                        description = new PluginDescriptionFile(in);
                    }
                }
            }
            for (String dep : description.getDepend()) {
                if (pluginManager.getPlugin(dep) == null) {
                    throw new IllegalStateException("Unknown dependency " + dep + " of " + description.getFullName());
                }
            }
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, ServerImpl.class.getClassLoader());
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(workDir, "plugins/" + description.getName()), loader);
            plugin.getLogger().info("Loading " + description.getFullName());
            pluginManager.addPlugin(plugin);
            ownPlugins.add(plugin);
            plugin.onLoad();
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load plug-in " + file, e);
        }
    }

    /**
     * license.yml's api-url → the licence stand-in unless it names some other server; the config's
     * discord-webhook.url → the Discord stand-in when asked (enabling it), or when it already points
     * at a stand-in from an earlier run.
     */
    private void pointSettings(JavaPlugin plugin, boolean discordOn) {
        File data = plugin.getDataFolder();
        data.mkdirs();
        try {
            File lic = new File(data, "license.yml");
            YamlConfiguration y = lic.exists() ? YamlConfiguration.loadConfiguration(lic) : new YamlConfiguration();
            String url = y.getString("api-url", "");
            if (url == null || url.isBlank() || url.contains("license.example") || url.startsWith("http://127.0.0.1:")) {
                if (!y.contains("license-key")) y.set("license-key", "");
                y.set("api-url", license.url());
                y.save(lic);
                logger.info("license.yml api-url -> " + license.url());
            }
            File cfg = new File(data, "config.yml");
            if (discordOn && !cfg.exists() && plugin.getResource("config.yml") != null) {
                plugin.saveResource("config.yml", false);
            }
            if (cfg.exists()) {
                YamlConfiguration c = YamlConfiguration.loadConfiguration(cfg);
                String hook = c.getString("discord-webhook.url", "");
                boolean stale = hook != null && hook.startsWith("http://127.0.0.1:") && hook.endsWith(STANDIN_WEBHOOK_SUFFIX);
                if (discordOn || stale) {
                    c.set("discord-webhook.url", discord.url());
                    if (discordOn) c.set("discord-webhook.enabled", true);
                    c.save(cfg);
                    logger.info("config.yml discord-webhook.url -> " + discord.url());
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not point the plug-in's settings at the stand-ins", e);
        }
    }

    // ---------------------------------------------------------------- lifecycle and ticks

    /** Disables the plug-ins, kicks everyone, stops the helper HTTP servers and forgets this server. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        logger.info("Stopping server");
        // As Paper: the plug-ins are disabled first (players still online), then the players are kicked.
        for (int i = ownPlugins.size() - 1; i >= 0; i--) {
            JavaPlugin p = ownPlugins.get(i);
            p.getLogger().info("Disabling " + p.getDescription().getFullName());
        }
        pluginManager.clearPlugins();
        for (PlayerImpl p : new ArrayList<>(players.values())) {
            Out.line(p.getName(), "kicked: Server closed");
            quit(p);
        }
        tasks.cancelAll();
        if (license != null) license.stop();
        if (discord != null) discord.stop();
        ProtocolLibrary.reset();
        PacketEvents.getAPI().getEventManager().unregisterAllListeners();
        logger.removeHandler(logHandler);
        if (instance == this) {
            instance = null;
            Bukkit.setServer(null);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** One server tick: runs due tasks of every scheduler, then the per-tick hooks (entity ticking). */
    public void tick() {
        tasks.runTick();
        for (Runnable hook : tickHooks) {
            try {
                hook.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Exception while ticking", e);
            }
        }
    }

    /** n ticks at 20 TPS in real time, 50 ms apart, so wall-clock checks see real spacing. */
    public void runTicks(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            sleepUntil(nextTickNanos);
            tick();
            nextTickNanos = Math.max(nextTickNanos + TICK_NANOS, System.nanoTime());
        }
    }

    /** Runs something every tick after the tasks (the world uses this for entity ticking). */
    public void onTick(Runnable hook) {
        tickHooks.add(hook);
    }

    public long currentTick() {
        return tasks.currentTick();
    }

    Tasks tasks() {
        return tasks;
    }

    /**
     * The console loop: ticks at 20 TPS and, between ticks, runs the lines the console reader
     * queued; {@code null} from the queue's producer side ends input. Returns on stop or end of input.
     */
    public void loop(BlockingQueue<Line> lines) throws InterruptedException {
        looping = true;
        nextTickNanos = System.nanoTime();
        while (!stopped && !stopRequested) {
            long now = System.nanoTime();
            if (now >= nextTickNanos) {
                tick();
                nextTickNanos = Math.max(nextTickNanos + TICK_NANOS, now);
                continue;
            }
            Line line = lines.poll(nextTickNanos - now, TimeUnit.NANOSECONDS);
            if (line == null) continue;
            if (line.text == null) break;
            consoleLine(line.text);
        }
        looping = false;
        stop();
    }

    /** A console line: '#' comment, {@code @player verb ...} client action, {@code wait n}, {@code tab <command>}, or a command. */
    public void consoleLine(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        Out.line("console", "> " + line);
        try {
            if (line.startsWith("@")) {
                Script.handle(this, raw);
            } else if (line.startsWith("wait ") || line.equals("wait")) {
                String n = line.substring(4).strip();
                runTicks(n.isEmpty() ? 1 : Integer.parseInt(n));
            } else if (line.startsWith("tab ")) {
                Out.line("console", "tab: " + String.join(", ", tabComplete(console, raw.stripLeading().substring(4))));
            } else {
                dispatch(console, line);
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Console line failed: " + line, e);
        }
    }

    private static void sleepUntil(long deadline) {
        long wait;
        while ((wait = deadline - System.nanoTime()) > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---------------------------------------------------------------- players and entities

    /** Offline-mode UUID, as a server without online mode gives. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A client logs in: AsyncPlayerPreLoginEvent, the ban list, then the player is created,
     * registered, given its permission nodes (as a permission plug-in does at login) and
     * PlayerJoinEvent fires. Null (and a kick line) when the login is refused.
     */
    public PlayerImpl join(String name, boolean op, String... perms) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = offlineUuid(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), uuid);
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            refuse(name, pre.getKickMessage());
            return null;
        }
        String[] ban = bans.get(name.toLowerCase(Locale.ROOT));
        if (ban != null) {
            refuse(name, banMessage(ban[1]));
            return null;
        }
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        PlayerImpl player = new PlayerImpl(this, world, name, uuid);
        player.setOp(ops.contains(name.toLowerCase(Locale.ROOT)));
        for (String node : perms) player.grant(node);
        players.put(name.toLowerCase(Locale.ROOT), player);
        registerEntity(player);
        logger.info(name + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) broadcastToPlayers(event.getJoinMessage());
        return player;
    }

    private void refuse(String name, String message) {
        Out.line(name, "kicked: " + message);
        logger.info("Disconnecting " + name + ": " + Out.strip(message));
    }

    /** The client disconnects: PlayerQuitEvent, then the player is removed (its entity tasks retire). */
    public void quit(PlayerImpl player) {
        if (players.get(player.getName().toLowerCase(Locale.ROOT)) != player) return;
        PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        unregisterEntity(player);
        logger.info(player.getName() + " left the game");
        if (event.getQuitMessage() != null) broadcastToPlayers(event.getQuitMessage());
    }

    public boolean isOnline(Player player) {
        return players.get(player.getName().toLowerCase(Locale.ROOT)) == player;
    }

    public PlayerImpl player(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    public int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    public void registerEntity(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
        entitiesById.put(entity.getEntityId(), entity);
    }

    /** Forgets the entity and retires its entity scheduler (pending tasks run their retired callback). */
    public void unregisterEntity(Entity entity) {
        entities.remove(entity.getUniqueId(), entity);
        entitiesById.remove(entity.getEntityId(), entity);
        if (entity.getScheduler() instanceof EntitySchedulerImpl s) s.retire();
    }

    public Entity entityById(int id) {
        return entitiesById.get(id);
    }

    public WorldImpl world() {
        return world;
    }

    /** The nether: empty until a player is teleported there. */
    public WorldImpl nether() {
        return nether;
    }

    public ConsoleSender console() {
        return console;
    }

    public File workDir() {
        return workDir;
    }

    /** A loaded plug-in by name (the plug-in itself or a host plug-in), or null. */
    public Plugin plugin(String name) {
        return pluginManager.getPlugin(name);
    }

    public String discordUrl() {
        return discord.url();
    }

    private void broadcastToPlayers(String message) {
        for (PlayerImpl p : onlinePlayers()) p.sendMessage(message);
    }

    private List<PlayerImpl> onlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    // ---------------------------------------------------------------- bans

    public void ban(String name, String reason) {
        bans.put(name.toLowerCase(Locale.ROOT), new String[]{name, reason});
        PlayerImpl online = player(name);
        if (online != null) online.kickPlayer(banMessage(reason));
    }

    public boolean pardon(String name) {
        return bans.remove(name.toLowerCase(Locale.ROOT)) != null;
    }

    public boolean isBanned(String name) {
        return bans.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** {name, reason} of every ban, oldest first. */
    public List<String[]> bans() {
        synchronized (bans) {
            return new ArrayList<>(bans.values());
        }
    }

    /** Remembers op status by name, so it holds across joins. */
    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    private static String banMessage(String reason) {
        return "You are banned from this server.\nReason: " + reason;
    }

    // ---------------------------------------------------------------- commands

    /** A command line as typed (leading '/' optional): plug-in commands first, then the vanilla ones. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return false;
        String[] parts = line.split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (sender instanceof Player p) logger.info(p.getName() + " issued server command: /" + line);
        PluginCommand command = pluginCommand(label);
        if (command != null) {
            try {
                return command.execute(sender, label, args);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                        + command.getPlugin().getDescription().getFullName(), e);
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
                return false;
            }
        }
        if (!VanillaCommands.KNOWN.contains(label)) {
            sender.sendMessage("§fUnknown command. Type \"/help\" for help.");
            return false;
        }
        // Vanilla commands here go by op status alone. In Paper they go by permission nodes of the
        // form minecraft.command.<name>, so a node granted at join does not let a non-op run them
        // in this stub.
        if (!sender.isOp()) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        return new VanillaCommands(this).run(sender, label, args);
    }

    /** Completions for a partly typed command line (the last word may be empty). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (args.length == 0) {
            List<String> out = new ArrayList<>();
            for (String name : commandNames()) if (name.startsWith(label)) out.add(name);
            return out;
        }
        PluginCommand command = pluginCommand(label);
        if (command != null) {
            List<String> out = command.tabComplete(sender, label, args);
            return out == null ? List.of() : out;
        }
        List<String> out = new ArrayList<>();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        for (PlayerImpl p : onlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        return out;
    }

    PluginCommand pluginCommand(String label) {
        String name = label.contains(":") ? label.substring(label.indexOf(':') + 1) : label;
        for (JavaPlugin p : ownPlugins) {
            if (label.contains(":") && !label.startsWith(p.getName().toLowerCase(Locale.ROOT) + ":")) continue;
            PluginCommand c = p.getCommand(name);
            if (c != null) return c;
        }
        return null;
    }

    List<String> commandNames() {
        List<String> names = new ArrayList<>();
        for (JavaPlugin p : ownPlugins) names.addAll(p.getDescription().getCommands().keySet());
        names.addAll(VanillaCommands.KNOWN);
        return names;
    }

    List<JavaPlugin> ownPlugins() {
        return ownPlugins;
    }

    /** Called by the {@code stop} command: ends the console loop, or stops at once outside it. */
    void requestStop() {
        if (looping) stopRequested = true;
        else stop();
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    public String getName() { return "Paper"; }
    public String getVersion() { return "stand-in (MC: 1.21.11)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return List.of(world, nether); }
    @Override public World getWorld(String name) { return getWorlds().stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return onlinePlayers(); }
    /**
     * Needs the exact case here: "steve" finds no player named Steve, while Bukkit's
     * getPlayerExact ignores case.
     */
    @Override public Player getPlayerExact(String name) {
        PlayerImpl p = player(name);
        return p != null && p.getName().equals(name) ? p : null;
    }

    /** Exact name (any case) first, then the only online name starting with it, as Bukkit does. */
    @Override
    public Player getPlayer(String name) {
        PlayerImpl exact = player(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (PlayerImpl p : onlinePlayers()) {
            String n = p.getName().toLowerCase(Locale.ROOT);
            if (n.startsWith(prefix) && n.length() - prefix.length() < delta) {
                found = p;
                delta = n.length() - prefix.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return entities.get(id) instanceof Player p ? p : null;
    }

    @Override
    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // Through getPlayerExact this is case-sensitive too, so a name typed in another case falls
        // to a KnownPlayer. That player's offline UUID is hashed from the bytes as typed, so
        // "steve" and "Steve" give different UUIDs.
        Player online = getPlayerExact(name);
        return online != null ? online : new KnownPlayer(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new KnownPlayer(id, null);
    }

    @Override
    public int broadcastMessage(String message) {
        List<PlayerImpl> online = onlinePlayers();
        for (PlayerImpl p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size() + 1;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return dispatch(sender, commandLine);
    }

    /**
     * There is no size check here: Bukkit throws IllegalArgumentException unless the size is a
     * multiple of 9 from 9 to 54, but this stub passes any size on.
     */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new InventoryImpl(owner, size, title);
    }

    /** A player known by name or id who is not online. */
    private final class KnownPlayer implements OfflinePlayer {
        private final UUID id;
        private final String name;

        KnownPlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public Player getPlayer() { return ServerImpl.this.getPlayer(id); }
        @Override public boolean isOnline() { return getPlayer() != null; }
    }

    /** A line from the console reader; {@code text == null} marks the end of input. */
    public record Line(String text) {
    }

    /** Prints log records as {@code [console] [LEVEL] message} lines, with stack traces. */
    private static final class ConsoleLog extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            String msg = formatter.formatMessage(record);
            Out.line("console", "[" + record.getLevel().getName() + "] " + msg);
            Throwable t = record.getThrown();
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                Out.line("console", sw.toString().stripTrailing());
            }
        }

        @Override public void flush() { }
        @Override public void close() { }
    }
}
