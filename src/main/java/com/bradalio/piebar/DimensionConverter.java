/*
 * Parses a layout-style dimension string with a regular expression and converts its number to
 * pixels through TypedValue.applyDimension with the given display metrics. A string that does not
 * match throws NumberFormatException.
 */
package com.bradalio.piebar;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a dimension written as in a layout, such as "48dp", into pixels for the given display.
 */
public class DimensionConverter {
    /**
     * Spaces around the number and the unit are allowed. The number needs at least one digit after
     * any point, so ".5dp" and "-3px" match, but "5.dp" and a bare "5" do not.
     */
    private static final Pattern DIMENSION = Pattern.compile("\\s*(-?\\d*\\.?\\d+)\\s*(px|dip|dp|sp|pt|in|mm)\\s*");

    public static float stringToDimension(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        if (!matcher.matches()) throw new NumberFormatException("Not a dimension: " + dimension);

        float value = Float.parseFloat(matcher.group(1));
        switch (matcher.group(2)) {
            case "px":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, metrics);
            case "sp":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
            case "pt":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, value, metrics);
            case "in":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, value, metrics);
            case "mm":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, value, metrics);
            default:
                // Only "dp" and "dip" reach here, since the pattern admits no unit besides the
                // ones handled above.
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
        }
    }
}
