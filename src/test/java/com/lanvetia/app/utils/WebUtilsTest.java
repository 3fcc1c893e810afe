/*
 * Checks the WebUtils URL helpers. removePopup drops popup=1 wherever it sits in the query and
 * keeps the other parameters joined by &. isClose accepts the app scheme with host close, ignoring
 * case. isNeedPopup needs popup=1 in a real query.
 */
package com.lanvetia.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {

    @Test
    public void removePopupLeavesTheRestOfTheQuery() {
        assertEquals("http://h/p", WebUtils.removePopup("http://h/p?popup=1"));
        assertEquals("http://h/p?a=2", WebUtils.removePopup("http://h/p?popup=1&a=2"));
        assertEquals("http://h/p?a=2", WebUtils.removePopup("http://h/p?a=2&popup=1"));
        assertEquals("http://h/p?a=2&b=3", WebUtils.removePopup("http://h/p?a=2&popup=1&b=3"));
        // A parameter that is absent leaves the URL unchanged.
        assertEquals("http://h/p?a=2", WebUtils.removeQuery("http://h/p?a=2", "popup=1"));
        // Empty and null input come back as they are, not as an error.
        assertEquals("", WebUtils.removePopup(""));
        assertNull(WebUtils.removePopup(null));
    }

    @Test
    public void closeIsTheAppSchemeWithHostClose() {
        assertTrue(WebUtils.isClose(Uri.parse("wuyu://close")));
        // Scheme and host match regardless of case, and a query does not matter.
        assertTrue(WebUtils.isClose(Uri.parse("WUYU://Close?x=1")));
        assertFalse(WebUtils.isClose(Uri.parse("wuyu://open")));
        assertFalse(WebUtils.isClose(Uri.parse("http://close")));
        assertFalse(WebUtils.isClose(null));
    }

    @Test
    public void popupNeedsPopupOneInAQuery() {
        assertTrue(WebUtils.isNeedPopup(Uri.parse("http://h/p?a=2&popup=1")));
        assertFalse(WebUtils.isNeedPopup(Uri.parse("http://h/p?popup=0")));
        assertFalse(WebUtils.isNeedPopup(Uri.parse("http://h/p")));
        // android.net.Uri gives opaque URIs such as mailto: and share: no query, so popup=1 after
        // the colon does not count.
        assertFalse(WebUtils.isNeedPopup(Uri.parse("mailto:someone@example.org")));
        assertFalse(WebUtils.isNeedPopup(Uri.parse("share:popup=1")));
        assertFalse(WebUtils.isNeedPopup(null));
    }
}
