/*
 * Callback that a host activity implements to hear when the fragment's WebView starts and finishes
 * loading a page.
 */
package com.lanvetia.app;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface IWebPageLifeCycleListener {
    void onWebPageStarted(WebView view, String url, Bitmap favicon);
    void onWebPageFinished(WebView view, String url);
}
