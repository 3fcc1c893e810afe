/*
 * Starts the stub reminder backend and routes the app's plain HTTP through it with JVM proxy
 * properties, then opens the home screen several times and checks the notifications that get
 * posted. The tests rely on each opening of MainActivity asking the backend once, so the stub's
 * queue hands out one reminder per opening, in file order. Where a notification leads is read from
 * the intent its PendingIntent holds. The proxy settings are cleared after each test, or later
 * tests in the same JVM would send requests to a closed port.
 */
package com.lanvetia.app.remind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvetia.app.Constant;
import com.lanvetia.app.view.MainActivity;
import com.lanvetia.app.view.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import backend.RemindBackend;

/** The home screen asks the backend's stand-in (stubs/) for reminders, through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
    private RemindBackend mBackend;

    private void startBackend(Path reminders) throws IOException {
        // Port 0 lets the system pick a free port, and getPort reads back the one actually bound.
        mBackend = new RemindBackend(0, reminders);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mBackend.getPort()));
    }

    @After
    public void stopBackend() {
        // mBackend stays null when startBackend failed before the server was created.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    /** Opens the home screen and waits, at most 10 s, for the reminders it brings. */
    private static List<Notification> openHomeAndWaitFor(int count) throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This polls up to 200 times at 50 ms, which is the 10 s cap, and idles the main looper
        // each time so that work posted back from the request runs. With count 0 the condition is
        // false at once, so nothing is waited for or idled.
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent tapped(Notification notification) {
        // This is the intent that tapping the notification would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void shippedRemindersBecomeNotificationsThatOpenTheirPage() throws Exception {
        startBackend(Paths.get("stubs", "reminders.txt"));

        Notification first = openHomeAndWaitFor(1).get(0);
        assertEquals("新的提醒", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有一条待处理的消息", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(WebActivity.class.getName(), tapped(first).getComponent().getClassName());
        assertEquals(Constant.BASE_URL + "/message/list", tapped(first).getStringExtra(Constant.FROM_URL));

        // Each call builds a new MainActivity, so these two calls make the second and third
        // requests, and the first result is overwritten.
        List<Notification> all = openHomeAndWaitFor(2);
        all = openHomeAndWaitFor(3);
        assertEquals(3, all.size());
        assertEquals(Constant.BASE_URL + "/message/list", tapped(all.get(0)).getStringExtra(Constant.FROM_URL));
        assertEquals(Constant.BASE_URL + "/order/detail?id=7", tapped(all.get(1)).getStringExtra(Constant.FROM_URL));
        // A tap on the third reminder opens the home screen instead of a web page.
        assertEquals(MainActivity.class.getName(), tapped(all.get(2)).getComponent().getClassName());
    }

    @Test
    public void noReminderAndABadReplyPostNothing() throws Exception {
        Path reminders = Files.createTempFile("reminders", ".txt");
        // The lines are a reminder flagged off, a non-JSON reply and a shown reminder with an
        // empty url, so only the third may post, and its tap has no page to open.
        Files.write(reminders, ("{\"isremind\":false,\"title\":\"hidden\"}\n<html>busy</html>\n"
                + "{\"isremind\":true,\"title\":\"last\",\"subtitle\":\"s\",\"url\":\"\"}\n").getBytes(StandardCharsets.UTF_8));
        startBackend(reminders);

        // A count of 0 returns without waiting, so these replies are only drained by the wait in
        // the later calls.
        openHomeAndWaitFor(0);
        openHomeAndWaitFor(0);
        openHomeAndWaitFor(1);
        // Waiting for a second notification that never comes runs the full 10 s, which gives the
        // fourth reply time to show that it posts nothing.
        List<Notification> posted = openHomeAndWaitFor(2); // the fourth asks an empty backend: nothing either

        assertEquals(1, posted.size());
        assertEquals("last", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tapped(posted.get(0)).getComponent().getClassName());
    }
}
