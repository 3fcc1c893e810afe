/*
 * Turns a Remind into a system notification. push skips null items and items whose remind flag is
 * false, then builds an auto-cancelling notification with the title and subtitle. The attached
 * pending intent opens either WebActivity with the reminder's URL or MainActivity. A static
 * counter gives each notification its own id.
 */
package com.lanvetia.app.remind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lanvetia.app.Constant;
import com.lanvetia.app.R;
import com.lanvetia.app.WuyuApplication;
import com.lanvetia.app.domain.Remind;
import com.lanvetia.app.view.MainActivity;
import com.lanvetia.app.view.WebActivity;

public class RemindPush {
    private static final String TAG = RemindPush.class.getSimpleName();

    private Context mContext;
    private NotificationManager mNotificationMgr;

    public RemindPush() {
        mContext = WuyuApplication.getInstance();
        mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shared by all instances so each push gets a new id. getNotifyIntent runs while the
     * notification is built and reads NID + 1 before push increments it, so the request code
     * equals the id about to be used: with NID at 0, both are 1.
     */
    private static int NID = 0;

    public void push(Remind remind) {
        if (remind == null || false == remind.isremind()) {
            return;
        }
        Log.d(TAG, remind.toString());

        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
        final Notification notification = nb.setContentTitle(remind.getTitle())
                .setContentText(remind.getSubtitle())
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setContentIntent(getNotifyIntent(remind.getUrl()))
                .setAutoCancel(true)
                .build();
        mNotificationMgr.notify(++NID, notification);
    }

    private PendingIntent getNotifyIntent(final String url) {
        Intent intent;
        // An empty URL, or one equal to the base address, opens MainActivity instead, since
        // MainActivity always loads that address.
        if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase(Constant.BASE_URL)) {
            intent = new Intent(mContext, WebActivity.class);
            intent.putExtra(Constant.FROM_URL, url);
        } else {
            intent = new Intent(mContext, MainActivity.class);
        }
        // Each notification gets its own request code, so FLAG_UPDATE_CURRENT cannot overwrite an
        // earlier notification's URL extra with a later one.
        return PendingIntent.getActivity(mContext, NID + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
