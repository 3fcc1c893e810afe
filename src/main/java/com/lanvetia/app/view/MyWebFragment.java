/*
 * A fragment whose view is a single WebView. It loads the URL from its arguments and sends every
 * navigation through handleDispatchUrl. Special links (close, tel, popup, mailto, share, pdf) are
 * acted on natively instead of loaded, and backend http(s) links get the application's headers.
 * After each page finishes, the token cookie is copied into the shared header map, and start and
 * finish events go to a host that implements IWebPageLifeCycleListener. mCurrentUrl decides
 * whether a native action also closes a screen that never showed a page.
 */
package com.lanvetia.app.view;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanvetia.app.Constant;
import com.lanvetia.app.IWebPageLifeCycleListener;
import com.lanvetia.app.R;
import com.lanvetia.app.WuyuApplication;
import com.lanvetia.app.utils.IntentUtils;
import com.lanvetia.app.utils.WebUtils;

import java.io.File;
import java.util.Map;

public class MyWebFragment extends Fragment {

    public static final String TAG = MyWebFragment.class.getSimpleName();
    /**
     * Set in onCreateView and set back to null in onDestroy.
     */
    private WebView mWebView;

    protected String mOriginUrl;
    private IWebPageLifeCycleListener mCycleListener;
    /**
     * Stays null until the first onPageStarted, which is how checkEmpty recognizes a screen that
     * never showed a page.
     */
    protected String mCurrentUrl;

    public static Fragment getInstance(String url) {
        Fragment fragment = new MyWebFragment();
        Bundle args = new Bundle();
        // Kept in the arguments, so the fragment manager restores the URL when it recreates the
        // fragment.
        args.putString(Constant.FROM_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hosts that don't implement the interface get no page events; MainActivity implements it
        // and WebActivity doesn't.
        if (context instanceof IWebPageLifeCycleListener) {
            mCycleListener = (IWebPageLifeCycleListener)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_webview, container, false);
        // The layout root is the WebView itself.
        mWebView = (WebView) rootView;
        initWebView(mWebView);
        mOriginUrl = getArguments().getString(Constant.FROM_URL);
        // The start URL goes through the same dispatch as clicked links, so a tel or mailto start
        // URL opens the other app and, with no page shown yet, finishes this screen.
        handleDispatchUrl(mWebView, mOriginUrl);
        return rootView;
    }

    private void initWebView(WebView webView) {
        if (webView != null) {
            WebSettings nSettings = webView.getSettings();
            // Web Settings
            nSettings.setAllowFileAccess(true);
            // Pages are not served from the HTTP cache, while DOM storage, databases and the app
            // cache stay enabled.
            nSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            nSettings.setDomStorageEnabled(true);
            // 开启 JavaScript 支持
            nSettings.setJavaScriptEnabled(true);
            //支持缩放
            nSettings.setBuiltInZoomControls(true);
            nSettings.setAppCacheEnabled(true);

            nSettings.setDomStorageEnabled(true);
            nSettings.setDatabaseEnabled(true);

            nSettings.setSupportZoom(true);

            nSettings.setUseWideViewPort(true);

            // Removes these named JavaScript interfaces so page script cannot call them; the
            // method exists from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.removeJavascriptInterface("accessibility");
                mWebView.removeJavascriptInterface("ccessibilityaversal");
                mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            }
            mWebView.setWebViewClient(new MyWebViewClient());
            mWebView.setWebChromeClient(new MyWebChromeClient());
            mWebView.setDownloadListener(new MyDownloadListener());
        }
    }

    private class MyDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are handed to whatever app handles the URL rather than fetched here.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(MyWebFragment.TAG, "[shouldOverrideUrlLoading] " + url);
            try {
                // Returning true stops the WebView's own load, because handleDispatchUrl has
                // already loaded or handled the URL; if it throws, false lets the WebView load the
                // URL itself.
                handleDispatchUrl(view, url);
                return true;
            } catch(Exception exception) {
                exception.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(MyWebFragment.TAG, "[onPageStarted] " + url);
            // Recorded before the host is told, so checkEmpty counts a page as shown from its
            // first start.
            mCurrentUrl = url;
            if (null != mCycleListener) {
                mCycleListener.onWebPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(MyWebFragment.TAG, "[onPageFinished] " + url);
            // reflect to header
        	CookieManager cookieMgr = CookieManager.getInstance();
            String cookies = cookieMgr.getCookie(url);

            if (!TextUtils.isEmpty(cookies)) {
                // Example: a=1; wuyu_token=abc; b=2 splits into three items, and the text after
                // the second item's first = is trimmed to abc and stored under the token header.
                String[] cookieArray = cookies.split(";");
                for(String itemCookie : cookieArray) {
                    if (itemCookie.contains(Constant.TOKEN)) {
                        String token = itemCookie.split("=", 2)[1];

                        token = token.trim();
                        Map<String, String> header = WuyuApplication.getInstance().getHeader();
                        if (header != null) {
                            header.put("token", token);
                        }
                        // Only the first item that contains the token name is used.
                        break;
                    }
                }
            }
            if (null != mCycleListener) {
                mCycleListener.onWebPageFinished(view, url);
            }
        }
    }

