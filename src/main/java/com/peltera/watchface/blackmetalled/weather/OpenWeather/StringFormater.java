package com.peltera.watchface.blackmetalled.weather.OpenWeather;

/**
 * Class, that contains only single method for capitilizing first letter of every word in the string
 */
public class StringFormater
{
    /**
     * Capitalize first letter for every word in the string
     *
     * @param str the string, that needed to be capitalized
     * @return capitalized string
     */
    public static String capitalize(String str)
    {
        // A null str throws here. Trailing spaces leave no tokens after split, so "light RAIN "
        // becomes "Light Rain".
        String[] words = str.split(" ");
        StringBuilder builder = new StringBuilder();
        // Empty input or a leading space makes the first token empty, so the result is the empty
        // string.
        if (words[0].length() > 0) {
            builder.append(Character.toUpperCase(words[0].charAt(0)));
            builder.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i = 1; i < words.length; i++) {
                builder.append(" ");
                // Two spaces in a row leave an empty token: keep the space, there is no letter.
                if (words[i].length() > 0) {
                    builder.append(Character.toUpperCase(words[i].charAt(0)));
                    builder.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
                }
            }
        }
        return builder.toString();
    }
}
