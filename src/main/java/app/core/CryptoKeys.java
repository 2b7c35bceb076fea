/*
 * Turns pairs of int arrays into text by XORing them with an HMAC-SHA256 keystream. Each of the
 * three value lazies calls decode with its own two arrays, and decode runs xorDecode under a key
 * that HmacKeyLazy builds from the four key-part arrays through the static getters. Each lazy runs
 * its function on first access and then returns the same result. Reading a value before the
 * key-part arrays are set would hash whatever they hold at that moment.
 */
package app.core;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.text.Charsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoKeys {
    public static final CryptoKeys instance = new CryptoKeys();
    /**
     * Only the lazy is built here, so decoding waits until getSecondaryValue is called, after
     * every static field below is assigned.
     */
    private static final Lazy secondaryValue = LazyKt.lazy(SecondaryValueLazy.instance);
    private static final int[] keyPartA = {0, 0, 0, 0};
    private static final int[] keyPartB = {0, 0, 0, 0};
    private static final int[] keyPartC = {0, 0, 0, 0};
    private static final int[] keyPartD = {0, 0, 0, 0};
    /**
     * The key is computed once and shared by every decode call.
     */
    private static final Lazy hmacKey = LazyKt.lazy(HmacKeyLazy.instance);
    private static final Lazy primaryValue = LazyKt.lazy(PrimaryValueLazy.instance);
    private static final Lazy tertiaryValue = LazyKt.lazy(TertiaryValueLazy.instance);

    private CryptoKeys() {}

    // Joins both parts and XORs them with an HMAC-SHA256 keystream (one block per 32 bytes)
    private String xorDecode(int[] firstPart, int[] secondPart) {
        try {
            // Element count sets the output length: 14 plus 14 elements give 28 bytes.
            int[] joined = kotlin.collections.ArraysKt.plus(firstPart, secondPart);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getHmacKey(), "HmacSHA256"));
            byte[] decoded = new byte[joined.length];
            byte[] hash = new byte[0];
            for (int block = 0; block < joined.length; block++) {
                // A new 32-byte block is made at elements 0, 32, 64 and so on; element 40 uses
                // counter 1 and byte 8 of that block.
                if (block % 32 == 0) {
                    int ctr = block / 32;
                    // The counter goes to the MAC as four big-endian bytes, so counter 1 is 00 00
                    // 00 01.
                    hash = mac.doFinal(new byte[]{ (byte)(ctr >> 24), (byte)(ctr >> 16), (byte)(ctr >> 8), (byte)ctr });
                }
                // The mask turns the signed hash byte into 0 to 255 before the XOR, and the cast
                // keeps the low eight bits.
                decoded[block] = (byte) (joined[block] ^ (hash[block % 32] & 0xFF));
            }
            // The decoded bytes are read as text using charset Charsets.UTF_8.
            return new String(decoded, Charsets.UTF_8);
        } catch (Throwable thrown) {
            // Checked exceptions such as an unknown algorithm leave the method undeclared and
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Static entry point for the value lazies, which pass the shared instance.
     */
    public static final String decode(CryptoKeys keys, int[] firstPart, int[] secondPart) {
        return keys.xorDecode(firstPart, secondPart);
    }

    private byte[] getHmacKey() {
        Object value = hmacKey.getValue();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (byte[]) value;
    }

    public static final int[] getKeyPartA() {
        return keyPartA;
    }

    public final String getPrimaryValue() {
        return (String) primaryValue.getValue();
    }

    public final String getTertiaryValue() {
        return (String) tertiaryValue.getValue();
    }

    public final String getSecondaryValue() {
        return (String) secondaryValue.getValue();
    }

    public static final int[] getKeyPartB() {
        return keyPartB;
    }

    public static final int[] getKeyPartC() {
        return keyPartC;
    }

    public static final int[] getKeyPartD() {
        return keyPartD;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
