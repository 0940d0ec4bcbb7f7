/*
 * Queues error reports and appends them, one JSON object per line, to numbered files in a "logs"
 * folder under the app cache. Once a minute it uploads non-empty files and deletes those whose
 * upload reports success. init must run first: it sets the cache directory (log ignores calls
 * until then), resumes numbering from the highest existing file and starts the timer. Writes and
 * uploads share a two-thread pool, and both are static synchronized, so they never overlap. A file
 * at 102400 bytes or more no longer receives entries.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JalvilixErrorLogger {
    private static File cacheDir;
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private static final String FILE_PREFIX = "Player";
    private static final String FILE_SUFFIX = ".log";
    private static final String LOGS_DIR_NAME = "logs";
    /**
     * Holds the last number used; createNewLogFile increments it before naming, so after init
     * finds Player7.log the next new file is Player8.log.
     */
    private static int fileIndex = 0;
    private static Timer timer = null;
    
    static void flushLogs() {
        sendLogFiles();
    }

    public static void init(Context context) {
        cacheDir = context.getCacheDir();
        // Every non-directory file in the folder must be named Player<n>.log, because any other
        // name makes parseInt throw out of init before the timer starts.
        listLogFiles().stream()
                .map(file -> parseFileIndex(file))
                .max(Comparator.naturalOrder())
                .ifPresent(integer -> setFileIndex(integer));
        startTimer();
    }

    private static Integer parseFileIndex(File file) {
        return Integer.parseInt(stripFileName(file));
    }

    private static void setFileIndex(Integer maxId) {
        fileIndex = maxId;
    }

    public static void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // Runs first at once (delay 0) and then every 60000 ms. The timer thread only hands
            // the upload to the pool, so a slow upload does not hold up the timer.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    executor.execute(() -> flushLogs());
                }
            }, 0, 60000L);
        }
    }

    private static synchronized void sendLogFiles() {
        try {
            final List<File> logs = listLogFiles().stream()
                    .filter(JalvilixErrorLogger::hasContent)
                    .collect(Collectors.toList());

            // Starting an empty file means later entries go there instead of into a file this pass
            // is uploading.
            if (!logs.isEmpty())
                createNewLogFile(getLogDir());

            for (File log : logs) {
                // A file is deleted only when the upload result's first element is true; failed
                // files stay and are retried on the next run.
                if (JalvilixNetwork.sendLogs(log).first) {
                    log.delete();
                }
            }
        } catch (Throwable t) {

        }
    }

    private static boolean hasContent(File file) {
        return file.length() > 0;
    }

    private static List<File> listLogFiles() {
        List<File> files = new ArrayList<>();
        File logsDir = getLogDir();

        if (logsDir.exists()) {
            files = Stream.of(logsDir.listFiles())
                    .filter(f -> isLogFile(f))
                    .sorted(Comparator.comparingLong(File::lastModified).reversed())
                    .collect(Collectors.toList());
        }
        return files;
    }

    private static boolean isLogFile(File f) {
        return !f.isDirectory();
    }

    /**
     * Stops the periodic uploads and resets the shared asset id; a later startTimer call creates a
     * new timer because the field is null again.
     */
    public static void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        JalvilixErrorData.assetId = "NA";
    }

    /**
     * Calls made before init are silently dropped; the write itself happens on the pool.
     */
    public static void log(JalvilixErrorData errorData) {
        if (cacheDir == null) {
            return;
        }

        executor.execute(() -> writeEntryAsync(errorData));
    }

    private static void writeEntryAsync(final JalvilixErrorData errorData) {
        writeEntry(errorData);
    }

    private static synchronized void writeEntry(final JalvilixErrorData errorData) {
        final String data = errorData.toString();
        final File logsDir = getLogDir();

        try {
            // Candidates are non-directory files under 102400 bytes, newest first, and the newest
            // one receives the entry.
            final List<File> logsList = Stream.of(logsDir.listFiles())
                    .filter(f -> isSmallLogFile(f))
                    .sorted(Comparator.comparingLong(File::lastModified).reversed())
                    .collect(Collectors.toList());

            File fileToWrite;
            if (logsList.isEmpty()) {
                fileToWrite = createNewLogFile(logsDir);
            } else {
                fileToWrite = logsList.get(0);
                if (fileToWrite.length() >= 102400L) {
                    fileToWrite = createNewLogFile(logsDir);
                }
            }

            // A newline goes only between entries, so a file never ends with a trailing newline.
            boolean hasContent = fileToWrite.length() != 0;

            // Append mode keeps earlier entries in the file.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileToWrite, true))) {
                writer.write(hasContent ? '\n' + data : data);
            }
        } catch (Throwable t) {

        }
    }

    private static boolean isSmallLogFile(File f) {
        if (!f.isDirectory() && f.length() < 102400L) {
            return true;
        }
        return false;
    }

    private static File getLogDir() {
        // mkdir creates only the last level, which relies on the cache directory already existing.
        File logDir = new File(cacheDir + File.separator + LOGS_DIR_NAME);
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        return logDir;
    }

    /**
     * If a file with the new name already exists it is kept and reused rather than replaced.
     */
    private static File createNewLogFile(File dir) {
        fileIndex++;
        File f = new File(dir, currentFileName());
        try {
            f.setLastModified(System.currentTimeMillis());
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (Throwable t) {

        }
        return f;
    }

    private static String currentFileName() {
        return FILE_PREFIX + fileIndex + FILE_SUFFIX;
    }

    /**
     * Removes the prefix and suffix, so "Player12.log" becomes "12".
     */
    private static String stripFileName(File file) {
        return file.getName()
                .replace(FILE_PREFIX, "")
                .replace(FILE_SUFFIX, "");
    }
}
