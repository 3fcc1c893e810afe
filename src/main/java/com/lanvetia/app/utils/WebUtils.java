/*
 * Classifies the URLs that the web fragment intercepts and strips the popup marker from them. The
 * Uri checks match the close link by scheme and host and the popup flag by query parameter, while
 * the string checks only test a prefix. removeQuery removes plain text and then tidies the
 * separators it leaves behind.
 */
package com.lanvetia.app.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.lanvetia.app.Constant;
import com.lanvetia.app.WuyuApplication;

import java.util.Map;

public final class WebUtils {
    private WebUtils() {
    }

    public static Map<String, String> getHeaders() {
        return WuyuApplication.getInstance().getHeader();
    }

    public static boolean isClose(Uri webUri) {
        return null != webUri
                && Constant.SCHEMA.equalsIgnoreCase(webUri.getScheme())
                && Constant.HOST_CLOSE.equalsIgnoreCase(webUri.getHost());
    }

    public static boolean isNeedPopup(Uri webUri) {
        // Opaque URIs such as mailto: are rejected first, because getQueryParameter throws on
        // them.
        return null != webUri
                && webUri.isHierarchical()
                && Constant.V_POPUP.equalsIgnoreCase(webUri.getQueryParameter(Constant.K_POPUP));
    }

    public static boolean isMail(String webUri) {
        return webUri != null
                && webUri.startsWith("mailto:");
    }

    public static boolean isPdf(String webUri) {
        return webUri != null
                && webUri.startsWith("pdf:");
    }

    public static boolean isTelephone(String webUri) {
        return webUri != null
                && webUri.startsWith("tel:");
    }

    public static boolean isShare(String webUri) {
        return webUri != null
                && webUri.startsWith("share:");
    }

    public static String removePopup(final String url) {
        return !TextUtils.isEmpty(url) ? WebUtils.removeQuery(url, "popup=1") : url;
    }

    /**
     * 删除query参数
     *
     * @param query 要删除的字符串表达式
     */
    public static String removeQuery(final String url, String query) {
        String newQuery;
        String cacheUrl = url;
        if (!TextUtils.isEmpty(cacheUrl)) {
            // Example: removing popup=1 from a?popup=1&b=2 gives a?&b=2, which the next step turns
            // into a?b=2; from a?b=2&popup=1 it gives a?b=2&, and the trailing & is cut.
            newQuery = cacheUrl.replace(query, "");
            if (newQuery.contains("?&")) {
                newQuery = newQuery.replace("?&", "?");
            }
            if (newQuery.contains("&&")) {
                newQuery = newQuery.replace("&&", "&");
            }
            if (newQuery.endsWith("?") || newQuery.endsWith("&")) {
                newQuery = newQuery.substring(0, newQuery.length() - 1);
            }
            cacheUrl = newQuery;
        }
        return cacheUrl;
    }
}
