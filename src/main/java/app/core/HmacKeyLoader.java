/*
 * Builds the HMAC key that StringVault decrypts with, as the value behind its lazy hmacKey holder.
 * It joins StringVault's four key-part arrays in order, turns the first 16 values into masked
 * bytes and returns their SHA-256 digest, so the key is always 32 bytes long.
 */
package app.core;

import java.security.MessageDigest;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HmacKeyLoader extends Lambda<byte[]> implements Function0<byte[]> {
    public static final HmacKeyLoader INSTANCE = new HmacKeyLoader();

    HmacKeyLoader() {
        super(0);
    }

    @Override
    public final byte[] invoke() {
        try {
            int[] merged = ArraysKt.plus(
                    ArraysKt.plus(
                            ArraysKt.plus(StringVault.getKeyPartOne(), StringVault.getKeyPartTwo()),
                            StringVault.getKeyPartThree()),
                    StringVault.getKeyPartFour());
            int[] mask = new int[]{0, 0, 0, 0};
            byte[] keyBytes = new byte[16];
            // Only the first 16 joined values are used, so the four parts together must hold at
            // least 16; each run of four values shares one mask entry, chosen by i / 4.
            for (int i = 0; i < 16; i++) {
                // The byte cast keeps only the low eight bits of each value.
                keyBytes[i] = (byte) (merged[i] ^ mask[i / 4]);
            }
            return MessageDigest.getInstance("SHA-256").digest(keyBytes);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
