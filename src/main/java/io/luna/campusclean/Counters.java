package io.luna.campusclean;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class Counters {
    private Counters() {}

    /**
     * The class lock makes read-then-write atomic only within this process. At Integer.MAX_VALUE
     * the increment wraps negative and is stored as 0.
     */
    static synchronized void increment(Context context, String key) {
        write(context, key, read(context, key) + 1);
    }

    /** Writes the counter to a temp file, syncs it and renames it over the counter file. */
    static synchronized void write(Context context, String key, int value) {
        File target = counterFile(context, key);
        if (target == null) return;
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(temp, false);
            stream.write(Integer.toString(Math.max(0, value)).getBytes(StandardCharsets.US_ASCII));
            // The sync happens before the rename, so the counter file is never replaced by a
            // partially written one.
            stream.getFD().sync();
            stream.close();
            stream = null;
            // If the rename fails, the old file is deleted and the rename retried. If the retry
            // also fails, the counter is lost and the temp file remains.
            if (!temp.renameTo(target)) {
                target.delete();
                temp.renameTo(target);
            }
        } catch (IOException ignored) {
            // On a write error the previous counter file is left as it was.
            temp.delete();
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException ignored) {}
            }
        }
    }

    static synchronized int read(Context context, String key) {
        File file = counterFile(context, key);
        if (file == null || !file.exists()) return 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.US_ASCII));
            String line = reader.readLine();
            // Only the first line counts. A missing, empty, non-numeric or negative value reads as
            // 0.
            return line == null ? 0 : Math.max(0, Integer.parseInt(line.trim()));
        } catch (IOException | NumberFormatException ignored) {
            return 0;
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static File counterFile(Context context, String key) {
        File root = context.getFilesDir();
        return root == null ? null : new File(root, key + ".count");
    }
}
