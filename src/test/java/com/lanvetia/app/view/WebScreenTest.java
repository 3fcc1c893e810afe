/*
 * Drives MainActivity and WebActivity under Robolectric by reaching the WebView in each screen's
 * mWebFragment and calling its WebViewClient by hand, because a shadow WebView only records loads
 * and never runs a page. Link handling depends on a page having been shown, so most tests call
 * showPage first. The shared header map of WuyuApplication links the first load, later backend
 * links and the token taken from the login cookie. Time-based behaviour such as the splash and the
 * second back press runs on the main looper's clock, which only idle moves here.
 */
package com.lanvetia.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lanvetia.app.Constant;
import com.lanvetia.app.R;
import com.lanvetia.app.WuyuApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * PAGE lies under BASE_URL, so the screens treat it as a backend page.
     */
    private static final String PAGE = Constant.BASE_URL + "/order/list";

    /**
     * setup takes the activity through create, start and resume, so the first load has already
     * happened when this returns.
     */
    private static WebActivity webScreen(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(Constant.FROM_URL, url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static WebView webView(BaseActivity activity) {
        // The cast holds only while the fragment's root view is the WebView itself.
        return (WebView) activity.mWebFragment.getView();
    }

    /** The WebView shows its last loaded page: the client hears it start and finish. */
    private static void showPage(BaseActivity activity) {
        // The favicon argument is null, and both callbacks get the URL last passed to loadUrl.
        WebView view = webView(activity);
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    private static boolean follow(BaseActivity activity, String url) {
        // True means the app handled the link itself instead of letting the WebView load it.
        return shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    private static Intent nextStarted() {
        // This takes the started intent off the queue and gives null when nothing was started, so
        // each call sees a new one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle(long seconds) {
        // This advances the looper clock and runs the delayed tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startLoadsBackendWithAppHeadersUnderSplash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Constant.BASE_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView(activity)).getLastAdditionalHttpHeaders();
        // These values come from the map that WuyuApplication seeded in onCreate.
        assertEquals("100", headers.get("platform"));
        assertEquals("1.0", headers.get("version"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSplash).getVisibility());
    }

    @Test
    public void splashGoesOnceFirstPageFinishedAndTwoSecondsPassed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        showPage(activity);

        // Still shown after 1 s, gone at 2 s: hiding needs both the finished page and two seconds
        // on the looper clock.
        idle(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSplash).getVisibility());
        idle(1);
        assertEquals(View.GONE, activity.findViewById(R.id.ivSplash).getVisibility());
    }

    @Test
    public void homeBackGoesThroughHistoryThenTipsAndClosesOnSecondWithinOneSecond() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3); // the user looks at the home page before pressing back
        shadowOf(webView(activity)).setCanGoBack(true);
        // With history the key steps the WebView back and shows no tip.
        pressBack(activity);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(webView(activity)).setCanGoBack(false);
        // Without history the first press only shows the tip, and the second, sent at the same
        // clock time, finishes the activity.
        pressBack(activity);
        assertEquals(activity.getString(R.string.home_back_cannot_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Down then up is a full press, the same as a real key gives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void webScreenBackGoesThroughHistoryThenCloses() {
        WebActivity activity = webScreen(PAGE);
        shadowOf(webView(activity)).setCanGoBack(true);

        // The web screen is driven through onBackPressed itself, unlike the home screen, which is
        // driven by key events.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        // Without history the screen finishes at once, with no tip first.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webScreenLoadsItsFromUrl() {
        WebActivity activity = webScreen(PAGE);

        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("100", shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("platform"));
    }

    @Test
    public void closeLinkClosesTheScreen() {
        WebActivity activity = webScreen(PAGE);

        // A close link finishes the screen even before any page has been shown.
        assertTrue(follow(activity, "wuyu://close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telMailAndShareLinksInAShownPage() {
        WebActivity activity = webScreen(PAGE);
        showPage(activity);

        // The dialer only gets the number; the app places no call.
        assertTrue(follow(activity, "tel:10086"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        assertTrue(follow(activity, "mailto:someone@example.org"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:someone@example.org"), mail.getData());

        // share: is consumed, yet it starts nothing and keeps the screen open.
        assertTrue(follow(activity, "share:whatever"));
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkInAScreenThatNeverShowedAPageClosesIt() {
        WebActivity activity = webScreen(PAGE);

        // Without a shown page the link is handled by finishing the screen; whether a mail app was
        // started is not checked.
        assertTrue(follow(activity, "mailto:someone@example.org"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupLinkOpensWebScreenWithoutPopup() {
        WebActivity activity = webScreen(PAGE);
        showPage(activity);

        // The popup link opens a new web screen with popup=1 stripped, while this view stays on
        // PAGE.
        assertTrue(follow(activity, Constant.BASE_URL + "/detail?id=3&popup=1"));
        Intent intent = nextStarted();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Constant.BASE_URL + "/detail?id=3", intent.getStringExtra(Constant.FROM_URL));
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pdfLinkDownloadsThenOpensViewerOrTellsTheError() {
        WebActivity activity = webScreen(PAGE);
        showPage(activity);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        assertTrue(follow(activity, "pdf://http://files.backend.example/bill.pdf"));
        assertTrue(follow(activity, "pdf://http://files.backend.example/contract.pdf"));
        // The shadow gives the two requests the ids 0 and 1 in the order they were queued, and the
        // ids below depend on that.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse("http://files.backend.example/bill.pdf"), shadowOf(request).getUri());

        completeDownload(activity, 1); // the other tap's download is no error of this one
        // A finished download opens a viewer for application/pdf on a file URI, with no error
        // toast.
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("file", viewer.getData().getScheme());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Completing a request that was removed finds no file, so the error toast shows, nothing
        // starts, and with both downloads done the receiver is unregistered.
        downloads.remove(0); // cancelled: no file
        completeDownload(activity, 0);
        assertEquals(activity.getString(R.string.downlaod_error), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    private static void completeDownload(WebActivity activity, long id) {
        // The receiver runs on the main looper, so idling is what delivers the broadcast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backendLinksLoadWithHeadersOtherLinksPlainly() {
        WebActivity activity = webScreen(PAGE);
        showPage(activity);

        // A backend link is loaded in the same view with the app headers.
        assertTrue(follow(activity, Constant.BASE_URL + "/cart"));
        assertEquals(Constant.BASE_URL + "/cart", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("100", shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("platform"));

        // Another host is loaded with no extra headers at all, so the recorded header map is null.
        assertTrue(follow(activity, "https://www.other.example/news"));
        assertEquals("https://www.other.example/news", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(shadowOf(webView(activity)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void pageDownloadOpensInAnotherApp() {
        WebActivity activity = webScreen(PAGE);

        // The arguments are the URL, user agent, an empty content disposition, the MIME type and
        // length 10. The URL is handed to another app through ACTION_VIEW, and no page needs to be
        // shown first.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("http://files.backend.example/app.apk", "agent", "", "application/octet-stream", 10);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://files.backend.example/app.apk"), intent.getData());
    }

    @Test
    public void loginCookieTokenGoesIntoLaterBackendRequests() {
        WebActivity activity = webScreen(PAGE);
        // The lang cookie is set next to the token, so the token has to be picked out by its name.
        CookieManager.getInstance().setCookie(PAGE, "lang=zh");
        CookieManager.getInstance().setCookie(PAGE, "wuyu_token=t0k3n==");
        showPage(activity);

        // The token is read when the page finishes. Its "==" survives, so only the first "="
        // splits the cookie.
        assertEquals("t0k3n==", WuyuApplication.getInstance().getHeader().get("token"));
        follow(activity, Constant.BASE_URL + "/profile");
        assertEquals("t0k3n==", shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("token"));

        // An empty cookie value leaves the token as an empty string, not absent.
        CookieManager.getInstance().setCookie(PAGE, "wuyu_token="); // logged out
        showPage(activity);
        assertEquals("", WuyuApplication.getInstance().getHeader().get("token"));
    }

    @Test
    public void recreatedScreenKeepsItsOneWebFragment() {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(Constant.FROM_URL, PAGE)).setup();
        // After recreate, the fragment under TAG must be the same as mWebFragment, and
        // main_content must hold one child, so recreating adds no second WebView.
        controller.recreate();
        WebActivity activity = controller.get();

        assertSame(activity.mWebFragment, activity.getSupportFragmentManager().findFragmentByTag(MyWebFragment.TAG));
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.main_content)).getChildCount());
    }
}
