/*
 * Finds out whether a newer plugin version is published. It first asks Modrinth for the list of
 * versions and falls back to Spigot's latest-version reply if that chain fails. Results go into
 * volatile fields that other threads read through the getters, such as the join listener. start()
 * launches the async chain once, and every HTTP future and derived stage is recorded in
 * pendingFutures so stop() can cancel it. stop() then closes the HTTP client, which client()
 * rebuilds on the next request. Versions are compared only by their leading dotted numbers.
 */
package dev.brivitec.sentientmobs.update;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.config.ConfigManager;
import dev.brivitec.sentientmobs.util.DebugLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateChecker {

    /**
     * Download page used when the newest Modrinth entry has no id. Per-version pages are built
     * under it.
     */
    private static final String MODRINTH_PROJECT = "https://modrinth.com/plugin/sentientmobs";
    /**
     * Download page reported for every Spigot result.
     */
    private static final String SPIGOT_PAGE = "https://www.spigotmc.org/resources/sentientmobs.135227/";

    private final SentientMobs plugin;
    private final DebugLogger debugLogger;
    private final ConfigManager configManager;
    /**
     * client() replaces the client once stop() has closed it, and clientClosed marks the closed
     * instance so it is not reused.
     */
    private volatile HttpClient client;
    private volatile boolean clientClosed = false;

    /**
     * These are written from HTTP callback threads and read elsewhere, hence volatile. They keep
     * these defaults until a check succeeds.
     */
    private volatile String latestVersion = null;
    private volatile int versionsBehind = 0;
    private volatile boolean updateAvailable = false;
    private volatile String downloadUrl = null;

    /**
     * One-shot flag set through setAdminsNotified. Nothing in this class ever clears it.
     */
    private final AtomicBoolean adminsNotified = new AtomicBoolean(false);

    /**
     * Copy-on-write so stop() can iterate while completion callbacks remove entries at the same
     * time.
     */
    private final List<CompletableFuture<?>> pendingFutures = new CopyOnWriteArrayList<>();

    /**
     * Only stop() or a failed launch clears this. A second start() therefore does nothing, even
     * after the checks have finished.
     */
    private volatile boolean isRunning = false;

    public UpdateChecker(SentientMobs plugin) {
        this.plugin = plugin;
        this.debugLogger = plugin.getDebugLogger();
        this.configManager = plugin.getConfigManager();
        this.client = buildClient();
    }

    /**
     * The connect timeout is 5 s, and each request adds its own overall timeout: 8 s for Modrinth,
     * 6 s for Spigot.
     */
    private static HttpClient buildClient() {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    /**
     * Double-checked: the unlocked read skips the lock in the usual case, and the recheck inside
     * keeps two threads from both building a client after stop().
     */
    private HttpClient client() {
        HttpClient current = client;
        if (current == null || clientClosed) {
            synchronized (this) {
                if (client == null || clientClosed) {
                    client = buildClient();
                    clientClosed = false;
                }
                current = client;
            }
        }
        return current;
    }

    public void start() {
        if (!configManager.isUpdateChecksEnabled()) {
            debugLogger.debug("Update checks are disabled in config");
            return;
        }

        if (isRunning) return;
        isRunning = true;

        try {
            CompletableFuture<Void> future = checkModrinth();
            // Any failure in the Modrinth chain lands here and starts the Spigot check, including
            // a non-200 status, a parse error or an empty list, but not the cancel of stop().
            // checkSpigot logs its own errors and never fails this future.
            future = future.exceptionally(t -> {
            if (!isRunning) return null;
            debugLogger.debug("Modrinth update check failed: " + t.getMessage());
            try {
                // The Spigot chain starts after start() has returned, so it is tracked separately
                // to stay cancellable by stop().
                track(checkSpigot());
            } catch (Throwable t2) {
                debugLogger.debug("Spigot update check could not start: " + t2.getMessage());
            }
            return null;
            });

            // checkModrinth tracks the raw request itself, so stop() reaches both the request and
            // this fallback stage.
            track(future);
        } catch (Throwable t) {
            isRunning = false;
            debugLogger.debug("Update check could not be started: " + t.getMessage());
        }
    }

    private void track(CompletableFuture<?> future) {
        // If the future is already complete, whenComplete runs at once and removes the entry
        // straight away.
        if (future == null) return;
        pendingFutures.add(future);
        future.whenComplete((res, ex) -> pendingFutures.remove(future));
    }

    public void stop() {
        // Cleared before cancelling so that the fallback in start(), which also runs on
        // cancellation, sees the checker as stopped.
        isRunning = false;
        for (CompletableFuture<?> future : pendingFutures) {
            future.cancel(true);
        }
        pendingFutures.clear();
        // Closed under the lock client() takes, so a rebuild and this close cannot interleave. The
        // next client() call builds a fresh client.
        synchronized (this) {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ignored) {}
            }
            clientClosed = true;
        }
    }

    private CompletableFuture<Void> checkModrinth() {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(configManager.getUpdateModrinthUrl()))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion())
                .GET()
                .build();

        // Tracked on its own so stop() cancels the request itself, not only the thenAccept stage
        // derived from it.
        CompletableFuture<HttpResponse<String>> httpFuture = client().sendAsync(req, HttpResponse.BodyHandlers.ofString());
        track(httpFuture);

        return httpFuture.thenAccept(resp -> {
                    if (resp.statusCode() != 200) {
                        throw new RuntimeException("Modrinth returned status " + resp.statusCode());
                    }

                    try {
                        List<VersionEntry> entries = parseModrinthVersions(resp.body());
                        if (entries.isEmpty()) {
                            throw new RuntimeException("No versions returned from Modrinth");
                        }

                        // The entry with the newest date_published wins. Entries without a date
                        // never replace the pick, and a first entry without a date stays picked.
                        // Example: 1.3 on day 1, 1.4 on day 3 and 1.2 on day 2 gives 1.4.
                        VersionEntry latest = entries.get(0);
                        for (VersionEntry e : entries) {
                            if (e.datePublished != null && latest.datePublished != null
                                    && e.datePublished.isAfter(latest.datePublished)) {
                                latest = e;
                            }
                        }

                        String installed = plugin.getDescription().getVersion();
                        // Counts distinct version numbers newer than the installed one, so a
                        // repeated number counts once. Installed 1.2.0 with entries 1.3.0, 1.2.1,
                        // 1.3.0, 1.1.0 gives behind = 2.
                        Set<String> seen = new HashSet<>();
                        int behind = 0;
                        for (VersionEntry e : entries) {
                            if (e.versionNumber == null) continue;
                            if (seen.contains(e.versionNumber)) continue;
                            seen.add(e.versionNumber);
                            if (compareVersion(e.versionNumber, installed) > 0) behind++;
                        }

                        latestVersion = latest.versionNumber;
                        versionsBehind = behind;
                        // This follows the count, not the date pick above, so an update is
                        // reported only if some listed number compares higher than the installed
                        // one.
                        updateAvailable = behind > 0;
                        downloadUrl = latest.pageUrl != null ? latest.pageUrl : MODRINTH_PROJECT;

                        if (updateAvailable) {
                            debugLogger.warn("You are " + versionsBehind + " versions behind.");
                            debugLogger.info("Latest: " + latestVersion);
                            debugLogger.info("Installed: " + installed);
                            debugLogger.info("Download: " + downloadUrl);
                        } else {
                            debugLogger.debug("No update available (installed: " + installed +
                                    ", latest: " + latestVersion + ")");
                        }

                    } catch (Throwable t) {
                        throw new RuntimeException("Failed to parse Modrinth response: " + t.getMessage());
                    }
                });
    }

    private CompletableFuture<Void> checkSpigot() {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(configManager.getUpdateSpigotUrl()))
                .timeout(Duration.ofSeconds(6))
                .header("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion())
                .GET()
                .build();

        CompletableFuture<HttpResponse<String>> httpFuture = client().sendAsync(req, HttpResponse.BodyHandlers.ofString());
        track(httpFuture);

        return httpFuture.thenAccept(resp -> {
                    if (resp.statusCode() != 200) {
                        debugLogger.debug("Spigot update check returned status " + resp.statusCode());
                        return;
                    }

                    try {
                        // The body is expected to be a bare version string. Surrounding whitespace
                        // is trimmed before comparing.
                        String latest = resp.body().trim();
                        String installed = plugin.getDescription().getVersion();
                        int cmp = compareVersion(latest, installed);

                        latestVersion = latest;
                        // This source reports only one version, so behind is at most 1.
                        versionsBehind = cmp > 0 ? 1 : 0;
                        updateAvailable = cmp > 0;
                        downloadUrl = SPIGOT_PAGE;

                        if (updateAvailable) {
                            debugLogger.warn("You are " + versionsBehind + " versions behind.");
                            debugLogger.info("Latest: " + latestVersion);
                            debugLogger.info("Installed: " + installed);
                            debugLogger.info("Download: " + downloadUrl);
                        } else {
                            debugLogger.debug("No update available (installed: " + installed +
                                    ", latest: " + latestVersion + ")");
                        }
                    } catch (Throwable t) {
                        debugLogger.debug("Failed to parse Spigot response: " + t.getMessage());
                    }
                })
                .exceptionally(t -> {
                    debugLogger.debug("Spigot update check failed: " + t.getMessage());
                    return null;
                });
    }

    /**
     * Each top-level brace-delimited object in the text becomes one entry, found by counting brace
     * depth from its opening brace. Entries carry null fields when a key is absent. Parse errors
     * are logged, and the entries collected so far are returned.
     */
    private List<VersionEntry> parseModrinthVersions(String json) {
        List<VersionEntry> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;

        try {
            int pos = 0;
            int len = json.length();
            while (true) {
                int start = json.indexOf('{', pos);
                if (start == -1) break;

                // Find the matching closing brace of this top-level object
                int depth = 0;
                int i = start;
                for (; i < len; i++) {
                    char c = json.charAt(i);
                    if (c == '{') depth++;
                    else if (c == '}') {
                        depth--;
                        if (depth == 0) break;
                    }
                }
                // The scan ran off the end without closing the object, so that trailing fragment
                // is dropped.
                if (i >= len) break;

                String obj = json.substring(start, i + 1);

                String versionNumber = findJsonString(obj, "version_number");
                String datePublished = findJsonString(obj, "date_published");
                String versionId = findJsonString(obj, "id");

                Instant date = null;
                // A missing or unparseable date leaves null, so this entry never displaces the
                // current pick in checkModrinth.
                try {
                    if (datePublished != null) date = Instant.parse(datePublished);
                } catch (Exception ignored) {}

                String pageUrl = null;
                if (versionId != null && !versionId.isEmpty()) {
                    pageUrl = MODRINTH_PROJECT + "/version/" + versionId;
                }

                out.add(new VersionEntry(versionNumber, date, pageUrl));

                // Resumes after this object's closing brace, so objects nested inside it are not
                // read as separate entries.
                pos = i + 1;
            }
        } catch (Throwable t) {
            debugLogger.debug("Failed to parse Modrinth versions: " + t.getMessage());
        }

        return out;
    }

    /**
     * Returns the value of the first "key": "value" pair in the text, cut at the next double
     * quote. A key whose value is a number, null, object or array gives null.
     */
    private String findJsonString(String json, String key) {
        Pattern p = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"");
        Matcher m = p.matcher(json);
        if (m.find()) return m.group(1);
        return null;
    }

    /**
     * Nulls sort lowest. Otherwise numeric parts are compared left to right, with the shorter list
     * padded with zeros. Example: 1.10 against 1.9 compares 10 with 9 and returns 1, and 1.2
     * against 1.2.0 returns 0.
     */
    private int compareVersion(String a, String b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;

        int[] na = numericParts(a);
        int[] nb = numericParts(b);

        int max = Math.max(na.length, nb.length);
        for (int i = 0; i < max; i++) {
            int va = i < na.length ? na[i] : 0;
            int vb = i < nb.length ? nb[i] : 0;
            if (va != vb) return Integer.compare(va, vb);
        }

        return 0;
    }

    /**
     * Drops everything before the first digit, then everything from the first character that is
     * neither a digit nor a dot. Example: v2.1.3-beta becomes 2.1.3, giving [2, 1, 3]. An empty
     * segment, as in 2..1, parses as 0, and a string with no digits gives [0].
     */
    private int[] numericParts(String v) {
        try {
            String cleaned = v.replaceFirst("^[^0-9]*", "");
            cleaned = cleaned.split("[^0-9.]", 2)[0];
            String[] parts = cleaned.split("\\.");
            int[] out = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try { out[i] = Integer.parseInt(parts[i]); } catch (NumberFormatException e) { out[i] = 0; }
            }
            return out;
        } catch (Throwable t) {
            return new int[0];
        }
    }

    public String getLatestVersion() { return latestVersion; }
    public int getVersionsBehind() { return versionsBehind; }
    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getDownloadUrl() { return downloadUrl; }

    public boolean hasNotifiedAdmins() { return adminsNotified.get(); }
    public void setAdminsNotified(boolean value) { adminsNotified.set(value); }

    /**
     * One parsed Modrinth version. Any field may be null when its key is missing, or for the date,
     * when it does not parse.
     */
    private static class VersionEntry {
        final String versionNumber;
        final Instant datePublished;
        final String pageUrl;
        VersionEntry(String versionNumber, Instant datePublished, String pageUrl) {
            this.versionNumber = versionNumber;
            this.datePublished = datePublished;
            this.pageUrl = pageUrl;
        }
    }
}
