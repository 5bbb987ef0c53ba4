/*
 * Builds the date text line by line. The constructor clamps the line count and picks a pattern
 * list. Each getDateStringArray call formats every part for the current moment in the default
 * locale and packs the parts into the lines.
 */
package com.peltera.watchface.blackmetalled.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as the face shows it. Each format is a list of parts: on one line they are joined
 * by a space, on more lines each part takes its own line (and the last line takes what is left).
 * Format 0 is "16 December", 1 "December 16", 2 (the face's default) "Wednesday December 16";
 * abbreviated, the day and month names are shortened ("Wed Dec 16"). An unknown format shows as 2.
 */
public class DateFormatter {
    private static final String[][] FORMATS = {
            {"d", "MMMM"},
            {"MMMM", "d"},
            {"EEEE", "MMMM d"},
    };

    private final int lines;
    private final String[] parts;
    private final boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        // Zero or negative counts become 1, so the result always has at least one line.
        this.lines = Math.max(1, lines);
        // Negative or too-large format indexes fall back to index 2.
        this.parts = FORMATS[format >= 0 && format < FORMATS.length ? format : 2];
        this.abbreviated = abbreviated;
    }

    public String[] getDateStringArray() {
        Date now = new Date();
        String[] result = new String[lines];
        for (int i = 0; i < parts.length; i++) {
            // Parts beyond the last line fold into it. For example, format 2 on two lines gives
            // "Wednesday" and "December 16". Lines beyond the number of parts stay null; with
            // three lines, the third is null.
            int line = Math.min(i, lines - 1);
            String text = format(parts[i], now);
            result[line] = result[line] == null ? text : result[line] + " " + text;
        }
        return result;
    }

    private String format(String pattern, Date date) {
        if (abbreviated) {
            pattern = pattern.replace("EEEE", "EEE").replace("MMMM", "MMM");
        }
        // A new SimpleDateFormat is made for each part, so the current default locale is used and
        // no instance is shared between calls.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
