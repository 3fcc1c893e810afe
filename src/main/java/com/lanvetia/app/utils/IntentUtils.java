/*
 * Opens the dialer or a mail composer for a tel: or mailto: URL from an activity. Any failure,
 * such as no app handling the intent, is swallowed so the caller carries on.
 */
package com.lanvetia.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {

    private IntentUtils() {
    }

    public static void launchTel(Activity activity, String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception exception) {
            // NO-OP
        }
    }

    public static void launchMail(Activity activity, String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception exception) {
            // NO-OP
        }
    }
}
