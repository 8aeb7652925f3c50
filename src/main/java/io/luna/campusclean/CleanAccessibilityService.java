package io.luna.campusclean;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Clicks the skip and close controls of ads in the target apps and counts each click. While bound
 * it writes a heartbeat that DnsVpnService's repair check reads.
 */
public final class CleanAccessibilityService extends AccessibilityService {
    private static final String TAG = "CampusCleanA11y";
    /** "跳过" is skip, "关闭" is close. */
    private static final String[] AD_CONTROL_TEXTS = {"跳过", "关闭"};
    /** Well inside DnsVpnService's 20 s heartbeat timeout. */
    private static final long HEARTBEAT_INTERVAL_MS = 5_000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            writeHeartbeat();
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mainHandler.removeCallbacks(heartbeatRunnable);
        heartbeatRunnable.run();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || !AppConfig.isTarget(event.getPackageName())) return;
        AccessibilityNodeInfo control = findAdControl(getRootInActiveWindow());
        if (control != null && control.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            Counters.increment(this, AppConfig.COUNTER_CLICKS);
        }
    }

    /** Depth first: the first node showing an ad control text, or its nearest clickable ancestor. */
    private static AccessibilityNodeInfo findAdControl(AccessibilityNodeInfo node) {
        if (node == null) return null;
        if (isAdControlText(node.getText()) || isAdControlText(node.getContentDescription())) {
            AccessibilityNodeInfo clickable = node;
            while (clickable != null && !clickable.isClickable()) clickable = clickable.getParent();
            if (clickable != null) return clickable;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findAdControl(node.getChild(i));
            if (found != null) return found;
        }
        return null;
    }

    private static boolean isAdControlText(CharSequence text) {
        if (text == null) return false;
        String value = text.toString();
        for (String control : AD_CONTROL_TEXTS) {
            if (value.contains(control)) return true;
        }
        return false;
    }

    /** Written in the form AccessibilityRepair.heartbeat reads: elapsedRealtime as decimal text. */
    private void writeHeartbeat() {
        try {
            Files.write(new File(getFilesDir(), AppConfig.HEARTBEAT_FILE).toPath(),
                Long.toString(SystemClock.elapsedRealtime()).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.w(TAG, "heartbeat write failed", e);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // Without a heartbeat the repair check sees this service as stalled and resets it.
        mainHandler.removeCallbacks(heartbeatRunnable);
        super.onDestroy();
    }
}
