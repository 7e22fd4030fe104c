/*
 * Provides stateless static helpers for the timer package. They step through group and child
 * positions, format durations, build notification labels and encode timer lists to and from
 * strings. Two string formats exist: an entry format that starts with "_" and holds id->text
 * pairs, and a plain format of space-separated seconds. parseTimers picks the format by the first
 * character. The class also holds a main-thread guard, a notification-mode check and the
 * elapsed-realtime clock.
 */
package com.calrodor.android.cycletimer.timer;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimerUtils {

    /**
     * Advances one child, wrapping to child 0 of the next group when it hits childs, and returns
     * null past the last group. For example, (group 1 of 3, child 2 of 3) gives (2, 0), and (group
     * 2 of 3, child 2 of 3) gives null.
     */
    public static Pair<Integer, Integer> nextPosition(int groupIdx, int groups, int childIdx,
                                                      int childs) {
        if (++childIdx == childs) {
            if (++groupIdx == groups)
                return null;
            else
                return new Pair<>(groupIdx, 0);
        }
        return new Pair<>(groupIdx, childIdx);
    }

    /**
     * The sign is dropped and sub-second remainders are truncated. For example, 3725000 ms gives
     * 3725 s, which is 62 min and 5 s, then 1 h and 2 min, and finally "1:02:05". 65000 ms gives
     * "1:05", and -5000 gives "0:05". Hours above 999 are reset to 0.
     */
    public static String formatDuration(long ms) {
        if(ms < 0)
            ms = -ms;

        long secondsLeft = ms / 1000;

        // min holds the total minutes until the hours are subtracted below.
        long min = secondsLeft / 60;
        long sec = secondsLeft - min * 60;
        long hour = min / 60;

        min -= hour * 60;

        if (hour > 999) {
            hour = 0;
        }

        String hourStr;
        final String display = "%02d";
        final String displaySingle = "%01d";
        if (hour >= 10) {
            hourStr = String.format(Locale.getDefault(), display, hour);
        } else if (hour > 0) {
            hourStr = String.format(Locale.getDefault(), displaySingle, hour);
        } else {
            hourStr = null;
        }

        String minStr;
        // Minutes lose their leading zero only when no hour part precedes them, so the output is
        // "1:05" but "1:02:05".
        if (min < 10 && hour <= 0) {
            minStr = String.format(Locale.getDefault(), displaySingle, min);
        } else {
            minStr = String.format(Locale.getDefault(), display, min);
        }

        String secStr = String.format(Locale.getDefault(), display, sec);

        StringBuilder  sb = new StringBuilder();

        if (hourStr != null) {
            sb.append(hourStr)
                    .append(':');
        }

        if (minStr != null) {
            sb.append(minStr)
                    .append(':');
        }

        if (secStr != null) {
            sb.append(secStr);
        }

        return sb.toString();

    }

    /**
     * Falls back to defaultLabel when the entry is null or has an empty name, even if a
     * description exists. Otherwise it gives "name: desc", or just the name.
     */
    public static String describeTimer(TimerSet entry, String defaultLabel) {
        if (entry == null)
            return defaultLabel;

        String name = entry.getName();
        String desc = entry.getDescription();

        if (TextUtils.isEmpty(name))
            return defaultLabel;

        if (TextUtils.isEmpty(desc))
            return name;
        else
            return name + ": " + desc;
    }

    /**
     * Produces "_id->text" for each entry, concatenated with no separator between entries. For
     * example, ids 30 and 60 give "_30->a_60->b", which parseEntries splits back on "_".
     */
    public static String encodeEntries(List<TimerNote> entries) {
        StringBuilder builder = new StringBuilder();

        for (TimerNote entry : entries) {
            builder.append("_")
                    .append(entry.getId())
                    .append("->")
                    .append(entry.getDisplayText());
        }

        return builder.toString()
                .trim();
    }

    /**
     * Mirror of nextPosition. Stepping back from child 0 lands on childs - 1 of the previous
     * group, so the caller's childs must fit that group.
     */
    public static Pair<Integer, Integer> previousPosition(int groupIdx, int groups, int childIdx, int childs) {
        if (childIdx <= 0) {
            if (groupIdx <= 0)
                return null;
            else
                return new Pair<>(groupIdx - 1, childs - 1);
        }

        return new Pair<>(groupIdx, childIdx - 1);
    }

    /**
     * Each duration is prefixed with "->" and the first two characters are cut off. For example,
     * 65000 and 5000 give "1:05->0:05". An empty list gives "".
     */
    public static String encodeTimes(List<TimerTick> timers) {
        StringBuilder builder = new StringBuilder();

        for (TimerTick timer : timers) {
            builder.append("->")
                    .append(formatDuration(timer.getDuration()));
        }

        String times = builder.toString();
        if (times.length() > 2)
            times = times.substring(2);

        return times;
    }

    /**
     * A string starting with "_" is read as entry pairs, with each id used as the tick duration.
     * Anything else is read as space-separated seconds. For example, "30 60" gives ticks of 30000
     * and 60000 ms.
     */
    public static List<TimerTick> parseTimers(String raw) {
        List<TimerTick> ticks = new ArrayList<>();
        if (isEntryFormat(raw)) {
            List<TimerNote> entries = parseEntries(raw);
            if (entries != null) {
                for (TimerNote entry : entries) {
                    long duration = entry.getId();
                    TimerTick tick =
                            new TimerTick(entry.getText(),
                                                       duration,
                                                       duration,
                                                       Long.MIN_VALUE,
                                                       duration);
                    ticks.add(tick);
                }

            }
        } else {
            List<Long> times = parseSeconds(raw);
            if (times != null) {
                for (long time : times) {
                    long realTime = time * 1000L;
                    TimerTick tick =
                            new TimerTick("", realTime, realTime, Long.MIN_VALUE, realTime);
                    ticks.add(tick);
                }
            }
        }

        return ticks;
    }

    private static boolean isEntryFormat(String raw) {
        return !TextUtils.isEmpty(raw) && raw.substring(0, 1)
                .equals("_");
    }

    public static String getDelimiterSample() {
        return "\"_\"" + "  " +
                "\"->\"" + "  " +
                "\"nope\"";
    }

    private static List<TimerNote> parseEntries(String raw) {
        if(TextUtils.isEmpty(raw) || raw.length() <= 1 || !raw.startsWith("_"))
            return null;

        List<TimerNote> items = new ArrayList<>();
        // The leading "_" yields an empty first segment. That segment and any segment without
        // exactly one "->" are skipped. A non-numeric id throws NumberFormatException.
        String segments[] = raw.split("_");
        String parts[];
        for (String segment : segments) {
            parts = segment.split("->");
            if (parts.length == 2) {
                items.add(new TimerNote(Long.valueOf(parts[0]), parts[1]));
            }
        }
        return items;
    }

    public static List<TimerNote> toEntries(List<TimerTick> values) {
        List<TimerNote> items = new ArrayList<>();

        for (TimerTick value : values) {
            items.add(new TimerNote(value.getDuration(), value.getLabel()));
        }

        return items;
    }

    private static List<Long> parseSeconds(String raw) {
        List<Long> times = new ArrayList<>();
        // Splits on single spaces only, so a non-numeric or empty segment throws
        // NumberFormatException.
        String segments[] = raw.split(" ");
        for (String segment : segments) {
            times.add(Long.valueOf(segment));
        }

        return times;
    }

    /**
     * Looper.myLooper() is null on threads without a looper, so those threads throw as well.
     */
    static void checkMainThread() {
        // Validate that this method is called from main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalAccessError(
                    "May only call from main thread.");
        }
    }

    /**
     * Because && binds tighter than ||, this reads as mode 0, or mode 2 with the flags disabled.
     * Mode 2 with enabled flags, and any other mode, gives false.
     */
    static boolean isActionAllowed(PreferenceStore preferenceStore, TimerFlags flags) {
        int mode = preferenceStore.getNotificationMode();
        return mode == 0 || mode == 2 && !flags.isEnabled();
    }

    /**
     * Rejects text that holds any of the markers listed by getDelimiterSample, because a label
     * with "_" or "->" would split wrongly in parseEntries.
     */
    public static boolean isPlainLabel(String text) {
        return !(text.contains("_") || text.contains("->") || text.contains("nope"));

    }

    /**
     * Uses the same boot-relative clock as the chronometer bases built in TimerNotifications.
     */
    static long elapsedRealtimeNow() {
        return SystemClock.elapsedRealtime();
    }
}
