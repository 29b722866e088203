package Zallero.mPromoCodes.update;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.util.SchedulerAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the update API for the project's versions and compares the newest with the running one.
 * The result stays "no update" until a check succeeds.
 */
public final class UpdateChecker {

    /** The slug of UpdateListener.PROJECT_URL. */
    private static final String PROJECT_SLUG = "mpromocodes";
    /**
     * Used when update-checker.api-url is missing. Trailing slashes of any configured URL are cut
     * before the path is added.
     */
    private static final String DEFAULT_API_URL = "https://api.modrinth.com/v2";
    /** Leading digits of a version part, after any prefix such as "v"; 18 digits fit in a long. */
    private static final Pattern NUMBER = Pattern.compile("^\\D*(\\d{1,18})");

    private final MPromoCodes plugin;
    private final SchedulerAdapter scheduler;
    /**
     * volatile because check() runs on an async thread while the getters are called from other
     * threads.
     */
    private volatile boolean updateAvailable;
    /**
     * Null until a check succeeds, and null again after a failed one.
     */
    private volatile String latestVersion;

    public UpdateChecker(MPromoCodes plugin, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    public void checkAsync() {
        // Runs off the main thread, since the request can block for up to the 5 s connect timeout
        // and the 10 s request timeout.
        scheduler.runAsync(this::check);
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Requests {@code <update-checker.api-url>/project/<slug>/version}, which answers a JSON array
     * of versions, newest first.
     */
    private void check() {
        String current = plugin.getDescription().getVersion();
        String apiUrl = plugin.getConfig().getString("update-checker.api-url", DEFAULT_API_URL);
        // HttpClient is AutoCloseable from Java 21 on; closing it releases its resources after
        // each check.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl.replaceAll("/+$", "") + "/project/" + PROJECT_SLUG + "/version"))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "MPromoCodes/" + current)
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any answer other than 200 counts as a failure, which resets the result.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP status " + response.statusCode());
            }
            JsonArray versions = JsonParser.parseString(response.body()).getAsJsonArray();
            if (versions.isEmpty()) {
                throw new IOException("no versions published");
            }
            // The first element is taken as the newest, relying on the newest-first order of the
            // answer.
            String latest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
            latestVersion = latest;
            // Only a strictly newer published version counts; an equal or older one gives false.
            updateAvailable = compareVersions(latest, current) > 0;
        } catch (IOException | RuntimeException | InterruptedException exception) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            updateAvailable = false;
            latestVersion = null;
            // toString, since a refused connection has no message of its own.
            plugin.getLogger().warning("[MPromoCodes] Update check failed: " + exception);
        }
    }

    /**
     * Compares dot-separated parts as numbers; a missing part or one without digits counts as 0,
     * so 1.10 is newer than 1.9 and 1.2 equals 1.2.0.
     */
    private static int compareVersions(String left, String right) {
        // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, so the result is
        // positive.
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            int result = Long.compare(part(a, index), part(b, index));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0L;
        }
        Matcher matcher = NUMBER.matcher(parts[index]);
        // Example: "v2" gives 2, "3-beta" gives 3, and "beta" gives 0.
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0L;
    }
}
