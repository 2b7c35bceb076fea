/*
 * Supplies CryptoKeys' primary value by decoding two fixed arrays through CryptoKeys.decode, once,
 * on first access.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class PrimaryValueLazy extends Lambda implements Function0 {
    public static final PrimaryValueLazy instance = new PrimaryValueLazy();

    PrimaryValueLazy() {
        super(0);
    }

    @Override
    public final String invoke() {
        // The 28 combined elements fit within the first 32-byte keystream block.
        return CryptoKeys.decode(CryptoKeys.instance,
            new int[]{141, 136, 222, 63, 88, 204, 115, 102, 22, 1, 58, 31, 84, 227},
            new int[]{33, 0, 229, 130, 151, 31, 180, 85, 50, 243, 126, 226, 17, 175});
    }
}
