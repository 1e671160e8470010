/*
 * Rounds float values half up to a fixed number of decimals.
 */
package com.lormetix.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class FloatUtils {

    private FloatUtils() {
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static float roundFloat(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return value;
        // Going through Float.toString keeps the short decimal form, so 2.675f rounds to 2.68 at
        // two decimals. Negative decimals count as 0.
        return new BigDecimal(Float.toString(value)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).floatValue();
    }
}
