/*
 * Seals outgoing JSON requests and opens the matching responses with AES-GCM. Each request and
 * response gets its own key, made by HMAC-SHA256 under a single secret that is built lazily.
 * encryptRequest picks a random nonce and IV and encrypts under a device-bound key, with version,
 * device, timestamp and nonce as associated data. It returns the JSON envelope along with a
 * RequestContext. That context must be passed to decryptResponse for the reply, because its id and
 * nonce select the response key, the associated data and the nonce echo that the plaintext must
 * carry. The clock skew is process-wide state added to every request timestamp.
 */
package com.valrafen.app;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ApiClient {

    public static final ApiClient instance = new ApiClient();

    private ApiClient() {}

    /** Request context carried from sealing a request to opening its response. */
    public static final class RequestContext {
        /**
         * Device id from which the response key and associated data are rebuilt.
         */
        private final String id;
        /**
         * Hex nonce sent in the request; the response plaintext must echo it.
         */
        private final String nonce;

        public RequestContext(String id, String nonce) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(nonce, "nonce");
            this.id = id;
            this.nonce = nonce;
        }

        public final String getId() {
            return this.id;
        }

        public final String getNonce() {
            return this.nonce;
        }
    }

    /** Result of sealing a request payload. */
    public static final class SealedPayload {
        /**
         * Complete JSON envelope to send as the request body.
         */
        private final String body;
        private final RequestContext ctx;

        public SealedPayload(String body, RequestContext ctx) {
            Intrinsics.checkNotNullParameter(body, "body");
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            this.body = body;
            this.ctx = ctx;
        }

        public final String getBody() {
            return this.body;
        }

        public final RequestContext getCtx() {
            return this.ctx;
        }
    }

    /**
     * Four eight-value segments that KeyDeriver joins in A to D order into the 32-byte secret;
     * only the low byte of each value survives the cast there.
     */
    private static final int[] keyPartA = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static final int[] keyPartB = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static final int[] keyPartC = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static final int[] keyPartD = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * These getters let KeyDeriver read the segments; each returns the array itself, not a copy.
     */
    public static final int[] getKeyPartA() {
        return keyPartA;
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

    private final byte[] secretKey() {
        return (byte[]) secretKeyLazy.getValue();
    }

    /**
     * Built by KeyDeriver on the first secretKey() call and then reused; Kotlin's default lazy is
     * synchronized, so concurrent first calls share one result.
     */
    private static final Lazy secretKeyLazy = LazyKt.lazy(KeyDeriver.instance);

    private static final SecureRandom random = new SecureRandom();

    /**
     * Seconds added to every request timestamp; volatile so a value set on one thread is seen when
     * another thread seals a request.
     */
    private static volatile long clockSkew;

    /**
     * Joins each byte's two hex digits with no separator and no truncation limit, so 12 bytes give
     * 24 characters.
     */
    private final String toHex(byte[] $this$toHex) throws IOException {
        return ArraysKt.joinToString($this$toHex, "", "", "", -1, "...", HexFormatter.instance);
    }

    /**
     * Gives 32 bytes, which AES uses as a 256-bit key. A fresh Mac per call avoids sharing Mac
     * state between callers. Request and response keys differ only by label, for example
     * "req|dev1" versus "res|dev1|<nonce>".
     */
    private final byte[] hmacSha256(String label) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey(), "HmacSHA256"));
        byte[] bytes = label.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] bArrDoFinal = mac.doFinal(bytes);
        Intrinsics.checkNotNullExpressionValue(bArrDoFinal, "doFinal(...)");
        return bArrDoFinal;
    }

    /**
     * Unpadded base64url decoder. Each character adds six bits to acc, and a byte is written
     * whenever eight bits are buffered; fewer than eight leftover bits are dropped. It returns
     * null at the first character outside the alphabet, including '=' padding or whitespace.
     * Example: "AQI" maps to 0, 16, 8, emitting 1 after the second character and 2 after the
     * third.
     */
    public final byte[] base64UrlDecode(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        int acc = 0;
        int bits = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream((s.length() * 3) / 4);
        byte[] bArr = null;
        int i = 0;
        int length = s.length();
        while (true) {
            if (i < length) {
                int v = StringsKt.indexOf("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_", s.charAt(i), 0, false);
                if (v >= 0) {
                    acc = (acc << 6) | v;
                    bits += 6;
                    if (bits >= 8) {
                        out.write((acc >> (bits - 8)) & 255);
                        bits -= 8;
                    }
                    i++;
                } else {
                    break;
                }
            } else {
                bArr = out.toByteArray();
                break;
            }
        }
        return bArr;
    }

    /**
     * Emits unpadded base64url. Each full 3-byte group gives four characters, and a final group of
     * one or two bytes gives two or three, so [1, 2] encodes to "AQI". Missing bytes read as zero
     * only to fill the bits of the last emitted character.
     */
    public final String base64UrlEncode(byte[] d) {
        Intrinsics.checkNotNullParameter(d, "d");
        StringBuilder sb = new StringBuilder((((d.length * 4) + 2) / 3));
        int i = 0;
        while (i < d.length) {
            int a = d[i] & 255;
            int b = (i + 1 < d.length ? d[i + 1] : (byte) 0) & 255;
            int c = (i + 2 < d.length ? d[i + 2] : (byte) 0) & 255;
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(a >> 2));
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(((a & 3) << 4) | (b >> 4)));
            if (i + 1 < d.length) {
                sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(((b & 15) << 2) | (c >> 6)));
            }
            if (i + 2 < d.length) {
                sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(c & 63));
            }
            i += 3;
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Default-argument bridge: bit 4 of the mask means timestamp was omitted, and the current Unix
     * time in seconds is used instead.
     */
    public static SealedPayload encryptRequest$default(ApiClient apiClient, String str, String str2, long j, int i, Object obj) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if ((i & 4) != 0) {
            j = System.currentTimeMillis() / 1000;
        }
        return apiClient.encryptRequest(str, str2, j);
    }

    /**
     * Both nonce and IV are 12 fresh random bytes. The nonce travels in clear as hex, while the IV
     * is prepended to the ciphertext and tag in "d". The timestamp sent and authenticated is
     * timestamp plus clockSkew.
     */
    public final SealedPayload encryptRequest(String deviceId, String json, long timestamp) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(json, "json");
        byte[] nb = new byte[12];
        random.nextBytes(nb);
        String nonce = toHex(nb);
        long ts = timestamp + clockSkew;
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is encrypt. The key is specific to this device id, and doFinal appends the
        // 128-bit tag.
        c.init(1, new SecretKeySpec(hmacSha256("req|" + deviceId), "AES"), new GCMParameterSpec(128, iv));
        // The receiver must rebuild this exact string from the envelope's i, t and n fields, or
        // tag verification fails.
        byte[] aad = ("v2|" + deviceId + "|" + ts + "|" + nonce).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(aad, "getBytes(...)");
        c.updateAAD(aad);
        byte[] pt = json.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(pt, "getBytes(...)");
        byte[] ct = c.doFinal(pt);
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled: a"b becomes a\"b and a\b becomes a\\b.
        String safeId = StringsKt.replace(StringsKt.replace(deviceId, "\\", "\\\\", false), "\"", "\\\"", false);
        Intrinsics.checkNotNull(ct);
        // The nonce is hex and the timestamp numeric, so only the device id needs escaping.
        String bodyJson = "{\"v\":2,\"i\":\"" + safeId + "\",\"t\":" + ts + ",\"n\":\"" + nonce + "\",\"d\":\"" + base64UrlEncode(ArraysKt.plus(iv, ct)) + "\"}";
        return new SealedPayload(bodyJson, new RequestContext(deviceId, nonce));
    }

    /**
     * Returns the response JSON, or null in any of these cases: the envelope lacks "v":2 or a "d"
     * field, the data is too short, decryption or the tag check fails, or the plaintext does not
     * echo the request nonce. Every exception becomes null.
     */
    public final String decryptResponse(String raw, RequestContext ctx) {
        byte[] packed;
        Intrinsics.checkNotNullParameter(raw, "raw");
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            MatchResult mEnv = new Regex("\"d\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"").find(raw, 0);
            if (mEnv == null || !new Regex("\"v\"\\s*:\\s*2").containsMatchIn(raw)) {
                packed = null;
            } else {
                String str = (String) mEnv.getGroupValues().get(1);
                packed = base64UrlDecode(str);
            }
            // 29 bytes is the smallest size that holds a 12-byte IV, a 16-byte tag and one byte of
            // ciphertext.
            if (packed == null || packed.length < 29) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is decrypt. The key depends on the request nonce, so a response can only be
            // opened with the context of its own request.
            c.init(2, new SecretKeySpec(hmacSha256("res|" + ctx.getId() + "|" + ctx.getNonce()), "AES"), new GCMParameterSpec(128, ArraysKt.copyOfRange(packed, 0, 12)));
            byte[] aad = ("v2r|" + ctx.getId() + "|" + ctx.getNonce()).getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(aad, "getBytes(...)");
            c.updateAAD(aad);
            byte[] arrDoFinal = c.doFinal(ArraysKt.copyOfRange(packed, 12, packed.length));
            Intrinsics.checkNotNullExpressionValue(arrDoFinal, "doFinal(...)");
            String json = new String(arrDoFinal, Charsets.UTF_8);
            // Plain substring check for "_n":"<nonce>" with no whitespace allowed around the
            // colon; it ties the reply to this request.
            return StringsKt.contains(json, "\"_n\":\"" + ctx.getNonce() + "\"", false) ? json : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Affects every later request from any caller, since the field is static.
     */
    public final void setClockSkew(long j) {
        clockSkew = j;
    }

    /**
     * Lowercase hex of the SHA-256 digest, always 64 characters.
     */
    public final String sha256Hex(byte[] b) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(b, "b");
        byte[] arrDigest = MessageDigest.getInstance("SHA-256").digest(b);
        Intrinsics.checkNotNullExpressionValue(arrDigest, "digest(...)");
        return toHex(arrDigest);
    }
}
