/*
 * Formats one byte as two lowercase hex digits; it is the transform that joinToString applies to
 * each byte in ApiClient.toHex.
 */
package com.valrafen.app;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

/**
 * Lowercase two-digit hex formatter used by [sha256Hex]/[toHex].
 */
final class HexFormatter extends Lambda implements Function1 {
    public static final HexFormatter instance = new HexFormatter();

    HexFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        return formatByte(((Number) obj).byteValue());
    }

    public final CharSequence formatByte(byte b) {
        // The formatter's x conversion treats a negative Byte as unsigned, so -1 gives "ff" and 10
        // gives "0a".
        String sFormat = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(sFormat, "format(...)");
        return sFormat;
    }
}
