package org.braretec.goatanticheat.license;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.util.GoatBanner;

/**
 * Verifies the server's license key against the configured license API and
 * re-checks it periodically.
 *
 * <p>Flow:
 * <ol>
 *   <li>Read {@code license-key} from {@code license.yml}.</li>
 *   <li>GET {@link #getApiUrl()}?key=X&amp;sid=Y - the JSON response is expected to look like:
 *       <pre>{@code
 *         { "valid": true, "tier_label": "Pro", "reason": "ok" }
 *       }</pre>
 *   </li>
 *   <li>{@link #isValid()} returns the last known result. The last received result is cached
 *       to {@code license.yml} so a failed boot-time check can fall back to it.</li>
 * </ol>
 */
public class LicenseManager {

    /** Re-verification interval: 30 minutes in ticks. */
    private static final long RECHECK_PERIOD_TICKS = 20L * 60L * 30L;
    private static final String DEFAULT_API_URL = "https://license.example/api/verify-key";

    /** Attempts made for the synchronous, blocking boot-time check before giving up. */
    private static final int BOOT_RETRY_ATTEMPTS = 3;
    /** Delay between boot-time retries, in ms. */
    private static final long BOOT_RETRY_DELAY_MS = 3_000L;

    // The response is a flat JSON object; a tiny regex parser is enough.
    private static final Pattern VALID_PATTERN = Pattern.compile("\"valid\"\\s*:\\s*(true|false)");
    /**
     * Matches the first occurrence anywhere in the body, and the value ends at the first quote, so
     * an escaped quote cuts it short.
     */
    private static final Pattern TIER_LABEL_PATTERN = Pattern.compile("\"tier_label\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern REASON_PATTERN = Pattern.compile("\"reason\"\\s*:\\s*\"([^\"]*)\"");

    private final Plugin plugin;
    private final File file;
    private YamlConfiguration yaml;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    /**
     * Volatile because the async response callback may write these from another thread while
     * server threads read them.
     */
    private volatile boolean valid = false;
    private volatile String tierLabel = "";
    private volatile String lastReason = "not_checked";

    /** Last received verification result (also persisted in {@code license.yml}), so boot-time callers can fall back to it. */
    private boolean cachedValid = false;
    private String cachedTierLabel = "";

