package io.luna.campusclean;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 用户反馈存储。每条记录追加写入一个 JSON Lines 文件。 */
final class FeedbackStore {
    private static final String FILE_NAME = "feedback.jsonl";
    /**
     * One static lock serializes reads, appends and clears within this process, so a reader here
     * never sees a half-written line.
     */
    private static final Object LOCK = new Object();

    private FeedbackStore() {
    }

    static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Counts every line, blank ones included. A missing or unreadable file gives 0.
     */
    static int count(Context context) {
        synchronized (LOCK) {
            File file = file(context);
            if (!file.isFile()) return 0;
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                try {
                    int count = 0;
                    while (reader.readLine() != null) {
                        count++;
                    }
                    return count;
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                return 0;
            }
        }
    }

    /**
     * Returns false on any failure, including JSON errors. Each record stays on one line because
     * JSON serialization escapes newlines inside strings.
     */
    static boolean append(Context context, String version, String name, String contact,
                          String message) {
        synchronized (LOCK) {
            try {
                JSONObject item = new JSONObject();
                // Wall-clock milliseconds since the epoch.
                item.put("ts", System.currentTimeMillis());
                item.put("version", version);
                item.put("name", name);
                item.put("contact", contact);
                item.put("message", message);
                File file = file(context);
                FileOutputStream output = new FileOutputStream(file, true);
                try {
                    output.write(item.toString().getBytes(StandardCharsets.UTF_8));
                    output.write('\n');
                } finally {
                    output.close();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Skips blank lines. Returns an empty string when the file is missing or unreadable.
     */
    static String readAll(Context context) {
        synchronized (LOCK) {
            File file = file(context);
            if (!file.isFile()) return "";
            StringBuilder builder = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().length() > 0) builder.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                return "";
            }
            return builder.toString();
        }
    }

    static boolean clear(Context context) {
        synchronized (LOCK) {
            File file = file(context);
            // Also reports success when there is no file to delete.
            return !file.exists() || file.delete();
        }
    }
}
