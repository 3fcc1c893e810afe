/*
 * Holds the process-wide application instance and one header map shared by all callers, seeded in
 * onCreate with the platform and version entries that later requests carry.
 */
package com.lanvetia.app;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class WuyuApplication extends Application {
    private static WuyuApplication sInstance;

    // 所有后台请求共用的 header, token 登录后由页面的 cookie 放入
    private final Map<String, String> mHeader = new HashMap<>();

    /**
     * Returns null until onCreate has run.
     */
    public static WuyuApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mHeader.put(Constant.K_PLATFORM, Constant.V_PLATFORM);
        mHeader.put(Constant.K_VERSION, Constant.V_VERSION);
    }

    /**
     * Hands out the live map, not a copy, so an entry a caller puts here shows up in every later
     * read.
     */
    public Map<String, String> getHeader() {
        return mHeader;
    }
}
