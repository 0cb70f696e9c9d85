/*
 * Bootstraps the anticheat plugin and routes player traffic into it: onLoad tries to load
 * PacketEvents, and onEnable0 then builds configuration, bans, language, license, alert, violation
 * and check managers in that order, because later steps take earlier objects as arguments. Checks
 * are grouped into lists and handed to addChecks, which adds each to the CheckManager and
 * registers any that are Bukkit listeners. The same class listens for move, join and quit events,
 * forwards ProtocolLib packets to the CheckManager, and runs one repeating TPS sampler per player
 * kept in a map. Premium checks load at most once, either during enable or later from
 * onLicenseValid, guarded by a volatile flag and a synchronized method.
 */
package org.braretec.goatanticheat.core;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.braretec.goatanticheat.alert.AlertManager;
import org.braretec.goatanticheat.ban.BanLoginListener;
import org.braretec.goatanticheat.ban.BanManager;
import org.braretec.goatanticheat.blackbox.BlackBox;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.CheckManager;
import org.braretec.goatanticheat.check.combat.AimSnap;
import org.braretec.goatanticheat.check.combat.AttackWhileUsing;
import org.braretec.goatanticheat.check.combat.AutoAnchor;
import org.braretec.goatanticheat.check.combat.AutoBowAim;
import org.braretec.goatanticheat.check.combat.AutoCrystal;
import org.braretec.goatanticheat.check.combat.AutoTotem;
import org.braretec.goatanticheat.check.combat.BedAura;
import org.braretec.goatanticheat.check.combat.Criticals;
import org.braretec.goatanticheat.check.combat.DoubleClick;
import org.braretec.goatanticheat.check.combat.FastAttack;
import org.braretec.goatanticheat.check.combat.FastBow;
import org.braretec.goatanticheat.check.combat.FastUse;
import org.braretec.goatanticheat.check.combat.Hitbox;
import org.braretec.goatanticheat.check.combat.InventoryAttack;
import org.braretec.goatanticheat.check.combat.KillAura;
import org.braretec.goatanticheat.check.combat.KillauraLegit;
import org.braretec.goatanticheat.check.combat.MaceKill;
import org.braretec.goatanticheat.check.combat.MultiInteract;
import org.braretec.goatanticheat.check.combat.NoSlowCombat;
import org.braretec.goatanticheat.check.combat.NoSwing;
import org.braretec.goatanticheat.check.combat.Reach;
import org.braretec.goatanticheat.check.combat.ReachWallInteract;
import org.braretec.goatanticheat.check.combat.TPAura;
import org.braretec.goatanticheat.check.combat.Velocity;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistCorrelation;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistGcd;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistGcdBypass;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistInvalidPitch;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistInvalidYaw;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistJerk;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistLargeYaw;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistPipeline;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistRepeatedYaw;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistSmallPitch;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistSmallYaw;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistSmoothness;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistSustainedLock;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistTemporalReaction;
import org.braretec.goatanticheat.check.combat.aimassist.AimAssistYawAccel;
import org.braretec.goatanticheat.check.combat.killaura.AimAssistDecaySignature;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraAimLock;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraCadence;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraDualRotation;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraSensitivityGrid;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraSilentRotation;
import org.braretec.goatanticheat.check.misc.BadPackets;
import org.braretec.goatanticheat.check.misc.ClientBrand;
import org.braretec.goatanticheat.check.misc.ClientIdentify;
import org.braretec.goatanticheat.check.misc.FastChat;
import org.braretec.goatanticheat.check.misc.Freecam;
import org.braretec.goatanticheat.check.misc.FreecamAim;
import org.braretec.goatanticheat.check.misc.InvalidRotation;
import org.braretec.goatanticheat.check.movement.AirJump;
import org.braretec.goatanticheat.check.movement.BoatFly;
import org.braretec.goatanticheat.check.movement.CrawlHitbox;
import org.braretec.goatanticheat.check.movement.ElytraFly;
import org.braretec.goatanticheat.check.movement.EnderPearlClip;
import org.braretec.goatanticheat.check.movement.FakeLag;
import org.braretec.goatanticheat.check.movement.FastClimb;
import org.braretec.goatanticheat.check.movement.Fly;
import org.braretec.goatanticheat.check.movement.Glide;
import org.braretec.goatanticheat.check.movement.Jesus;
import org.braretec.goatanticheat.check.movement.NoFall;
import org.braretec.goatanticheat.check.movement.PacketTimer;
import org.braretec.goatanticheat.check.movement.Phase;
import org.braretec.goatanticheat.check.movement.SafeWalk;
import org.braretec.goatanticheat.check.movement.Satan;
import org.braretec.goatanticheat.check.movement.SnowWalking;
import org.braretec.goatanticheat.check.movement.Speed;
import org.braretec.goatanticheat.check.movement.Spider;
import org.braretec.goatanticheat.check.movement.Step;
import org.braretec.goatanticheat.check.world.AirPlace;
import org.braretec.goatanticheat.check.world.AirPlaceAirClick;
import org.braretec.goatanticheat.check.world.AirPlaceAllowFlight;
import org.braretec.goatanticheat.check.world.AutoClick;
import org.braretec.goatanticheat.check.world.AutoFish;
import org.braretec.goatanticheat.check.world.AutoTool;
import org.braretec.goatanticheat.check.world.BlockReach;
import org.braretec.goatanticheat.check.world.DupeGuard;
import org.braretec.goatanticheat.check.world.FastBreak;
import org.braretec.goatanticheat.check.world.FastPlace;
import org.braretec.goatanticheat.check.world.InvMove;
import org.braretec.goatanticheat.check.world.InvalidSlot;
import org.braretec.goatanticheat.check.world.PlaceValidity;
import org.braretec.goatanticheat.check.world.Scaffold;
import org.braretec.goatanticheat.check.world.XrayESP;
import org.braretec.goatanticheat.command.BanStick;
import org.braretec.goatanticheat.command.GoatACCommand;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.console.RemoteConsole;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.debug.TestManager;
import org.braretec.goatanticheat.debug.WatchManager;
import org.braretec.goatanticheat.detection.AntiEspManager;
import org.braretec.goatanticheat.detection.BedrockPlayerDetector;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.detection.HiddenBlockIndex;
import org.braretec.goatanticheat.detection.NetworkStateManager;
import org.braretec.goatanticheat.detection.PaperKnockbackExemptionListener;
import org.braretec.goatanticheat.gui.ConfigGui;
import org.braretec.goatanticheat.lang.LanguageManager;
import org.braretec.goatanticheat.license.LicenseManager;
import org.braretec.goatanticheat.packet.GoatPacketEventsBootstrap;
import org.braretec.goatanticheat.prevention.PreventionManager;
import org.braretec.goatanticheat.protection.DeepEntityGuard;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.util.GoatBanner;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Main plugin class and also a Bukkit listener for its own move, join and quit handlers,
 * registered on itself once managers exist.
 */
