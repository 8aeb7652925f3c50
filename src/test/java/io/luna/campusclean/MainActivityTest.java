package io.luna.campusclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsCounts() {
        Counters.write(app, AppConfig.COUNTER_BLOCKED, 12);
        Counters.write(app, AppConfig.COUNTER_CLICKS, 3);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(find(activity, "已拦截广告请求：12\n已自动点击广告：3"));
    }

    @Test
    public void protectionStartsServiceOrAsksForConsent() {
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        find(activity, "开启保护").performClick();
        assertEquals(DnsVpnService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        find(activity, "开启保护").performClick();
        assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
    }

    @Test
    public void feedbackIsStoredSharedAndCleared() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        submit(activity, "第一条");
        submit(activity, "第二条");
        assertNotNull(find(activity, "已保存反馈：2 条"));

        find(activity, "分享反馈").performClick();
        Intent share = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("第一条") && text.contains("第二条"));

        find(activity, "清空反馈").performClick();
        assertNotNull(find(activity, "已保存反馈：0 条"));
    }

    @Test
    public void emptyFeedbackIsNotStored() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        submit(activity, " ");
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FeedbackStore.count(app));
    }

    @Test
    public void feedbackStoreCountsBlankLinesButReadsPastThem() throws Exception {
        assertEquals(0, FeedbackStore.count(app));
        assertEquals("", FeedbackStore.readAll(app));
        Files.write(FeedbackStore.file(app).toPath(), "{\"a\":1}\n\n{\"b\":2}\n".getBytes());
        assertEquals(3, FeedbackStore.count(app));
        assertEquals("{\"a\":1}\n{\"b\":2}\n", FeedbackStore.readAll(app));
    }

    private static void submit(MainActivity activity, String message) {
        find(activity, "称呼").setText("小明");
        find(activity, "联系方式").setText("xm@example.com");
        find(activity, "反馈内容").setText(message);
        find(activity, "提交反馈").performClick();
    }

    /** The first TextView, button or field whose text or hint is the given one. */
    private static TextView find(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (text.contentEquals(textView.getText()) || text.contentEquals(String.valueOf(textView.getHint()))) {
                return textView;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
