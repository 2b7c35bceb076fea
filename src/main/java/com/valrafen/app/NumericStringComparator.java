/*
 * Compares strings such as season keys by their integer value instead of their text.
 */
package com.valrafen.app;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

import java.util.Comparator;

/* Orders strings by their integer value; non-numeric strings count as 0. */
public final class NumericStringComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        String left = (String) first;
        String right = (String) second;
        Integer leftNumber = StringsKt.toIntOrNull(left);
        int rightValue = 0;
        int leftValue = leftNumber != null ? leftNumber.intValue() : 0;
        Integer rightNumber = StringsKt.toIntOrNull(right);
        if (rightNumber != null) {
            rightValue = rightNumber.intValue();
        }
        // Ties such as "01" against "1", or two non-numeric strings, return 0, so a stable sort
        // keeps their input order.
        return ComparisonsKt.compareValues(leftValue, rightValue);
    }
}
