/*
 * Exercises JalvilixAsyncUtil.asyncWget against a LocalServer serving a temporary folder, and
 * against a socket that accepts connections but never replies. Callbacks append to a shared list.
 * awaitAnswers idles Robolectric's main looper so that callbacks posted to it can run, and polls
 * until enough answers have arrived.
 */
package com.jalvilix.androidsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class JalvilixAsyncUtilTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A copy-on-write list, so answers added from any thread are seen by the polling test thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    /**
     * Gives up quietly after 10 seconds. The assertions that follow then report what was missing.
     */
    private void awaitAnswers(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; answers.size() < count && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void fetchesTextAndAnswersItsCallback() throws Exception {
        Files.writeString(new File(folder.getRoot(), "a.txt").toPath(), "hello");
        try (LocalServer server = new LocalServer(folder.getRoot())) {
            JalvilixAsyncUtil.asyncWget(server.url() + "a.txt", 2000, answers::add);
            // A file that doesn't exist answers the callback with null.
            JalvilixAsyncUtil.asyncWget(server.url() + "none.txt", 2000, answers::add);
            awaitAnswers(2);
            assertEquals(Arrays.asList("hello", null), answers);
            // The two-argument overload returns the text directly rather than through a callback.
            assertEquals("hello", JalvilixAsyncUtil.asyncWget(server.url() + "a.txt", 2000));
        }
    }

    @Test
    public void triesThreeTimesBeforeAnsweringNull() throws Exception {
        // A server that takes connections and never answers: each try ends at its timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            // A 300 ms timeout per try.
            JalvilixAsyncUtil.asyncWget("http://127.0.0.1:" + silent.getLocalPort() + "/a.txt", 300, answers::add);
            awaitAnswers(1);
            assertEquals(Arrays.asList((String) null), answers);
            // Three tries that each run to their 300 ms timeout take at least 900 ms before the
            // null answer.
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
    }
}
