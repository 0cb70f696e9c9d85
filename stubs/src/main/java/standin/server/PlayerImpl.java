// Stand-in server for the Paper host: a connected player (what the server knows of it; its client's actions are in Client).
package standin.server;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class PlayerImpl extends LivingEntityImpl implements Player {

    private final String name;
    private final Client client;
    private boolean op;
    final Set<String> permissions = new HashSet<>();
    String brand;
    final Set<String> channels = new LinkedHashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    boolean allowFlight, flying, sneaking, sprinting;
    int ping = 0;
    private final Set<UUID> hidden = new HashSet<>();
    private final PlayerInventoryImpl inventory = new PlayerInventoryImpl(this);
    private final InventoryImpl enderChest = new InventoryImpl(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
    private final InventoryImpl crafting = new InventoryImpl(this, InventoryType.CRAFTING, 5, "Crafting");
    private InventoryViewImpl view;
    /** What the client shows in the open top inventory's slots (null: empty). */
    private String[] shown;
    private ItemStack cursor;
    /** Server tick of the last attack-strength reset (swing, attack, item change). */
    long attackResetTick;
    /** Item being used (eating, drawing a bow, blocking) and since when, or null. */
    ItemStack activeItem;
    long useStartTick;
    /** Horizontal input of the last move, in the player's frame: forward and strafe (left positive). */
    double inputForward, inputStrafe;
    boolean inputJump;

    public PlayerImpl(ServerImpl server, WorldImpl world, String name, UUID uuid) {
        super(world, EntityType.PLAYER, new Location(world, 0.5, WorldImpl.SPAWN_Y, 0.5), uuid, 0.6, 1.8);
        this.name = name;
        this.onGround = true;
        this.client = new Client(this);
        this.view = ownView();
        this.attackResetTick = server.currentTick() - 100;
    }

    public Client client() { return client; }

    private InventoryViewImpl ownView() { return new InventoryViewImpl(crafting, inventory, this, "Crafting"); }

    long ticksSinceAttackReset() { return server.currentTick() - attackResetTick; }
    void resetAttackStrength() { attackResetTick = server.currentTick(); }

    @Override
    void tick() {
        super.tick();
        client.tick();
        sync();
    }

    // ---------------------------------------------------------------- what the client shows

    @Override public void sendMessage(String message) { Out.line(name, "chat: " + message); }
    @Override public void sendMessage(Component message) {
        Set<String> clicks = new LinkedHashSet<>();
        clicks(message, clicks);
        Out.line(name, "chat: " + Out.plain(message) + clicks.stream().map(c -> " [click: " + c + "]").collect(Collectors.joining()));
    }

    /** The click actions the client offers on the text and its parts. */
    private static void clicks(Component c, Set<String> into) {
        if (c.clickEvent() != null) into.add(c.clickEvent().value());
        c.children().forEach(child -> clicks(child, into));
    }

    @Override public void sendActionBar(Component message) { Out.line(name, "actionbar: " + Out.plain(message)); }
    @Override public void showTitle(Title title) {
        Out.line(name, "title: " + Out.plain(title.title()) + " | " + Out.plain(title.subtitle()));
    }

    /**
     * The fade-in, stay and fade-out times are ignored here and only the two texts are printed,
     * whereas Bukkit sends all three timings to the client with the title.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Out.line(name, "title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    /** PlayerKickEvent; unless cancelled the kick screen's text is shown and the player leaves. */
    @Override
    public void kickPlayer(String message) {
        if (!server.isOnline(this)) return;
        PlayerKickEvent event = new PlayerKickEvent(this, message == null ? "" : message, "§e" + name + " left the game");
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Out.line(name, "kicked: " + event.getReason());
        server.quit(this);
    }

    // ---------------------------------------------------------------- identity and permissions

    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return server.isOnline(this) ? this : null; }
    @Override public boolean isOnline() { return server.isOnline(this); }
    @Override public boolean isValid() { return super.isValid() && server.isOnline(this); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    /** Granted nodes (and their declared children), else the plug-ins' declared default, else op only. */
    @Override
    public boolean hasPermission(String node) {
        if (permissions.contains(node)) return true;
        for (Plugin p : server.getPluginManager().getPlugins()) {
            if (p.getDescription() == null) continue;
            for (Permission perm : p.getDescription().getPermissions()) {
                // Children are followed only one level deep and only where they are true, and a
                // node can only be granted, never set to false; Bukkit's permission handling
                // resolves nested children and honours false values, which can deny a node even to
                // an op.
                if (permissions.contains(perm.getName()) && Boolean.TRUE.equals(perm.getChildren().get(node))) return true;
                if (perm.getName().equals(node)) return perm.getDefault().getValue(op);
            }
        }
        return op;
    }

    public void grant(String node) { permissions.add(node); }

    @Override public Set<String> getListeningPluginChannels() { return new LinkedHashSet<>(channels); }
    @Override public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }

    // ---------------------------------------------------------------- movement state

    @Override public GameMode getGameMode() { return gameMode; }

    /**
     * No PlayerGameModeChangeEvent fires here, so listeners can neither see nor cancel the change
     * as they can in Paper, and a null mode is accepted instead of being rejected.
     */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        boolean mayFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = mayFly;
        flying = mode == GameMode.SPECTATOR || flying && mayFly;
        Out.line(name, "gamemode: " + mode);
    }

    @Override public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean flight) { allowFlight = flight; if (!flight) flying = false; }
    @Override public boolean isFlying() { return flying; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSprinting() { return sprinting; }
    /**
     * Always 0.2 here; in Bukkit this is the game's default, but the method returns whatever
     * setWalkSpeed last set.
     */
    @Override public float getWalkSpeed() { return 0.2f; }

    @Override
    public Pose getPose() {
        if (gliding) return Pose.FALL_FLYING;
        if (swimming) return Pose.SWIMMING;
        if (sneaking && !flying) return Pose.SNEAKING;
        return Pose.STANDING;
    }

    @Override
    public double getHeight() {
        return switch (getPose()) {
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> 0.6;
            case SNEAKING -> 1.5;
            default -> 1.8;
        };
    }

    @Override
    public double getEyeHeight() {
        return switch (getPose()) {
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> 0.4;
            case SNEAKING -> 1.27;
            default -> 1.62;
        };
    }

    /** Whether the eyes are below a water surface (mining is slower there). */
    boolean eyesInWater() {
        Location eye = getEyeLocation();
        int bx = eye.getBlockX(), by = eye.getBlockY(), bz = eye.getBlockZ();
        double h = world.fluidHeight(bx, by, bz, Material.WATER);
        return h > 0 && eye.getY() < by + h;
    }

    @Override public boolean isClimbing() { return gameMode != GameMode.SPECTATOR && super.isClimbing(); }

    @Override
    public Input getCurrentInput() {
        double f = inputForward, s = inputStrafe;
        boolean jump = inputJump, sneak = sneaking, sprint = sprinting;
        return new Input() {
            @Override public boolean isForward() { return f > 1e-4; }
            @Override public boolean isBackward() { return f < -1e-4; }
            @Override public boolean isLeft() { return s > 1e-4; }
            @Override public boolean isRight() { return s < -1e-4; }
            @Override public boolean isJump() { return jump; }
            @Override public boolean isSneak() { return sneak; }
            @Override public boolean isSprint() { return sprint; }
        };
    }

    /** 0..1 charge of the next attack, from ticks since the last swing or attack and the held item's attack speed. */
    @Override
    public float getAttackCooldown() {
        double delay = 20.0 / getAttribute(Attribute.ATTACK_SPEED).getValue();
        return (float) Math.max(0, Math.min(1, (ticksSinceAttackReset() + 0.5) / delay));
    }

    @Override public boolean isHandRaised() { return activeItem != null; }
    @Override public ItemStack getActiveItem() { return activeItem == null ? new ItemStack(Material.AIR) : activeItem.clone(); }

    /** A raised shield, after the game's 5-tick delay. */
    @Override
    public boolean isBlocking() {
        return activeItem != null && activeItem.getType() == Material.SHIELD && server.currentTick() - useStartTick >= 5;
    }

    // ---------------------------------------------------------------- teleport, velocity, death

    @Override
    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    /** PlayerTeleportEvent (its own handler list); unless cancelled the player is moved there and its client told. */
    public boolean teleport(Location to, TeleportCause cause) {
        if (!isValid()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        leaveVehicle();
        WorldImpl from = world;
        if (event.getTo().getWorld() instanceof WorldImpl w && w != world) changeWorld(w);
        moveTo(event.getTo());
        fallDistance = 0;
        client.teleported(location);
        Out.line(name, "teleport: " + xyz(location));
        // Paper: PlayerChangedWorldEvent once the player is in the new world.
        if (from != world) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** PlayerVelocityEvent; unless cancelled the velocity is set and sent to the client. */
    @Override
    public void setVelocity(Vector v) {
        PlayerVelocityEvent event = new PlayerVelocityEvent(this, v.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        velocity = event.getVelocity().clone();
        Out.line(name, "velocity: " + String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f",
                velocity.getX(), velocity.getY(), velocity.getZ()));
    }

    /** The game's totem: one in a hand (main first) is used up instead of dying; Paper fires EntityResurrectEvent, cancelled when there is none. */
    private boolean useTotem() {
        int slot = getInventory().getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING ? getInventory().getHeldItemSlot()
                : getInventory().getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING ? PlayerInventoryImpl.OFF_HAND : -1;
        EntityResurrectEvent event = new EntityResurrectEvent(this, slot < 0 ? null : slot == PlayerInventoryImpl.OFF_HAND ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND);
        event.setCancelled(slot < 0);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (slot >= 0) {
            ItemStack totem = getInventory().getItem(slot);
            totem.setAmount(totem.getAmount() - 1);
            getInventory().setItem(slot, totem.getAmount() > 0 ? totem : null);
        }
        health = 1;
        getActivePotionEffects().forEach(e -> removePotionEffect(e.getType()));
        addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
        addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
        addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0));
        Out.line(name, "totem used");
        return true;
    }

    @Override
    protected void die(Entity killer) {
        if (useTotem()) return;
        // The game clears the inventory and drops it (unless keepInventory is on), broadcasts the
        // death message and waits for the client to ask to respawn. In this stub the drops list is
        // empty, the inventory is kept, the message is only put on the event, and the player
        // respawns at once.
        PlayerDeathEvent event = new PlayerDeathEvent(this, new java.util.ArrayList<>(), 0, name + " died");
        server.getPluginManager().callEvent(event);
        Out.line(name, "died");
        // Always the world spawn column, unlike the game, which uses the player's bed or respawn
        // anchor when one is set.
        Location spawn = new Location(world, 0.5, WorldImpl.SPAWN_Y, 0.5);
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, spawn);
        server.getPluginManager().callEvent(respawn);
        health = 20;
        fallDistance = 0;
        velocity = new Vector(0, 0, 0);
        moveTo(respawn.getRespawnLocation());
        client.teleported(location);
        Out.line(name, "respawn: " + xyz(location));
    }

    // ---------------------------------------------------------------- visibility

    @Override public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }
    /**
     * The plug-in argument is ignored and hidden entities sit in one set, so a show from any
     * plug-in undoes a hide from another. Bukkit tracks which plug-ins hid an entity and shows it
     * again only when none of them still do.
     */
    @Override public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }
    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
    /** The client stops (or starts again) drawing the entity, shown by its name or its kind and id. */
    @Override public void hideEntity(Plugin plugin, Entity entity) { if (hidden.add(entity.getUniqueId())) Out.line(name, "hide " + drawn(entity)); }
    @Override public void showEntity(Plugin plugin, Entity entity) { if (hidden.remove(entity.getUniqueId())) Out.line(name, "show " + drawn(entity)); }
    private static String drawn(Entity e) { return e instanceof Player p ? p.getName() : e.getType() + " " + e.getEntityId(); }

    // ---------------------------------------------------------------- inventories

    @Override public PlayerInventoryImpl getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryViewImpl getOpenInventory() { return view; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }

    /** InventoryOpenEvent; unless cancelled the window opens and its items are listed. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (view.getTopInventory() != crafting) closeInventory();
        String title = inv instanceof InventoryImpl i ? i.getTitle() : inv.getType().getDefaultTitle();
        InventoryViewImpl next = new InventoryViewImpl(inv, inventory, this, title);
        InventoryOpenEvent event = new InventoryOpenEvent(next);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = next;
        if (inv instanceof InventoryImpl i) i.viewers.add(this);
        Out.line(name, "inventory open \"" + Out.strip(title) + "\" (" + inv.getSize() + " slots)");
        shown = new String[inv.getSize()];
        sync();
        return view;
    }

    /** Paper's broadcastChanges (each tick): the slots of the open top inventory that changed since the client last saw them. */
    private void sync() {
        Inventory top = view.getTopInventory();
        for (int s = 0; top != crafting && s < top.getSize(); s++) {
            ItemStack it = top.getItem(s);
            String now = it == null ? null : describe(it);
            if (Objects.equals(now, shown[s])) continue;
            shown[s] = now;
            Out.line(name, "  slot " + s + " " + (now == null ? "empty" : now));
        }
    }

    static String describe(ItemStack it) {
        StringBuilder sb = new StringBuilder(it.getType().name());
        if (it.getAmount() != 1) sb.append(" x").append(it.getAmount());
        if (it.hasItemMeta()) {
            var meta = it.getItemMeta();
            if (meta.hasDisplayName()) sb.append(" \"").append(Out.strip(meta.getDisplayName())).append('"');
            if (meta.hasLore()) sb.append(" [").append(Out.strip(String.join(" | ", meta.getLore()))).append(']');
        }
        return sb.toString();
    }

    /** InventoryCloseEvent; the window goes back to the player's own, the cursor item back into the inventory. */
    @Override
    public void closeInventory() {
        InventoryViewImpl old = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        if (old.getTopInventory() instanceof InventoryImpl i) i.viewers.remove(this);
        view = ownView();
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(left -> world.dropItemNaturally(location, left));
            cursor = null;
        }
        if (old.getTopInventory() != crafting) Out.line(name, "inventory closed");
    }
}