public class GoatAntiCheat extends JavaPlugin implements Listener {

    /**
     * Set at the start of onEnable0 and never cleared in onDisable, so it is null only before the
     * first enable.
     */
    private static GoatAntiCheat instance;

    /**
     * These managers stay null until onEnable0 creates them, so the getters at the end of the
     * class return null before enable.
     */
    private AlertManager alertManager;
    private ViolationManager violationManager;
    private CheckManager checkManager;
    private LicenseManager licenseManager;
    private RemoteConsole remoteConsole;
    /** Bảng trạng thái gói/client dùng chung. */
    private final NetworkStateManager networkStateManager = new NetworkStateManager();

    /**
     * Assigned in onEnable0 just before registerPacketListener reads it, so it is null until then.
     */
    private ProtocolManager protocolManager;

    /**
     * Never null, because the field is final and created with the plugin object, before onLoad or
     * onEnable run.
     */
    public NetworkStateManager getNetworkStateManager() {
        return networkStateManager;
    }

    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    /**
     * Holds the AutoTotem instance only once premium checks have loaded, so onDisable can call its
     * cleanup; without premium it stays null.
     */
    private AutoTotem autoTotemCheck;

    public static GoatAntiCheat getInstance() {
        return instance;
    }

    /**
     * Nạp PacketEvents ngay trong onLoad (trước onEnable). Môi trường không hỗ trợ chỉ làm
     * TẮT các check dùng packet, các check Bukkit khác vẫn chạy.
     */
    @Override
    public void onLoad() {
        try {
            // The lookup is by the plugin name "packetevents"; when it returns null the bootstrap
            // is skipped and only a warning is logged.
            if (Bukkit.getPluginManager().getPlugin("packetevents") != null) {
                GoatPacketEventsBootstrap.load(this);
            } else {
                getLogger().warning("[GoatAC] PacketEvents KHÔNG có mặt trên server này - check dùng packet (Scaffold order/BadPackets/KillAura packet) sẽ TẮT. Toàn bộ check Bukkit hiện có (Scaffold Type W, KillAura, ...) vẫn chạy bình thường.");
            }
        } catch (Throwable t) {
            // Graceful degrade: môi trường không tương thích PE ⇒ bỏ qua, GIỮ SỐNG plugin.
            getLogger().log(Level.WARNING, "[GoatAC] Lỗi nạp PacketEvents (môi trường lạ?) - check dùng packet sẽ TẮT, các check Bukkit khác vẫn chạy bình thường.", t);
        }
    }