    public LicenseManager(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "license.yml");
        load();
        GoatBanner.ensureFileHeader(plugin, file);
    }

    private void load() {
        // A fresh file has an empty key, so the first check reports no_key.
        if (!file.exists()) {
            yaml = new YamlConfiguration();
            yaml.set("license-key", "");
            yaml.set("api-url", DEFAULT_API_URL);
            save();
        } else {
            yaml = YamlConfiguration.loadConfiguration(file);
            // Make sure api-url is populated even for pre-existing files.
            if (!yaml.contains("api-url")) {
                yaml.set("api-url", DEFAULT_API_URL);
                save();
            }
        }

        // Generate and persist a stable per-server id, sent with every verification request.
        String sid = yaml.getString("server-id", "");
        // Generated once and persisted; removing server-id from license.yml makes a new one on the
        // next load.
        if (sid == null || sid.isBlank()) {
            yaml.set("server-id", UUID.randomUUID().toString());
            save();
        }

        // Loaded once so a failed boot-time check can fall back to the last known result.
        this.cachedValid = yaml.getBoolean("last-known-valid", false);
        this.cachedTierLabel = yaml.getString("last-known-tier", "");
    }

    /**
     * Stable per-server identifier sent to the license API on every check.
     */
    public String getServerId() {
        return yaml.getString("server-id", "");
    }

    /**
     * Human-readable (Vietnamese) explanation of {@link #getLastReason()}, for log messages.
     */
    public String describeReason() {
        // Reasons not listed here are shown as received.
        return switch (lastReason) {
            case "no_key"        -> "chưa nhập key";
            case "not_found"     -> "key không tồn tại";
            case "revoked"       -> "key đã bị thu hồi";
            case "expired"       -> "key đã hết hạn";
            case "bound_other"   -> "key này đang gắn với proxy/server khác - vào license.example > Key của tôi > Gỡ khỏi proxy rồi thử lại";
            case "need_update"   -> "plugin quá cũ, cần cập nhật bản mới";
            case "network_error" -> "không kết nối được license.example";
            default              -> lastReason;
        };
    }

    private void save() {
        try {
            yaml.save(file);
            GoatBanner.ensureFileHeader(plugin, file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Không thể ghi license.yml", e);
        }
    }

    public String getKey() {
        return yaml.getString("license-key", "");
    }

    public String getApiUrl() {
        return yaml.getString("api-url", DEFAULT_API_URL);
    }

    public boolean isValid() {
        return valid;
    }

    public String getTierLabel() {
        return tierLabel;
    }

    public String getLastReason() {
        return lastReason;
    }

    /** Updates the license key and immediately re-verifies. */
    public void setKey(String key, Consumer<Boolean> callback) {
        // Saved before verifying, so the new key persists whatever the result.
        yaml.set("license-key", key);
        save();
        verify(callback);
    }

    /** Asynchronously queries the configured API URL. */
    public void verify(Consumer<Boolean> callback) {
        String key = getKey();
        // A blank key sends no request, and the callback runs at once on the calling thread.
        if (key == null || key.isBlank()) {
            valid = false;
            lastReason = "no_key";
            if (callback != null) callback.accept(false);
            return;
        }

        HttpRequest request = buildRequest(key);
        // The status code is not examined, so any body reaches handleResponse. The callback may
        // run on the HTTP client's thread rather than the server thread.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> handleResponse(response.body(), callback))
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.WARNING, "Không thể kết nối máy chủ license (" + getApiUrl() + ")", ex);
                    // Only the reason changes on a network failure; valid, tier and the persisted
                    // last-known values stay as they were.
                    lastReason = "network_error";
                    // Keep existing state on network failures.
                    if (callback != null) callback.accept(this.valid);
                    return null;
                });
    }

    /**
     * Synchronous check for boot time: blocks the calling thread, unlike {@link #verify}.
     *
     * <p>On a connection failure, tries up to {@link #BOOT_RETRY_ATTEMPTS} times, waiting
     * {@link #BOOT_RETRY_DELAY_MS} between attempts; any response from the API (including
     * {@code valid=false}) is final and not retried.
     *
     * <p>If every attempt fails, {@link #isValid()} falls back to the last cached result.
     *
     * @return {@link #isValid()} after the check completes
     */
    public boolean verifyBlocking() {
        String key = getKey();
        if (key == null || key.isBlank()) {
            valid = false;
            lastReason = "no_key";
            return false;
        }

        Exception lastError = null;
        // The worst case is three attempts with two 3 s pauses between them, on top of each
        // attempt's connect and request timeouts.
        for (int attempt = 1; attempt <= BOOT_RETRY_ATTEMPTS; attempt++) {
            try {
                HttpRequest request = buildRequest(key);
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Any response ends the loop, even one that reports the key invalid.
                handleResponse(response.body(), null);
                return valid;
            } catch (Exception e) {
                lastError = e;
                if (attempt < BOOT_RETRY_ATTEMPTS) {
                    try {
                        Thread.sleep(BOOT_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // Restore the interrupt flag and stop retrying.
                        Thread.currentThread().interrupt();
                        // An interrupt skips the remaining attempts and goes straight to the
                        // cached fallback.
                        break;
                    }
                }
            }
        }

        plugin.getLogger().log(Level.WARNING,
                "Không thể kết nối máy chủ license lúc khởi động sau " + BOOT_RETRY_ATTEMPTS + " lần thử (" + getApiUrl()
                        + ") - dùng tạm trạng thái key của lần kiểm tra thành công gần nhất.", lastError);
        lastReason = "network_error";
        // These values come from license.yml as loaded at construction, or from the latest
        // response since then.
        this.valid = cachedValid;
        this.tierLabel = cachedTierLabel;
        return this.valid;
    }

    private HttpRequest buildRequest(String key) {
        // api-url is used verbatim with the query appended; the key and server id are URL-encoded.
        String url = getApiUrl() + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "&sid=" + URLEncoder.encode(getServerId(), StandardCharsets.UTF_8);
        return HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
    }

    private void handleResponse(String body, Consumer<Boolean> callback) {
        Matcher validMatcher = VALID_PATTERN.matcher(body);
        // A missing or non-true "valid" field counts as invalid.
        boolean parsedValid = validMatcher.find() && "true".equals(validMatcher.group(1));
        Matcher reasonMatcher = REASON_PATTERN.matcher(body);
        Matcher tierMatcher = TIER_LABEL_PATTERN.matcher(body);

        this.valid = parsedValid;
        // With no reason field, a valid response reads "ok" and an invalid one "unknown".
        this.lastReason = reasonMatcher.find() ? reasonMatcher.group(1) : (parsedValid ? "ok" : "unknown");
        this.tierLabel = tierMatcher.find() ? tierMatcher.group(1) : "";

        // Remember this for the next boot's blocking check to fall back to.
        this.cachedValid = this.valid;
        // Every parsed response, including an invalid one, overwrites the boot fallback both in
        // memory and on disk.
        this.cachedTierLabel = this.tierLabel;
        yaml.set("last-known-valid", this.valid);
        yaml.set("last-known-tier", this.tierLabel);
        save();

        if (callback != null) callback.accept(valid);
    }

    /** Starts the periodic re-verification loop. */
    public void startPeriodicRecheck() {
        scheduleNext();
    }

    private void scheduleNext() {
        // Each run schedules the next one right after starting verify, without waiting for its
        // response. The period is 20 × 60 × 30 = 36,000 ticks. A second startPeriodicRecheck call
        // starts a second chain.
        GoatSchedulerProvider.get().runGlobalTask(plugin, () -> {
            verify(ok -> {
                // Notify the plugin only on a successful re-check.
                if (ok) {
                    try {
                        // Called after every successful re-check, not only when the state changes.
                        GoatAntiCheat.getInstance().onLicenseValid();
                    } catch (Throwable ignored) {
                        // Errors from the notification are ignored.
                    }
                }
                if (!ok) {
                    plugin.getLogger().warning("[GoatAC] License key không còn hợp lệ (" + describeReason()
                            + ") - bản Premium sẽ tắt sau lần khởi động lại.");
                }
            });
            scheduleNext();
        }, RECHECK_PERIOD_TICKS);
    }
}
