/*
 * Runs text downloads through JalvilixNetwork.wgetText on an AsyncTask. Results are either handed
 * to a callback from onPostExecute on the main thread or returned by blocking the caller on get()
 * until the task finishes.
 */
package com.jalvilix.androidsdk.util;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

public class JalvilixAsyncUtil {
    private static class JalvilixAsyncUtilNetwork extends AsyncTask<String, Void, String> {
        private Callback callback;
        private int timeout;

        protected JalvilixAsyncUtilNetwork(int idleTimeoutMs, Callback callback) {
            this.timeout = idleTimeoutMs;
            this.callback = callback;
        }

        protected JalvilixAsyncUtilNetwork(int idleTimeoutMs) {
            this(idleTimeoutMs, null);
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetchText(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            notifyCallback(result);
        }

        /**
         * One URL gives the plain call; a second element is passed through as an extra argument,
         * which is the cookie in the three-argument asyncWget. The same timeout value fills both
         * timeout parameters.
         */
        protected String fetchText(String ... urls) {
            if (urls.length == 1) {
                return JalvilixNetwork.wgetText(urls[0], 3, timeout, timeout);
            } else {
                return JalvilixNetwork.wgetText(urls[0], 3, timeout, timeout, urls[1]);
            }
        }

        protected void notifyCallback(String text) {
            if (callback != null) {
                callback.call(text);
            }
        }
    }

    /**
     * Returns at once. If starting the task throws, the callback is called immediately with null
     * instead of a result.
     */
    public static void asyncWget(String url, int idleTimeoutMs, Callback callback) {
        try {
            new JalvilixAsyncUtilNetwork(idleTimeoutMs, callback).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
            callback.call(null);
        }
    }

    /**
     * Blocks the calling thread until the download ends; interruption or a failed task yields
     * null.
     */
    public static String asyncWget(String url, int idleTimeoutMs) {
        String data = null;
        try {
            data = new JalvilixAsyncUtilNetwork(idleTimeoutMs).execute(url).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String asyncWget(String url, int idleTimeoutMs, String cookie) {
        String data = null;
        try {
            // A null cookie is sent as "", so fetchText still takes the two-argument path.
            String[] param = ( cookie!= null) ? new String[] {url, cookie} : new String[] {url, ""};
            data = new JalvilixAsyncUtilNetwork(idleTimeoutMs).execute(param).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return data;
    }
}
