package io.luna.campusclean;

final class AppConfig {
    static final String TARGET_PACKAGE = "com.zjwh.android_wh_physicalfitness";
    static final String MARKET_PACKAGE = "com.xiaomi.market";
    /**
     * isTarget treats both packages alike.
     */
    static final String[] TARGET_PACKAGES = { TARGET_PACKAGE, MARKET_PACKAGE };
    static final String HEARTBEAT_FILE = "a11y_heartbeat";
    static final String PREFS = "campusclean_state";
    static final String KEY_VPN_RUNNING = "vpn_running";
    static final String KEY_BLOCKED_COUNT = "blocked_count";
    static final String KEY_CLICK_COUNT = "click_count";
    static final String KEY_A11Y_HEARTBEAT = "a11y_heartbeat";
    static final String COUNTER_BLOCKED = "blocked";
    static final String COUNTER_CLICKS = "clicks";

    /**
     * Null never matches. contentEquals compares any CharSequence exactly and case-sensitively,
     * without converting it to a String.
     */
    static boolean isTarget(CharSequence packageName) {
        if (packageName == null) return false;
        for (String target : TARGET_PACKAGES) {
            if (target.contentEquals(packageName)) return true;
        }
        return false;
    }

    private AppConfig() {}
}
