package io.luna.campusclean;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Turns the DNS protection on, shows the blocked and auto-click counts and keeps user feedback.
 * The views are built in code.
 */
public final class MainActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    private LinearLayout layout;
    private TextView countsView;
    private TextView feedbackCountView;
    private EditText nameInput;
    private EditText contactInput;
    private EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        countsView = addText();
        addButton("开启保护", v -> startProtection());
        addButton("开启无障碍服务", v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        nameInput = addInput("称呼");
        contactInput = addInput("联系方式");
        messageInput = addInput("反馈内容");
        addButton("提交反馈", v -> submitFeedback());
        feedbackCountView = addText();
        addButton("分享反馈", v -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, FeedbackStore.readAll(this)), "分享反馈")));
        addButton("清空反馈", v -> {
            FeedbackStore.clear(this);
            showCounts();
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCounts();
    }

    private void showCounts() {
        countsView.setText("已拦截广告请求：" + Counters.read(this, AppConfig.COUNTER_BLOCKED)
                + "\n已自动点击广告：" + Counters.read(this, AppConfig.COUNTER_CLICKS));
        feedbackCountView.setText("已保存反馈：" + FeedbackStore.count(this) + " 条");
    }

    /** Asks for VPN consent when it is still needed, else starts the service at once. */
    private void startProtection() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            startVpn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) startVpn();
    }

    private void startVpn() {
        startForegroundService(new Intent(this, DnsVpnService.class));
    }

    private void submitFeedback() {
        String message = messageInput.getText().toString();
        if (message.trim().length() == 0) {
            Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        boolean saved = FeedbackStore.append(this, version, nameInput.getText().toString(),
                contactInput.getText().toString(), message);
        if (saved) messageInput.setText("");
        Toast.makeText(this, saved ? "感谢反馈" : "保存失败", Toast.LENGTH_SHORT).show();
        showCounts();
    }

    private TextView addText() {
        TextView text = new TextView(this);
        layout.addView(text);
        return text;
    }

    private EditText addInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        layout.addView(input);
        return input;
    }

    private void addButton(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        layout.addView(button);
    }
}
