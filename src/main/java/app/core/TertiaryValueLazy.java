/*
 * Supplies CryptoKeys' tertiary value by decoding two fixed arrays through CryptoKeys.decode,
 * once, on first access.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class TertiaryValueLazy extends Lambda implements Function0 {
    public static final TertiaryValueLazy instance = new TertiaryValueLazy();

    TertiaryValueLazy() {
        super(0);
    }

    @Override
    public final String invoke() {
        // 22 plus 23 elements make 45, so the decode uses two keystream blocks, counters 0 and 1.
        return CryptoKeys.decode(CryptoKeys.instance, 
            new int[]{141, 136, 222, 63, 88, 204, 115, 102, 1, 4, 43, 6, 87, 236, 108, 25, 230, 130, 129, 28, 179, 95},
            new int[]{57, 241, 60, 170, 31, 178, 10, 58, 56, 215, 23, 246, 194, 59, 115, 127, 102, 79, 31, 31, 30, 246, 13});
    }
}
