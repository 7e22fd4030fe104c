package com.calrodor.android.cycletimer.timer;

import android.text.TextUtils;

/**
 * One step as the step views edit it: its duration in ms, which is also its id, and its optional
 * memo text.
 */
public class TimerNote {
    /**
     * Stored in place of a missing memo, since the encoding drops an empty text; a reserved word of
     * TimerUtils.isPlainLabel.
     */
    static final String BLANK = "nope";

    private long id;
    private String text;

    public TimerNote(long id, String text) {
        this.id = id;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The memo as stored.
     */
    public String getDisplayText() {
        return isBlank() ? BLANK : text;
    }

    public boolean isBlank() {
        return TextUtils.isEmpty(text) || BLANK.equals(text);
    }
}
