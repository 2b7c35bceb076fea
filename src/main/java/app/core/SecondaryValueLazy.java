/*
 * Supplies CryptoKeys' secondary value by decoding two fixed arrays through CryptoKeys.decode, on
 * first access only.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class SecondaryValueLazy extends Lambda implements Function0 {
    public static final SecondaryValueLazy instance = new SecondaryValueLazy();

    SecondaryValueLazy() {
        super(0);
    }

    @Override
    public final String invoke() {
        // 16 plus 16 elements fill exactly one 32-byte keystream block.
        return CryptoKeys.decode(CryptoKeys.instance, 
            new int[]{141, 136, 222, 63, 88, 204, 115, 102, 0, 12, 118, 2, 93, 173, 108, 70},
            new int[]{252, 218, 213, 77, 235, 4, 104, 164, 100, 181, 71, 175, 27, 42, 57, 136});
    }
}
