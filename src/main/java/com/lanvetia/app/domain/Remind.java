/*
 * Holds one reminder: whether to remind, a title, a subtitle and a link, all set once through the
 * constructor and only read afterwards, with toString for logging.
 */
package com.lanvetia.app.domain;

public class Remind {
    private boolean isremind;
    private String title;
    private String subtitle;
    private String url;

    public Remind(boolean isremind, String title, String subtitle, String url) {
        this.isremind = isremind;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
    }

    public boolean isremind() {
        return isremind;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // A null field prints as "null", because string concatenation converts null that way.
        return "Remind{isremind=" + isremind + ", title=" + title + ", subtitle=" + subtitle + ", url=" + url + "}";
    }
}