    private void handleDispatchUrl(WebView webView, String url) {
        // Native links are tried on the trimmed URL; anything not handled is loaded as given.
        if (!dispatchUrl(url.trim())) {
            // normal
            if (isBackendUrl(url)) {
                // The headers go only to the backend host over http or https, so other sites never
                // receive the token.
                webView.loadUrl(url, WebUtils.getHeaders());
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private static boolean isBackendUrl(String url) {
        final Uri target = Uri.parse(url.trim());
        // Example: an https link on the base host matches; a link on that host with another
        // scheme, or any link on another host, does not.
        final String baseHost = Uri.parse(Constant.BASE_URL).getHost();
        final String scheme = target.getScheme();
        return baseHost != null
                && baseHost.equalsIgnoreCase(target.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    /**
     * Returns true when it acted on the URL natively so the caller skips loading it. The checks
     * run in this order and the first match wins. An empty URL is never handled.
     */
    private boolean dispatchUrl(String url) {
        boolean handled = false;
        if (!TextUtils.isEmpty(url)) {
            Uri webUri = Uri.parse(url);
            if (WebUtils.isClose(webUri)) {
                FragmentActivity activity = getActivity();
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                handled = true;
            } else if (WebUtils.isTelephone(url)) {
                IntentUtils.launchTel(getActivity(), url);
                // After control passes to the dialer, a screen that never showed a page would stay
                // blank, so checkEmpty closes it.
                checkEmpty();
                handled = true;
            } else if (WebUtils.isNeedPopup(webUri)) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                // The popup flag is removed, so the new screen loads the page normally instead of
                // opening another popup.
                intent.putExtra(Constant.FROM_URL, WebUtils.removePopup(url));
                startActivity(intent);
                checkEmpty();
                handled = true;
            } else if (WebUtils.isMail(url)) {
                IntentUtils.launchMail(getActivity(), url);
                checkEmpty();
                handled = true;
            } else if (WebUtils.isShare(url)) {
                // Share links get no action beyond closing an empty screen.
                checkEmpty();
                handled = true;
            } else if (WebUtils.isPdf(url)) {
                final DownloadManager downloadMgr = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.substring("pdf://".length()))); // 需要去除  pdf://
                final long downLoadId = downloadMgr.enqueue(request);

                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // Ignores completions of other downloads and unregisters itself after its own.
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downLoadId != referenceId) {
                            return;
                        }
                        // Unregistered first, so a failure below cannot leave it registered.
                        context.unregisterReceiver(this);

                        String local_filename = null;
                        Cursor downloadCursor = null;
                        try {
                            final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downLoadId);
                            // Reads the local file path of the finished download; any failure
                            // leaves the name null, which leads to the error toast.
                            downloadCursor = downloadMgr.query(query);
                            downloadCursor.moveToFirst();
                            local_filename = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            downloadCursor.close();
                        } catch (Exception exception) {
                            Log.e(MyWebFragment.TAG, "[onReceive] query download " + downLoadId, exception);
                        } finally {
                            if (downloadCursor != null) {
                                downloadCursor.close();
                            }
                        }
                        if (!TextUtils.isEmpty(local_filename)) {
                            //开启PDF阅读器
                            final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            pdfIntent.setDataAndType(Uri.fromFile(new File(local_filename)), "application/pdf");
                            // NEW_TASK is needed because the start comes from the receiver's
                            // context rather than directly from an activity.
                            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(pdfIntent);
                        } else {
                            Toast.makeText(getContext(), R.string.downlaod_error, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                getContext().registerReceiver(receiver, filter);
                handled = true;
            }
        }
        return handled;
    }

    private void checkEmpty() {
        // Finishes the host only when no page has ever started in this fragment.
        if (TextUtils.isEmpty(mCurrentUrl)) {
            finishActivity();
        }
    }

    protected void finishActivity() {
        if (!getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the WebView's pause and resume state in step with the fragment.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Tears the WebView down and clears the reference, so later calls such as onBackPressed
        // see null.
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.clearCache(false);
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    public boolean onBackPressed() {
        boolean result;
        // Handles the back press by stepping back in the web history; false tells the activity to
        // handle it itself.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

}
