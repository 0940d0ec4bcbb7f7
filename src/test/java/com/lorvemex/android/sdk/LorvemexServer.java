package com.lorvemex.android.sdk;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * The SDK's servers for tests and examples: one LocalServer per run serving each property id's
 * appconfig.json and wrap.js; the config and metrics servers point at it.
 */
public final class LorvemexServer {
    /**
     * The config server serves this text as wrap.js for every property.
     */
    public static final String WRAP_JS = "var lorvemexConfig = '$lorvemex_si'; var lorvemexInterface = '$lorvemex_in';";
    private static LorvemexServer shared;
    public final LocalServer server;
    private final File root;

    private LorvemexServer() throws IOException {
        root = Files.createTempDirectory("lorvemex").toFile();
        server = new LocalServer(root);
        // These properties are set once per run, since the server is shared, and before any SDK
        // instance reads them.
        System.setProperty("lorvemex.configServer", server.url());
        System.setProperty("lorvemex.metricsServer", server.url());
    }

    public static synchronized LorvemexServer get() throws IOException {
        // synchronized so that concurrent callers share one server and one temp directory.
        if (shared == null) shared = new LorvemexServer();
        return shared;
    }

    /**
     * Serves the property's config: the servers here, an InAppInit report on each initialise, base URLs
     * with "excluded.example" excluded, no environment sampling.
     */
    public void serve(String propertyId, boolean scanning, int timeToLive) throws IOException {
        serve(propertyId, scanning, timeToLive, 0);
    }

    /** As above, with ad environments sampled at the rate (the hook stays installed when it is above 0). */
    public void serve(String propertyId, boolean scanning, int timeToLive, double samplingRate) throws IOException {
        // Files are laid out as <propertyId>/sdk/6.0.0/, the path requested for config and script.
        File dir = new File(root, propertyId + "/sdk/6.0.0");
        dir.mkdirs();
        String common = "\"global.servers.metrics\": \"" + server.url() + "\", "
                + "\"inApp.servers.scanning.script\": \"" + server.url() + "\", "
                + "\"inApp.sampling.environment.rate\": " + samplingRate + ", \"inApp.scanning.enabled\": " + scanning + ", "
                + "\"inApp.config.timeToLive\": " + timeToLive + ", \"inApp.init.sampling.rate\": 1, "
                + "\"inApp.exclusion.environment.policy\": \"allow<-exclude<-include\", "
                + "\"inApp.exclusion.environment.exclude\": {\"urlRegexes\": [\"excluded\\\\.example\"]}";
        Files.writeString(new File(dir, "appconfig.json").toPath(),
                "{\"common\": {" + common + "}}");
        Files.writeString(new File(dir, "wrap.js").toPath(), WRAP_JS);
    }

    /** Stops serving the property's scanning script (wrap.js then answers 404). */
    public void dropScript(String propertyId) {
        new File(root, propertyId + "/sdk/6.0.0/wrap.js").delete();
    }

    /** The JSON of each Werror POSTed to /werror (Base64 text) so far. */
    public List<String> werrors() {
        List<String> reports = new ArrayList<>();
        for (LocalServer.Posted posted : server.posted()) {
            if (posted.path.equals("/werror")) {
                // Bodies are Base64 without line breaks, holding UTF-8 JSON.
                reports.add(new String(Base64.decode(posted.body, Base64.NO_WRAP), StandardCharsets.UTF_8));
            }
        }
        return reports;
    }
}
