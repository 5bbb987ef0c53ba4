/*
 * Converts whole Fahrenheit degrees to whole Celsius degrees, with no state.
 */
package com.peltera.watchface.blackmetalled.watchface;

/**
 * Temperature conversion for the weather complication.
 */
public class ConverterUtil {
    /**
     * Whole degrees Fahrenheit to whole degrees Celsius, rounded: 70 gives 21.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        // 9f makes the division floating point. For example, 0 gives -17.78, which rounds to -18,
        // where integer division would give -17.
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
