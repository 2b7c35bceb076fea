/*
 * Builds the 32-byte HMAC key for CryptoKeys. It joins the four key-part arrays in the order A, B,
 * C, D, takes the first 16 ints, and XORs each with the mask entry for its group of four. It keeps
 * the low eight bits of each result and hashes the 16 bytes with SHA-256.
 */
package app.core;

import kotlin.collections.ArraysKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import java.security.MessageDigest;

final class HmacKeyLazy extends Lambda implements Function0 {
    public static final HmacKeyLazy instance = new HmacKeyLazy();

    HmacKeyLazy() {
        super(0);
    }

    // SHA-256 of the combined key parts, each group of four unmasked with its own value
    @Override
    public final byte[] invoke() {
        try {
            int[] joined = CryptoKeys.getKeyPartA();
            joined = ArraysKt.plus(joined, CryptoKeys.getKeyPartB());
            joined = ArraysKt.plus(joined, CryptoKeys.getKeyPartC());
            // The joined arrays need at least 16 elements or the loop throws, and elements past 16
            // are ignored.
            int[] combined = ArraysKt.plus(joined, CryptoKeys.getKeyPartD());

            int[] xorMask = new int[]{ 0, 0, 0, 0 };
            byte[] rawResult = new byte[16];
            for (int i = 0; i < 16; i++) {
                // Index 5 uses mask entry 1 and index 12 uses entry 3; the byte cast keeps only
                // the low eight bits.
                rawResult[i] = (byte) (combined[i] ^ xorMask[i / 4]);
            }

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(rawResult);
            return digest;
        } catch (Throwable thrown) {
            // Errors from the digest lookup propagate out of the lazy unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
