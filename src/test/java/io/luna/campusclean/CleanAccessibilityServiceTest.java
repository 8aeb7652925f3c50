package io.luna.campusclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanAccessibilityServiceTest {
    private final CleanAccessibilityService service =
            Robolectric.setupService(CleanAccessibilityService.class);

    @Test
    public void targetAppsAdControlsAreClickedAndCounted() {
        AccessibilityNodeInfo skip = node("跳过", true);
        service.onAccessibilityEvent(eventWith(AppConfig.TARGET_PACKAGE, skip));
        assertEquals(1, shadowOf(skip).getPerformedActions().size());
        assertEquals(1, Counters.read(service, AppConfig.COUNTER_CLICKS));

        AccessibilityNodeInfo parent = node(null, true);
        AccessibilityNodeInfo close = node("关闭", false);
        shadowOf(parent).addChild(close);
        service.onAccessibilityEvent(eventWith(AppConfig.MARKET_PACKAGE, parent));
        assertEquals(Integer.valueOf(AccessibilityNodeInfo.ACTION_CLICK),
                shadowOf(parent).getPerformedActions().get(0));
        assertEquals(2, Counters.read(service, AppConfig.COUNTER_CLICKS));
    }

    @Test
    public void otherAppsEventsClickNothing() {
        AccessibilityNodeInfo skip = node("跳过", true);
        service.onAccessibilityEvent(eventWith("com.example.other", skip));
        assertTrue(shadowOf(skip).getPerformedActions().isEmpty());
        assertEquals(0, Counters.read(service, AppConfig.COUNTER_CLICKS));
    }

    @Test
    public void heartbeatIsWrittenFromConnectUntilDestroy() {
        service.onServiceConnected();
        assertEquals(SystemClock.elapsedRealtime(), AccessibilityRepair.heartbeat(service));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long last = SystemClock.elapsedRealtime();
        assertEquals(last, AccessibilityRepair.heartbeat(service));

        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(last, AccessibilityRepair.heartbeat(service));
    }

    private AccessibilityEvent eventWith(String packageName, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    private static AccessibilityNodeInfo node(String text, boolean clickable) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setClickable(clickable);
        return node;
    }
}
