package com.jalvilix.androidsdk.integration.playback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadService;
import com.jalvilix.androidsdk.PlaybackRun;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A PlaybackRun with the app's offline side: the offline API on a validated network, the app's
 * download service started, and caption-only DASH streams to download. Android starts the
 * services that the SDK asks for: host() does, while the main looper runs.
 */
public class OfflineRun extends PlaybackRun {
    public final OfflineDownloadAPIImpl offline;
    private final Class<? extends DownloadService> serviceClass;
    private ServiceController<? extends DownloadService> service;
    /**
     * Raised by one for each onStartCommand, as Android numbers the starts of a service.
     */
    private int startId;

    public OfflineRun(Class<? extends DownloadService> serviceClass) throws IOException {
        this.serviceClass = serviceClass;
        // A download that needs NETWORK can run only while the active network is validated.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        offline = new OfflineDownloadAPIImpl(activity);
        // This only queues the start intent. host() delivers it.
        offline.startService(serviceClass);
        host();
    }

    /** Writes a caption-only DASH stream (en and es) under id/ and gives its video data, as the access URL answers it. */
    public String stream(String id, String contentProtection) throws IOException {
        StringBuilder sets = new StringBuilder();
        for (String lang : new String[]{"en", "es"}) {
            // Each caption set gets the contentProtection text, which is empty for a clear stream.
            sets.append("<AdaptationSet mimeType=\"text/vtt\" lang=\"").append(lang).append("\">").append(contentProtection)
                    .append("<Representation id=\"").append(lang).append("\" bandwidth=\"256\"><BaseURL>").append(lang)
                    .append(".vtt</BaseURL></Representation></AdaptationSet>");
            // The cue lasts 2 s, matching the MPD's PT2S.
            write(id + "/" + lang + ".vtt", "WEBVTT\n\n00:00.000 --> 00:02.000\nOffline " + id + " " + lang + "\n");
        }
        write(id + "/stream.mpd", "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " type=\"static\" mediaPresentationDuration=\"PT2S\" minBufferTime=\"PT1S\"><Period>" + sets + "</Period></MPD>\n");
        // license_url is given only for a protected stream.
        return "{\"mcp_id\": \"" + id + "\", \"def_title\": \"Tiny\", \"video_type\": \"1\", \"urls\": [{\"url\": \""
                + server.url() + id + "/stream.mpd\", \"format\": \"dash\"" + (contentProtection.isEmpty() ? "" : ", \"license_url\": \""
                + server.url() + "license\"") + "}]}";
    }

    /** Asks for the download of a clear stream and waits until it completes. */
    public Download download(String id) throws Exception {
        offline.downloadAsset(stream(id, ""));
        until(() -> state(id) == Download.STATE_COMPLETED);
        return OfflineDownloadAPIImpl.downloadManager.getDownloadIndex().getDownload(id);
    }

    /**
     * Gives -1 when the id is not in the index or the index can't be read.
     */
    public int state(String id) {
        try {
            Download download = OfflineDownloadAPIImpl.downloadManager.getDownloadIndex().getDownload(id);
            return download == null ? -1 : download.state;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Android's part: starts the service with each intent sent to it, and runs the main looper. */
    public void host() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // The service is built once from the first intent. Later intents go to that same
            // instance.
            if (service == null) service = Robolectric.buildService(serviceClass, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
        }
        // Runs the main-looper work due within the next 10 ms.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    public void until(BooleanSupplier done) throws InterruptedException {
        // Fails after 60 s and lists the events seen so far.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; events: " + events);
            host();
            Thread.sleep(10);
        }
        // One more pass, so work queued by the last step also runs.
        host();
    }

    /** The first event of that name from the from'th on, waited for. */
    public Bundle event(Enum<?> name, int from) throws InterruptedException {
        // Only events from index from on count, so earlier ones with that name are ignored.
        until(() -> events.subList(from, events.size()).stream().anyMatch(event -> event.name == name));
        return events.subList(from, events.size()).stream().filter(event -> event.name == name).findFirst().get().bundle;
    }

    /** Ends the run as the app's process ends: the download manager, cache and database go with it. */
    @Override
    public void close() {
        // The API and service go first, then the run, then the shared manager, cache and database
        // they used.
        offline.release();
        if (service != null) service.destroy();
        super.close();
        OfflineDownloadAPIImpl.downloadManager.release();
        OfflineDownloadAPIImpl.downloadCache.release();
        ((StandaloneDatabaseProvider) OfflineDownloadAPIImpl.databaseProvider).close();
        // The statics are cleared so the next run builds a new manager, cache and database.
        OfflineDownloadAPIImpl.downloadManager = null;
        OfflineDownloadAPIImpl.downloadCache = null;
        OfflineDownloadAPIImpl.databaseProvider = null;
        OfflineDownloadAPIImpl.downloadDir = null;
        try {
            // DownloadService keeps this map in a static field. Clearing it stops the next run's
            // service from reusing the released manager.
            Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
            helpers.setAccessible(true);
            ((Map<?, ?>) helpers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
