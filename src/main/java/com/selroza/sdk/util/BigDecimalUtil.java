/*
 * Each method converts its doubles with BigDecimal.valueOf, which reads their shortest decimal
 * string, does the operation exactly, and only then turns the result back into a double.
 */
package com.selroza.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic on amounts; the "3" variants round to three places, half up.
 */
public class BigDecimalUtil {

    /**
     * No rounding: 0.1 × 3 gives 0.3 here, not the 0.30000000000000004 of plain double math.
     */
    public static double multiply(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double multiply3(double a, double b) {
        // Rounds to three places, half up: 1.2345 × 1 gives 1.235.
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    public static double subtract(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double subtract3(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    public static double divide(double a, double b) {
        // Keeps ten places, half up; a zero b makes BigDecimal throw ArithmeticException.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).doubleValue();
    }
}
