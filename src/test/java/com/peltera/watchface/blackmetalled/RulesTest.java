/*
 * Plain JUnit checks, without the Robolectric runner, of three rules: mapping weather condition
 * codes, capitalising descriptions and building the date lines. Each expected value is written
 * next to its input.
 */
package com.peltera.watchface.blackmetalled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.peltera.watchface.blackmetalled.utils.DateFormatter;
import com.peltera.watchface.blackmetalled.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.blackmetalled.weather.OpenWeather.StringFormater;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

/**
 * The rules behind the weather and the date: condition codes, capitalising, date formats.
 */
public class RulesTest {
    @Test
    public void conditionCodesMapByRangeEdgesAndGapsFallTo3200() {
        // Each pair is an input code and its expected condition. Both ends of every range are
        // listed, so moving a boundary by one fails here. Codes in the gaps or outside all ranges,
        // including -1, must give 3200.
        int[][] codeToCondition = {
                {200, 4}, {232, 4}, {300, 9}, {321, 9}, {500, 11}, {501, 11}, {502, 12}, {504, 12}, {511, 10},
                {520, 11}, {521, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16}, {602, 41}, {611, 8}, {612, 8},
                {615, 5}, {620, 5}, {621, 10}, {622, 10}, {701, 15}, {771, 15}, {781, 2}, {800, 32}, {801, 44},
                {804, 44}, {900, 2}, {902, 2}, {903, 25}, {904, 36}, {905, 24}, {906, 17}, {951, 44}, {952, 20},
                {955, 20}, {956, 24}, {957, 24}, {959, 24}, {960, 37}, {961, 2}, {962, 2},
                // gaps and the ends
                {-1, 3200}, {199, 3200}, {233, 3200}, {299, 3200}, {322, 3200}, {505, 3200}, {510, 3200},
                {512, 3200}, {519, 3200}, {532, 3200}, {603, 3200}, {610, 3200}, {613, 3200}, {614, 3200},
                {623, 3200}, {700, 3200}, {772, 3200}, {780, 3200}, {782, 3200}, {799, 3200}, {805, 3200},
                {899, 3200}, {907, 3200}, {950, 3200}, {963, 3200},
        };
        for (int[] pair : codeToCondition) {
            // The message carries the code, so a failure points to its pair.
            assertEquals("code " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
        }
    }

    @Test
    public void capitalizeUppersEachWordsFirstLetterAndLowersTheRest() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        // The trailing space is dropped and the mixed case inside a word is lowered: "bROKEN
        // clouds " becomes "Broken Clouds".
        assertEquals("Broken Clouds", StringFormater.capitalize("bROKEN clouds "));
        assertEquals("Mist", StringFormater.capitalize("MIST"));
        // Empty input returns an empty string rather than failing.
        assertEquals("", StringFormater.capitalize(""));
    }

    @Test
    public void dateFormatsByFormatLinesAndAbbreviation() {
        // The expected strings are built from the same default locale and the current date, so the
        // test holds on any day and in any language.
        Locale locale = Locale.getDefault();
        Calendar today = Calendar.getInstance();
        String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
        String weekday = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        String month = today.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        String shortWeekday = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        String shortMonth = today.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);

        // The first argument sets how many strings come back (1 gives one, 2 gives two), the
        // second picks the order of the parts, and true switches to short weekday and month names.
        assertArrayEquals(new String[] {day + " " + month}, new DateFormatter(1, 0, false).getDateStringArray());
        assertArrayEquals(new String[] {month + " " + day}, new DateFormatter(1, 1, false).getDateStringArray());
        assertArrayEquals(new String[] {weekday + " " + month + " " + day}, new DateFormatter(1, 2, false).getDateStringArray());
        // With two lines, the weekday stands alone on the first, and the month and day share the
        // second.
        assertArrayEquals(new String[] {shortWeekday, shortMonth + " " + day}, new DateFormatter(2, 2, true).getDateStringArray());
        // an unknown format shows as the face's default, 2
        assertArrayEquals(new String[] {weekday + " " + month + " " + day}, new DateFormatter(1, 9, false).getDateStringArray());
    }
}