    @Override
    public void onEnable() {
        // Any Throwable from the real enable sequence is caught here so a partial start never
        // leaves the plugin half-registered; disabling is itself wrapped so that a failure while
        // disabling cannot escape.
        try {
            onEnable0();
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "[GoatAC] Lỗi khi bật plugin trên môi trường này (fork/version/config lạ?) - tự tắt plugin thay vì để server ở trạng thái dở dang.", t);
            try { Bukkit.getPluginManager().disablePlugin(this); } catch (Throwable ignored) { }
        }
    }

    private void onEnable0() {
        // Set first so that code run later in this method can already reach the plugin through
        // getInstance.
        instance = this;

        // In banner khi bật plugin
        GoatBanner.printToConsole(this);
        // Dòng đánh dấu bản build trong log khởi động
        getLogger().warning("################################################");
        // These lines only write a fixed marker to the log and change no state.
        getLogger().warning("### GoatAC v113-BUILD-MARKER-FREEZE-ROTATION ###");
        getLogger().warning("### Nếu thấy dòng này = đang chạy ĐÚNG bản mới ###");
        getLogger().warning("################################################");

        // Ghi log loại scheduler phát hiện được
        GoatSchedulerProvider.logDetectionResult(getLogger());

        // Init configuration core
        ConfigManager.init(this);
        // Configuration is initialised before everything below, because the auto-clean settings
        // and bypass worlds are read from ConfigManager later in this method.
        BanManager.init(this);
        LanguageManager.init(this);

        // Xác thực license, chờ đến khi có kết quả
        licenseManager = new LicenseManager(this);
        // Enabling blocks here until the license check returns; the boolean decides both the
        // startup message and whether enablePremiumFeatures runs near the end.
        boolean licenseOk = licenseManager.verifyBlocking();

        // Init Managers
        alertManager = new AlertManager();
        // ViolationManager receives the AlertManager, so alerts must be created first; every check
        // constructed later receives this ViolationManager.
        violationManager = new ViolationManager(alertManager);
        checkManager = new CheckManager();

        // Commands
        GoatACCommand commandExecutor = new GoatACCommand(this, checkManager, violationManager, alertManager);
        // getCommand returns the command declared under this name in the plugin descriptor; the
        // same object handles both execution and tab completion.
        getCommand("goatac").setExecutor(commandExecutor);
        getCommand("goatac").setTabCompleter(commandExecutor);

        // License status message
        if (licenseOk) {
            getLogger().info("[GoatAC] Premium - key hợp lệ (" + licenseManager.getTierLabel() + ").");
        } else {
            // The free path keeps running with the base checks only; nothing here stops the enable
            // sequence.
            getLogger().warning("[GoatAC] Đang chạy bản FREE (" + licenseManager.describeReason() + "). Các check cốt lõi vẫn hoạt động. Mua Premium tại premium-shop.example rồi dùng /goatac key <key> để mở /goatac gui và đầy đủ check nâng cao.");
        }
        // Kiểm tra lại license định kỳ
        licenseManager.startPeriodicRecheck();

        // Lỗi của console proxy không ảnh hưởng phần anticheat.
        remoteConsole = new RemoteConsole(this);
        // Console startup failures are caught separately, so the listeners and checks below are
        // still registered when it fails.
        try { remoteConsole.startIfEnabled(); } catch (Throwable t) {
            getLogger().log(Level.WARNING, "[GoatAC] Console proxy khởi động lỗi (không ảnh hưởng phần anticheat)", t);
        }

        // Register Listeners
        Bukkit.getPluginManager().registerEvents(alertManager, this);
        // Registers this class so onMove, onJoin and onQuit start receiving events.
        Bukkit.getPluginManager().registerEvents(this, this);

        // --- BẮT ĐẦU HỆ THỐNG TỰ ĐỘNG DỌN VL ---
        if (ConfigManager.getInstance().getConfig().getBoolean("violation.auto_clean_enabled", true)) {
            // Minutes are converted to server ticks at 20 per second, e.g. the default 15 gives 15
            // * 60 * 20 = 18000 ticks, used as both the first delay and the period, so the first
            // clean happens one full interval after enable.
            long cleanMinutes = ConfigManager.getInstance().getConfig().getLong("violation.auto_clean_minutes", 15);
            long ticks = cleanMinutes * 60L * 20L;

            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> {
                // Each run clears all stored violations and broadcasts how many entries were
                // removed together with the configured interval.
                int cleaned = violationManager.cleanAllViolations();
                String msg = ChatColor.translateAlternateColorCodes('&',
                        "&4&lGoatAC &8» &7Đã tự động dọn dẹp VL của &f" + cleaned + "&7 mục sau " + cleanMinutes + " phút.");
                alertManager.broadcastAlert(msg);
            }, ticks, ticks);
        }
        // Tick TestManager mỗi 10 tick
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> TestManager.tick(), 10L, 10L);

        // Register Checks
        registerChecks();

        // Register bypass worlds from config
        registerBypassWorlds();

        // Must be assigned before registerPacketListener on the next line, which calls
        // addPacketListener on this field.
        protocolManager = ProtocolLibrary.getProtocolManager();

        // From here on the eight subscribed client packet types reach
        // CheckManager.onPacketReceiving.
        registerPacketListener();

        Bukkit.getPluginManager().registerEvents(new ConfigGui(checkManager), this);
        Bukkit.getPluginManager().registerEvents(new BanStick(this), this);
        // Hệ miễn trừ + listener knockback của Paper (chỉ đăng ký nếu API có sẵn)
        Bukkit.getPluginManager().registerEvents(ExemptionManager.getInstance(), this);
        // The helper decides itself whether the Paper knockback API is present, so this line is
        // also used on servers without it.
        PaperKnockbackExemptionListener.registerIfAvailable(this);
        // Phát hiện người chơi Bedrock
        Bukkit.getPluginManager().registerEvents(BedrockPlayerDetector.getInstance(), this);
        // Chặn đăng nhập của người bị ban
        Bukkit.getPluginManager().registerEvents(new BanLoginListener(), this);
        // Listener cho bảng trạng thái gói/client
        Bukkit.getPluginManager().registerEvents(networkStateManager, this);
        // PreventionManager, BlackBox and the aim-assist pipeline are shared singletons registered
        // once here, not per check.
        Bukkit.getPluginManager().registerEvents(PreventionManager.getInstance(), this);
        Bukkit.getPluginManager().registerEvents(BlackBox.getInstance(), this);
        Bukkit.getPluginManager().registerEvents(AimAssistPipeline.get(), this);
        // Bắt đầu bảo vệ cả những người chơi đã online sẵn
        DeepEntityGuard deepEntityGuard = new DeepEntityGuard();
        // Players who joined before this enable never fire a join event for this plugin, so the
        // loop below starts their guard and TPS sampler directly.
        Bukkit.getPluginManager().registerEvents(deepEntityGuard, this);
        for (Player online : Bukkit.getOnlinePlayers()) {
            deepEntityGuard.startGuarding(online);
            // TPS sampling is started here too, for the same reason.
            startTpsSampler(online);
        }

        // Bật tính năng Premium nếu license hợp lệ
        if (licenseOk) {
            // Runs before the final log line, so a licensed server reports the base and premium
            // checks together in the count.
            enablePremiumFeatures();
        }

        // With CheckManager reporting each added check once, this prints 65 checks without premium
        // and 84 with it, from the list sizes in registerChecks and enablePremiumFeatures.
        getLogger().info(getDescription().getName() + " " + getDescription().getVersion() + " enabled with " + checkManager.getChecks().size() + " checks.");
    }

    @Override
    public void onDisable() {
        // Null unless premium checks were loaded, since AutoTotem is only created in
        // enablePremiumFeatures.
        if (autoTotemCheck != null) {
            autoTotemCheck.cleanup();
        }
        // Shutdown is called whether or not the AntiESP listener was registered during premium
        // loading.
        AntiEspManager.getInstance().shutdown();
        // The console may be null if enable failed before it was created.
        if (remoteConsole != null) remoteConsole.stop();
    }

    /**
     * Builds the always-on checks in four immutable lists; every check shares the single
     * ViolationManager.
     */
    private void registerChecks() {
        // === MOVEMENT + AIM ASSIST ===
        List<Check> movement = List.of(
                new Fly(violationManager),
                new Speed(violationManager),
                new NoFall(violationManager),
                new Step(violationManager),
                new Spider(violationManager),
                new Phase(violationManager),
                new SnowWalking(violationManager),
                new SafeWalk(violationManager),
                new FastClimb(violationManager),
                new Glide(violationManager),
                new AirJump(violationManager),
                new Jesus(violationManager),
                new Satan(violationManager),
                new BoatFly(violationManager),
                new ElytraFly(violationManager),
                new PacketTimer(violationManager),
                new AimAssistDecaySignature(violationManager),
                new AimAssistInvalidPitch(violationManager),
                new AimAssistInvalidYaw(violationManager),
                new AimAssistRepeatedYaw(violationManager),
                new AimAssistGcd(violationManager),
                new AimAssistTemporalReaction(violationManager),
                new AimAssistGcdBypass(violationManager),
                new AimAssistLargeYaw(violationManager),
                new AimAssistSmoothness(violationManager),
                new AimAssistJerk(violationManager),
                new AimAssistSmallYaw(violationManager),
                new AimAssistSmallPitch(violationManager),
                new AimAssistYawAccel(violationManager),
                new AimAssistCorrelation(violationManager),
                new AimAssistSustainedLock(violationManager),
                new Velocity(violationManager)
        );

        // === COMBAT ===
        List<Check> combat = List.of(
                new KillAura(violationManager),
                new KillAuraSilentRotation(violationManager),
                new KillAuraAimLock(violationManager),
                new KillAuraCadence(violationManager),
                new KillAuraDualRotation(violationManager),
                new KillAuraSensitivityGrid(violationManager),
                new MaceKill(violationManager),
                new MultiInteract(violationManager),
                new Hitbox(violationManager),
                new NoSwing(violationManager),
                new AimSnap(violationManager),
                new FastAttack(violationManager),
                new DoubleClick(violationManager),
                new Criticals(violationManager),
                new FastBow(violationManager),
                new FastUse(violationManager),
                new AttackWhileUsing(violationManager),
                new NoSlowCombat(violationManager),
                new Reach(violationManager),
                new ReachWallInteract(violationManager)
        );

        // === WORLD / INTERACT ===
        List<Check> world = List.of(
                new Scaffold(violationManager),
                new AutoClick(violationManager),
                new AirPlace(violationManager),
                new AirPlaceAirClick(violationManager),
                new AirPlaceAllowFlight(violationManager),
                new FastBreak(violationManager),
                new InvMove(violationManager),
                new BlockReach(violationManager)
        );

        // === MISC ===
        List<Check> misc = List.of(
                new InvalidRotation(violationManager),
                new BadPackets(violationManager),
                new InvalidSlot(violationManager),
                new FastPlace(violationManager),
                new PlaceValidity(violationManager)
        );

        // Groups are added movement, combat, world, misc; the per-check registration work is all
        // in addChecks.
        addChecks(movement);
        addChecks(combat);
        addChecks(world);
        addChecks(misc);
    }

    /** Đăng ký 1 nhóm check + listener tương ứng (nếu check đó implement Listener). */
    private void addChecks(List<Check> list) {
        // Each check is added to the CheckManager before any optional hooks, so a check is tracked
        // even when it is not a listener.
        for (Check check : list) {
            checkManager.addCheck(check);
            // Only checks that implement Listener get Bukkit events; others rely on CheckManager
            // calling them from move and packet traffic.
            if (check instanceof Listener listener) {
                Bukkit.getPluginManager().registerEvents(listener, this);
            }
            // Keeps the last AutoTotem seen so onDisable can clean it up; only the premium list
            // contains one.
            if (check instanceof AutoTotem autoTotem) {
                this.autoTotemCheck = autoTotem;
            }
            if (check instanceof ClientBrand cb) {
                // ClientBrand receives raw brand payloads; ClientIdentify is registered on the
                // same channel later, and both receive the messages.
                Bukkit.getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", cb);
            }
        }
    }

    /**
     * Volatile because onLicenseValid reads it without the lock, possibly from an async thread,
     * before scheduling work.
     */
    private volatile boolean premiumEnabled = false;
    // Chu kỳ (tick) của tác vụ lấy mẫu TPS theo từng player.
    private static final long TPS_SAMPLE_INTERVAL_TICKS = 20L;

    /**
     * Nạp các tính năng PREMIUM. Chỉ chạy 1 lần — gọi từ onEnable0 (license hợp lệ lúc bật)
     * hoặc qua onLicenseValid.
     */
    public synchronized void enablePremiumFeatures() {
        // Check and set happen under the method's lock, so two queued calls from onLicenseValid
        // still load the premium checks and listeners only once.
        if (premiumEnabled) return;
        premiumEnabled = true;

        // === PREMIUM COMBAT & MOVEMENT & WORLD ===
        List<Check> premium = List.of(
                new KillauraLegit(violationManager),
                new TPAura(violationManager),
                new AutoBowAim(violationManager),
                new AutoCrystal(violationManager),
                new AutoAnchor(violationManager),
                new BedAura(violationManager),
                new InventoryAttack(violationManager),
                new AutoTotem(violationManager),
                new AutoTool(violationManager),
                new AutoFish(violationManager),
                new EnderPearlClip(violationManager),
                new CrawlHitbox(violationManager),
                new DupeGuard(violationManager),
                new XrayESP(violationManager),
                new ClientBrand(violationManager),
                new Freecam(violationManager),
                new FreecamAim(violationManager),
                new FakeLag(violationManager),
                new FastChat(violationManager)
        );

        // Premium checks reuse addChecks, so they get the same listener, AutoTotem and
        // brand-channel handling as the base groups.
        addChecks(premium);
        // AntiESP + chỉ mục block bị che + ClientIdentify (đọc brand và các kênh goatclient).
        Bukkit.getPluginManager().registerEvents(AntiEspManager.getInstance(), this);
        Bukkit.getPluginManager().registerEvents(HiddenBlockIndex.getInstance(), this);
        // One ClientIdentify instance serves both as an event listener and as the receiver for the
        // three plugin message channels below.
        ClientIdentify clientIdentify = new ClientIdentify();
        Bukkit.getPluginManager().registerEvents(clientIdentify, this);
        Bukkit.getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", clientIdentify);
        Bukkit.getServer().getMessenger().registerIncomingPluginChannel(this, "goatclient:hello", clientIdentify);
        Bukkit.getServer().getMessenger().registerIncomingPluginChannel(this, "goatclient:state", clientIdentify);
        if (AntiEspManager.getInstance().isEnabled()) {
            AntiEspManager.getInstance().setEnabled(true);
        }

        // The count printed here includes the base checks already registered, not just the premium
        // ones.
        getLogger().info("[GoatAC] Đã bật tính năng Premium: " + checkManager.getChecks().size() + " check.");
    }

    /** Premium khi đã có license hợp lệ. */
    public boolean isPremium() {
        // Reads the license's current validity rather than premiumEnabled, so it can differ from
        // whether premium checks are actually loaded.
        return licenseManager != null && licenseManager.isValid();
    }

    /** Hook cho LicenseManager gọi sau khi /goatac key xác thực xong (có thể ở async thread). */
    public void onLicenseValid() {
        // Fast exit without the lock; enablePremiumFeatures checks the flag again, so a race
        // between two calls still loads premium features once.
        if (premiumEnabled) return;
        // Nạp trên global/sync thread để tránh đăng ký listener/chạm API ở async thread.
        Bukkit.getGlobalRegionScheduler().run(this, task -> enablePremiumFeatures());
    }

    /**
     * Copies the configured world names into a new set, so duplicate names collapse and a missing
     * or empty list gives an empty set.
     */
    private void registerBypassWorlds() {
        // Đọc danh sách bypass world từ file config
        Set<String> bypassWorlds = new HashSet<>(
                ConfigManager.getInstance().getConfig().getStringList("general.bypass_worlds")
        );
        checkManager.setBypassWorlds(bypassWorlds);
    }

    private void registerPacketListener() {
        // Subscribes at normal priority to eight client packet types, entity use, the three
        // movement forms, arm swing, pong, use item on block and window click; every one is
        // forwarded unchanged to the CheckManager.
        protocolManager.addPacketListener(new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Client.USE_ENTITY,
                PacketType.Play.Client.POSITION,
                PacketType.Play.Client.POSITION_LOOK,
                PacketType.Play.Client.LOOK,
                PacketType.Play.Client.ARM_ANIMATION,
                PacketType.Play.Client.PONG,
                PacketType.Play.Client.USE_ITEM_ON,
                PacketType.Play.Client.WINDOW_CLICK
        ) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                // All packet checks share this one entry point; filtering by packet type is left
                // to the CheckManager.
                checkManager.onPacketReceiving(event);
            }
        });
    }

    /**
     * Per-player sampler tasks keyed by UUID; concurrent because entries are removed both from
     * onQuit and from the task's own cancel callback.
     */
    private final Map<UUID, GoatScheduledTask> tpsSamplerTasks = new ConcurrentHashMap<>();

    /**
     * The player's stored data is refreshed from the live Player first, so every move check below
     * reads this event's state rather than the previous one.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Cập nhật PlayerData từ player trước khi chuyển sự kiện xuống các check.
        DataManager.getInstance().getData(event.getPlayer().getUniqueId())
                .refreshFromPlayer(event.getPlayer());
        checkManager.onPlayerMove(event);
    }

    /**
     * Each joining player gets a TPS sampler; players already online at enable are handled by the
     * loop in onEnable0.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        startTpsSampler(event.getPlayer());
    }

    /**
     * Runs on the player's own entity scheduler every 20 ticks, both as first delay and period,
     * passing the interval to recordTickSample; the second callback removes the map entry when the
     * task is retired.
     */
    private void startTpsSampler(Player player) {
        PlayerData data = DataManager.getInstance().getData(player.getUniqueId());
        UUID id = player.getUniqueId();
        // Tác vụ lặp theo player lấy mẫu TPS; khi bị hủy thì tự xoá khỏi map.
        tpsSamplerTasks.put(id, GoatSchedulerProvider.get().runEntityTaskRepeating(this, player,
                () -> data.recordTickSample(TPS_SAMPLE_INTERVAL_TICKS),
                () -> tpsSamplerTasks.remove(id),
                TPS_SAMPLE_INTERVAL_TICKS, TPS_SAMPLE_INTERVAL_TICKS));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears per-player state in the watch and test helpers first, then the sampler, check,
        // violation and alert state.
        UUID id = event.getPlayer().getUniqueId();
        WatchManager.clearForQuit(id);
        TestManager.clearForQuit(id);
        // Dừng tác vụ lấy mẫu TPS trước khi dọn state.
        GoatScheduledTask samplerTask = tpsSamplerTasks.remove(id);
        // The map entry is removed before cancelling, so the task's own removal callback finds
        // nothing left to remove.
        if (samplerTask != null) samplerTask.cancel();
        // Check state and violation levels for this player are dropped here, so a rejoin starts
        // from empty state.
        checkManager.onPlayerQuit(id);
        violationManager.clearAll(id);
        alertManager.clearForQuit(id);
    }

    /**
     * All four return null before onEnable0 has created the managers.
     */
    public CheckManager getCheckManager() { return checkManager; }
    public LicenseManager getLicenseManager() { return licenseManager; }
    public ViolationManager getViolationManager() { return violationManager; }
    public AlertManager getAlertManager() { return alertManager; }
}
