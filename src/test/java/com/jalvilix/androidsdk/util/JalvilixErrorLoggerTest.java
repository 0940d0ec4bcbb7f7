/*
 * Checks that JalvilixErrorLogger writes error records into files under the app cache's logs
 * folder, rolls to a new file at a size limit, and uploads the files to a LocalServer whose URL is
 * passed in a system property. Starting the SDK with JalvilixSDK.getInstance starts the logger,
 * and close stops it. The helpers measure bytes on disk, wait for writes, and find uploaded bodies
 * or remaining files by their "log" field. The last test builds JalvilixErrorData records directly
 * and reads their JSON.
 */
package com.jalvilix.androidsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class JalvilixErrorLoggerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The logger's folder in the app cache; the byte counts and the kept() scan read it.
     */
    private final File logs = new File(context.getCacheDir(), "logs");
    private LocalServer server;

    /**
     * Returns without failing on timeout; the caller's assertions catch a condition that never
     * held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(folder.getRoot());
        // Set before the config and SDK are created, so the logger's uploads reach the local
        // server's /logs path.
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        JalvilixConfig.createNew(context, "anvack-1", null, null, null);
    }

    @After
    public void tearDown() {
        JalvilixSDK.getInstance(context, null, null).close();
        server.close();
    }

    private long logged() {
        File[] files = logs.listFiles();
        // 0 while the folder doesn't exist yet.
        return files == null ? 0 : Arrays.stream(files).mapToLong(File::length).sum();
    }

    /** Logs a record padded to the given size, as the player does, and waits until it is all written. */
    private void log(String message, int size) throws Exception {
        long before = logged();
        JalvilixErrorData data = new JalvilixErrorData(404, server.url() + "clip.mp4", message);
        // A char array of size NULs turned into size 'x' characters; size 0 adds an empty pad.
        data.put("pad", new String(new char[size]).replace('\0', 'x'));
        JalvilixErrorLogger.log(data);
        // Waits until the folder has grown by at least the record's JSON length. The record is
        // ASCII, so characters equal bytes.
        await(() -> logged() >= before + data.toString().length());
    }

    @Test
    public void writesRollsAndUploadsThePlayerLogsOnStart() throws Exception {
        JalvilixSDK.getInstance(context, null, null);
        // Lets the start-up upload finish while there is nothing to send, so the records below
        // wait for the next start.
        Thread.sleep(200);  // its first upload, with nothing to send yet
        log("first", 102400);
        log("second", 0);

        // The app opens the SDK again: the logger starts again and uploads at once.
        JalvilixSDK.getInstance(context, null, null).close();
        JalvilixSDK.getInstance(context, null, null);
        // Waits until both records have been posted and no file still holds them.
        await(() -> sent("first").size() + sent("second").size() >= 2 && kept().isEmpty());
        // "first" filled its file up to the size, so "second" went into a file of its own.
        assertEquals(1, sent("second").size());
        assertFalse(sent("second").get(0).contains("\"first\""));
        // The 102400-character pad makes the uploaded body longer than that.
        assertTrue(sent("first").get(0).length() > 102400);
        // Sent files are deleted.
        assertEquals(Collections.emptyList(), kept());
    }

    private List<String> sent(String log) {
        // Quoting the value matches the exact "log" field, so "first" doesn't also match a longer
        // label.
        return server.posted().stream().filter(p -> p.path.equals("/logs") && p.body.contains("\"log\":\"" + log + "\""))
                .map(p -> p.body).collect(Collectors.toList());
    }

    /** The log files that hold a record of this test. */
    private List<File> kept() {
        return Arrays.stream(logs.listFiles()).filter(f -> {
            try {
                // (?s) lets .* cross newlines, so a record anywhere in a file matches.
                return new String(Files.readAllBytes(f.toPath())).matches("(?s).*\"log\":\"(first|second|kept)\".*");
            } catch (IOException e) {
                return false;
            }
        }).collect(Collectors.toList());
    }

    @Test
    public void keepsTheLogsThatWereNotSent() throws Exception {
        // With the server closed, every upload fails, so the record must stay on disk after the
        // flush.
        server.close();
        JalvilixSDK.getInstance(context, null, null);
        log("kept", 0);
        JalvilixErrorLogger.flushLogs();
        assertEquals(1, kept().size());
    }

    @Test
    public void errorDataGivesItsRecord() throws Exception {
        // The static asset id is read by each record built after it is set.
        JalvilixErrorData.assetId = "8001";
        JSONObject record = new JalvilixErrorData(404, "https://cdn.lura.live/a.m3u8", "Not found");
        assertEquals("anvack-1", record.getString("anvack"));
        assertEquals("8001", record.getString("asset"));
        assertEquals("Not found", record.getString("log"));
        assertEquals("android-" + JalvilixSDK.getSDKVersion(), record.getString("sdk"));
        JSONObject http = record.getJSONObject("http");
        assertEquals("404", http.getString("code"));
        assertEquals("cdn.lura.live", http.getString("domain"));
        assertEquals("https://cdn.lura.live/a.m3u8", http.getString("url"));

        // An IOException caused by a socket timeout gives the code "timeout", and this record has
        // no url field.
        http = new JalvilixErrorData("http://127.0.0.1/a.m3u8", new IOException("slow", new SocketTimeoutException())).getJSONObject("http");
        assertEquals("timeout", http.getString("code"));
        assertFalse(http.has("url"));
        // Any other IOException gives the code "NA".
        assertEquals("NA", new JalvilixErrorData("http://127.0.0.1/a", new IOException("x")).getJSONObject("http").getString("code"));
    }
}
