/*
 * Home screen: it loads the base address in the web fragment and starts a single reminder fetch. A
 * splash image stays up for at least two seconds after the page starts loading. Once the web
 * history is used up, two back presses within a second are needed to exit.
 */
package com.lanvetia.app.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvetia.app.Constant;
import com.lanvetia.app.IWebPageLifeCycleListener;
import com.lanvetia.app.R;
import com.lanvetia.app.remind.RemindTask;

public class MainActivity extends BaseActivity implements IWebPageLifeCycleListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private long mLastPressBackTimeMillis;
    private static final long BACK_VALID_INTERAL = 1000; // 1s

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before getWebFragment runs, because BaseActivity reads the fragment's start URL from
        // this extra.
        getIntent().putExtra(Constant.FROM_URL, Constant.BASE_URL);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        installFragment(R.id.flLayout, getWebFragment());
        new RemindTask().execute();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only a completed, uncancelled back release counts, and web history is used up before the
        // exit logic runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            if (mWebFragment != null && mWebFragment.onBackPressed()) {
                return true;
            }

            long nowTimeMillis = System.currentTimeMillis();
            long interal = nowTimeMillis - mLastPressBackTimeMillis;
            // Example: a first press at time t stores t and shows the tip; a second press 600 ms
            // later finishes the activity; a press 1500 ms later only restarts the window.
            if (interal < BACK_VALID_INTERAL) {
                finish();
                return true;
            } else {
                mLastPressBackTimeMillis = nowTimeMillis;
                Toast.makeText(this, R.string.home_back_cannot_tip, Toast.LENGTH_LONG).show();
            }

        }
        return false;
    }

    private long mLoadTimeMillis;
    @Override
    public void onWebPageStarted(WebView view, String url, Bitmap favicon) {
        mLoadTimeMillis = System.currentTimeMillis();
    }

    private Runnable mShowContent = new Runnable() {
        @Override
        public void run() {
            final ImageView ivSplash = (ImageView)findViewById(R.id.ivSplash);
            if (null != ivSplash) {
                ivSplash.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onWebPageFinished(WebView view, String url) {
        long delayTime = 0;
        long now = System.currentTimeMillis();
        long hasShowMills = 2 * 1000;
        // Example: a load that started at 10000 ms and finished at 11200 ms gives 11200 − 12000 =
        // −800, so the splash hides after 800 ms; a finish after 12000 ms hides it at once.
        long interal = now - (mLoadTimeMillis + hasShowMills);
        if (interal < 0) {
            delayTime = Math.abs(interal);
        } else {
            delayTime = 0;
        }

        Log.d(TAG, "delayTime " + delayTime);
        view.postDelayed(mShowContent, delayTime);
    }
}
