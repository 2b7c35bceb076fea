package com.valrafen.app;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Concatenates the four 8-value key segments (A to D) and XORs each value
 * with a position-dependent mask, giving the 32-byte HMAC-SHA256 key.
 */
final class KeyDeriver extends Lambda implements Function0 {
    public static final KeyDeriver instance = new KeyDeriver();

    KeyDeriver() {
        super(0);
    }

    /**
     * Each of the four parts must hold at least 8 values. A shorter part makes parts[i] throw, and
     * values past the first 32 are ignored.
     */
    @Override
    public final byte[] invoke() {
        int[] parts = ArraysKt.plus(
                ArraysKt.plus(
                        ArraysKt.plus(ApiClient.getKeyPartA(), ApiClient.getKeyPartB()),
                        ApiClient.getKeyPartC()
                ),
                ApiClient.getKeyPartD()
        );
        byte[] out = new byte[32];
        for (int i = 0; i < 32; i++) {
            // The mask depends only on position: i=0 gives (11 ^ 165) = 174, and i=1 gives (48 ^
            // 165) = 149. Only the low 8 bits of each part value are kept.
            out[i] = (byte) (parts[i] ^ ((((i * 37) + 11) ^ 165) & 255));
        }
        return out;
    }
}
