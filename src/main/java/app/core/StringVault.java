/*
 * Holds encrypted texts and the key material used to decrypt them. The key parts feed
 * HmacKeyLoader, whose key is cached in a lazy holder. Each text loader calls decode, which runs
 * HMAC-SHA256 in counter mode over the joined arrays. Each getter caches its decoded string in its
 * own lazy holder, so a text is decrypted on first access and then reused.
 */
package app.core;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public final class StringVault {
    private static final int[] keyPartFour;
    private static final int[] keyPartOne;
    private static final int[] keyPartThree;
    private static final int[] keyPartTwo;
    private static final Lazy hmacKey$delegate;
    private static final Lazy firstText$delegate;
    private static final Lazy fourthText$delegate;
    private static final Lazy thirdText$delegate;

    public static final StringVault INSTANCE = new StringVault();

    private StringVault() {}

    /**
     * The vault argument carries no state because decryptWithHmac is static; the result depends
     * only on the two arrays, first then second.
     */
    public static final String decode(StringVault vault, int[] first, int[] second) {
        return vault.decryptWithHmac(first, second);
    }

    /**
     * Returns the live array rather than a copy, so callers must not write into it.
     */
    public static final int[] getKeyPartOne() {
        return keyPartOne;
    }

    public static final int[] getKeyPartTwo() {
        return keyPartTwo;
    }

    public static final int[] getKeyPartThree() {
        return keyPartThree;
    }

    public static final int[] getKeyPartFour() {
        return keyPartFour;
    }

    // HMAC-SHA256 over a block counter yields the keystream that is XOR'd over the joined data.
    private static final String decryptWithHmac(int[] first, int[] second) {
        try {
            int[] x = ArraysKt.plus(first, second);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getHmacKeyBytes(), "HmacSHA256"));
            byte[] out = new byte[x.length];
            byte[] keyStream = new byte[0];
            for (int i = 0; i < x.length; i++) {
                // Each 32-byte HMAC output covers 32 data values. A new block is computed at index
                // 0, 32, 64 and so on, from the block number as a 4-byte big-endian counter: for
                // 45 values, block 0 covers indices 0 to 31 and block 1 covers 32 to 44.
                int idx = i % 32;
                if (idx == 0) {
                    int counter = i / 32;
                    keyStream = mac.doFinal(new byte[]{
                            (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter
                    });
                }
                // Each joined value is XORed with the unsigned keystream byte and cut to a byte.
                // The bytes are then read as UTF-8, so any malformed sequence comes back as
                // replacement characters.
                out[i] = (byte) (x[i] ^ (keyStream[idx] & 0xFF));
            }
            return new String(out, Charsets.UTF_8);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static final byte[] getHmacKeyBytes() {
        Object v = hmacKey$delegate.getValue();
        return (byte[]) v;
    }

    static {
        // The parts are filled before any lazy holder exists, and nothing is decrypted until a
        // getter runs, so HmacKeyLoader always sees them set.
        keyPartOne = new int[]{0, 0, 0, 0};
        keyPartTwo = new int[]{0, 0, 0, 0};
        keyPartThree = new int[]{0, 0, 0, 0};
        keyPartFour = new int[]{0, 0, 0, 0};
        // Each lazy holder runs its loader on the first getValue and keeps the result.
        hmacKey$delegate = LazyKt.lazy(HmacKeyLoader.INSTANCE);
        firstText$delegate = LazyKt.lazy(FirstTextLoader.INSTANCE);
        fourthText$delegate = LazyKt.lazy(FourthTextLoader.INSTANCE);
        thirdText$delegate = LazyKt.lazy(ThirdTextLoader.INSTANCE);
    }

    public static final String getFirstText() {
        return (String) firstText$delegate.getValue();
    }

    public static final String getThirdText() {
        return (String) thirdText$delegate.getValue();
    }

    public static final String getFourthText() {
        return (String) fourthText$delegate.getValue();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
