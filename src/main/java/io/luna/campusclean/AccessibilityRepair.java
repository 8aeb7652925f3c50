package io.luna.campusclean;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and edits the accessibility entries in secure settings. Writing needs the
 * WRITE_SECURE_SETTINGS permission.
 */
final class AccessibilityRepair {
    private static final String TAG = "CampusCleanRepair";

    private AccessibilityRepair() {}

    static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED;
    }

    static boolean isEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String enabled = Settings.Secure.getString(resolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        int globalSwitch = Settings.Secure.getInt(resolver,
            Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        // Enabled means both the master switch is 1 and the service is listed; a listed service
        // with the switch at 0 counts as disabled.
        return globalSwitch == 1 && containsComponent(enabled);
    }

    static long heartbeat(Context context) {
        File heartbeat = new File(context.getFilesDir(), AppConfig.HEARTBEAT_FILE);
        // Returns -1 for a missing, empty, unreadable or non-numeric heartbeat, so callers cannot
        // tell these cases apart.
        if (!heartbeat.exists()) return -1;
        try {
            String raw = new String(Files.readAllBytes(heartbeat.toPath()),
                StandardCharsets.US_ASCII).trim();
            return raw.length() == 0 ? -1 : Long.parseLong(raw);
        } catch (IOException | NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Removes this app's service component while preserving unrelated accessibility services.
     * Returns true only if a component token was found and the secure write did not throw.
     */
    static boolean reset(Context context) {
        if (!hasPermission(context)) return false;
        ContentResolver resolver = context.getContentResolver();
        String enabled = Settings.Secure.getString(resolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // containsComponent rejects null and empty lists, so enabled is non-null past this point.
        if (!containsComponent(enabled)) return false;

        StringBuilder cleaned = new StringBuilder();
        // The setting is a colon-separated list. Empty tokens are dropped, so "a/.X::b/.Y:"
        // becomes "a/.X:b/.Y" with no empty entries.
        for (String token : enabled.split(":")) {
            if (token.length() == 0) continue;
            // Any short-form "/.CleanAccessibilityService" entry is removed whatever its package,
            // matching the check in containsComponent.
            boolean ownComponent = token.equals(expectedComponent(context)) ||
                token.endsWith("/.CleanAccessibilityService");
            if (ownComponent) continue;
            if (cleaned.length() > 0) cleaned.append(':');
            cleaned.append(token);
        }
        try {
            Settings.Secure.putString(resolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, cleaned.toString());
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "secure settings write was rejected", e);
            return false;
        }
    }

    private static String expectedComponent(Context context) {
        return context.getPackageName() + "/" + CleanAccessibilityService.class.getName();
    }

    static boolean ensureEnabled(Context context) {
        if (!hasPermission(context)) return false;
        ContentResolver resolver = context.getContentResolver();
        String enabled = Settings.Secure.getString(resolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        int globalSwitch = Settings.Secure.getInt(resolver,
            Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        boolean hasComponent = containsComponent(enabled);
        // Returns false when nothing needed changing, so false does not by itself mean a failed
        // write.
        if (hasComponent && globalSwitch == 1) return false;

        String component = expectedComponent(context);
        // A null or empty list becomes the component alone, which avoids a leading colon.
        String desired = enabled == null || enabled.length() == 0 ? component :
            hasComponent ? enabled : enabled + ":" + component;
        try {
            // The list is written only when the entry is missing. If that write reports failure,
            // the master switch is left untouched.
            if (!hasComponent &&
                    !Settings.Secure.putString(resolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, desired))
                return false;
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "secure settings write was rejected", e);
            return false;
        }
    }

    private static boolean containsComponent(String enabled) {
        if (enabled == null || enabled.length() == 0) return false;
        for (String token : enabled.split(":")) {
            // The package here is a literal, while expectedComponent builds it from the runtime
            // package name.
            if (token.equals("io.luna.campusclean/io.luna.campusclean.CleanAccessibilityService") ||
                    token.endsWith("/.CleanAccessibilityService")) return true;
        }
        return false;
    }
}
