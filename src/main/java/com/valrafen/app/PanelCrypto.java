/*
 * Encrypts request JSON with AES-GCM and decrypts and checks the matching response, using keys
 * derived by HMAC-SHA256 from one lazily built 32-byte secret. encryptRequest derives a key from
 * the device id, adds a random hex nonce and a timestamp shifted by the shared timeOffset, and
 * returns the JSON body together with a RequestContext. The caller must keep that context and pass
 * it to decryptResponse. decryptResponse derives the response key from the same id and nonce and
 * accepts only plaintext that echoes the nonce. The base64url helpers build and read the
 * IV-plus-ciphertext payload without padding.
 */
package com.valrafen.app;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PanelCrypto {
    public static final PanelCrypto instance = new PanelCrypto();
    // Four masked parts of the HMAC key (placeholder values).
    private static final int[] maskOne = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] maskTwo = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] maskThree = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] maskFour = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Built once, on the first getKey call, by KeyBuilder; Kotlin's default lazy mode synchronizes
     * that first computation across threads.
     */
    private static final Lazy keyBytes = LazyKt.lazy(KeyBuilder.instance);
    /**
     * One shared generator supplies both the 12-byte nonce and the 12-byte IV of every request.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Counted in seconds because it is added to a seconds timestamp; for example ts 1000 with
     * offset -5 sends and authenticates t=995.
     */
    private static volatile long timeOffset;

    // Joins the four parts and unmasks them into the 32-byte key.
    static final class KeyBuilder extends Lambda implements Function0 {
        public static final KeyBuilder instance = new KeyBuilder();
        KeyBuilder() { super(0); }
        @Override
        public final byte[] invoke() {
            // The concatenation order fixes which position each value lands in, and the position
            // feeds the unmasking below; four arrays of 8 give 32 entries.
            int[] mixed = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(maskOne, maskTwo), maskThree), maskFour);
            byte[] out = new byte[mixed.length];
            for (int i = 0; i < out.length; i++) {
                // Each entry is XORed with a position-dependent term and a constant, for example
                // 48 at i=1. Only the low 8 bits survive the byte cast, so terms above 255 such as
                // 1158 at i=31 still work.
                out[i] = (byte) (mixed[i] ^ (i * 37 + 11) ^ 0xA5);
            }
            return out;
        }
    }

    /**
     * Holds the device id and nonce of one request; both are needed again to derive the response
     * key, rebuild the response AAD and check the echoed nonce.
     */
    public static final class RequestContext {
        private final String id;
        private final String nonce;
        public RequestContext(String id, String nonce) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(nonce, "nonce");
            this.id = id;
            this.nonce = nonce;
        }
        public final String getId() { return id; }
        public final String getNonce() { return nonce; }
    }

    /**
     * The JSON string to send, paired with the context to keep for decrypting the reply.
     */
    public static final class EncryptedRequest {
        private final String body;
        private final RequestContext ctx;
        public EncryptedRequest(String body, RequestContext ctx) {
            Intrinsics.checkNotNullParameter(body, "body");
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            this.body = body;
            this.ctx = ctx;
        }
        public final String getBody() { return body; }
        public final RequestContext getCtx() { return ctx; }
    }

    private PanelCrypto() {}

    private static byte[] getKey() {
        return (byte[]) keyBytes.getValue();
    }

    private static String toHex(byte[] b) throws IOException {
        // Empty separator, prefix and postfix with limit -1 join every byte as two hex digits, so
        // 12 bytes become 24 characters.
        return ArraysKt.joinToString(b, "", "", "", -1, "...", HexFormatter.instance);
    }

    static final class HexFormatter extends Lambda implements Function1 {
        public static final HexFormatter instance = new HexFormatter();
        HexFormatter() { super(1); }
        @Override
        public Object invoke(Object obj) {
            return formatByte(((Number) obj).byteValue());
        }
        public final CharSequence formatByte(byte b) {
            // For a Byte argument, %x prints the unsigned value, so -1 becomes "ff" and every byte
            // yields exactly two lowercase digits.
            String h = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
            Intrinsics.checkNotNullExpressionValue(h, "format(...)");
            return h;
        }
    }

    private static byte[] hmacSha256(String s) throws InvalidKeyException, NoSuchAlgorithmException {
        // A new Mac per call avoids sharing Mac state between threads; the 32-byte result is used
        // directly as an AES-256 key.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(getKey(), "HmacSHA256"));
        byte[] bytes = s.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] r = mac.doFinal(bytes);
        Intrinsics.checkNotNullExpressionValue(r, "doFinal(...)");
        return r;
    }

    public static final String sha256Hex(byte[] b) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(b, "b");
        // Returns 64 lowercase hex characters for any input, including an empty array.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] dig = digest.digest(b);
        Intrinsics.checkNotNullExpressionValue(dig, "digest(...)");
        return toHex(dig);
    }

    // URL-safe base64 without padding; null when a character is outside the alphabet.
    public static final byte[] base64UrlDecode(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        Intrinsics.checkNotNullParameter(s, "s");
        // Four characters carry three bytes, so this is the expected output size.
        ByteArrayOutputStream out = new ByteArrayOutputStream((s.length() * 3) / 4);
        int val = 0;
        int valb = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int idx = StringsKt.indexOf(alphabet, c, 0, false);
            // '=' padding and the standard '+' and '/' are outside this alphabet, so such input
            // yields null instead of bytes.
            if (idx < 0) return null;
            // Bits collect six at a time and a byte is emitted once eight are pending. Leftover
            // bits at the end are dropped, so "QQ" gives 12 bits and one byte 0x41.
            val = (val << 6) | idx;
            valb += 6;
            if (valb >= 8) {
                valb -= 8;
                out.write((val >> valb) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    public static final String base64UrlEncode(byte[] d) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        Intrinsics.checkNotNullParameter(d, "d");
        // Matches the unpadded length: 4 characters per 3 bytes, rounded up.
        StringBuilder result = new StringBuilder((d.length * 4 + 2) / 3);
        int i = 0;
        while (i < d.length) {
            int b0 = d[i] & 0xFF;
            // Missing trailing bytes count as zero so the shared character formulas still work on
            // a short final group.
            int b1 = (i + 1 < d.length) ? (d[i + 1] & 0xFF) : 0;
            int b2 = (i + 2 < d.length) ? (d[i + 2] & 0xFF) : 0;
            result.append(alphabet.charAt(b0 >> 2));
            result.append(alphabet.charAt(((b0 & 3) << 4) | (b1 >> 4)));
            // A final group of 1 byte yields 2 characters and one of 2 bytes yields 3, so [0x41]
            // encodes to "QQ" with no '=' added.
            if (i + 1 < d.length) result.append(alphabet.charAt(((b1 & 15) << 2) | (b2 >> 6)));
            if (i + 2 < d.length) result.append(alphabet.charAt(b2 & 63));
            i += 3;
        }
        String s = result.toString();
        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
        return s;
    }

    // Decrypts a v2 response; null unless it carries the request's nonce.
    public static final String decryptResponse(String raw, RequestContext ctx) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            // Reads the "d" value by pattern rather than by parsing JSON; only base64url
            // characters can match.
            MatchResult dField = new Regex("\"d\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"").find(raw, 0);
            byte[] blob = null;
            // A "v":2 anywhere in the text is enough; without it the blob stays null and the
            // method returns null.
            if (dField != null && new Regex("\"v\"\\s*:\\s*2").containsMatchIn(raw)) {
                blob = base64UrlDecode((String) dField.getGroupValues().get(1));
            }
            // 12 IV bytes plus the 16-byte tag make 28, so at least one byte of ciphertext is
            // required.
            if (blob == null || blob.length < 29) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key depends on this request's id and nonce, so a reply decrypts only with the
            // context of the request it answers.
            SecretKeySpec keySpec = new SecretKeySpec(hmacSha256("res|" + ctx.getId() + "|" + ctx.getNonce()), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, ArraysKt.copyOfRange(blob, 0, 12)));
            String info = "v2r|" + ctx.getId() + "|" + ctx.getNonce();
            byte[] infoBytes = info.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(infoBytes, "getBytes(...)");
            // The AAD must match the sender's "v2r|id|nonce" exactly, otherwise doFinal throws on
            // tag mismatch and the catch returns null.
            cipher.updateAAD(infoBytes);
            byte[] decrypted = cipher.doFinal(ArraysKt.copyOfRange(blob, 12, blob.length));
            Intrinsics.checkNotNullExpressionValue(decrypted, "doFinal(...)");
            String s = new String(decrypted, Charsets.UTF_8);
            // A plain substring test, so the nonce must appear in the compact form "_n":"nonce"
            // with no spaces.
            String match = "\"_n\":\"" + ctx.getNonce() + "\"";
            if (StringsKt.contains(s, match, false)) {
                return s;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Builds the v2 request body: AES-GCM over the JSON, IV prepended, base64url encoded.
    public static final EncryptedRequest encryptRequest(String deviceId, String json, long ts) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(json, "json");
        {
            // 12 random bytes give a 24-character hex nonce, sent as "n", bound into the AAD and
            // returned in the context.
            byte[] temp = new byte[12];
            random.nextBytes(temp);
            String sha20 = toHex(temp);
            long tsx = ts + timeOffset;
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(hmacSha256("req|" + deviceId), "AES");
            // Mode 1 is Cipher.ENCRYPT_MODE; the 128-bit tag length must match the
            // GCMParameterSpec used for decryption.
            cipher.init(1, keySpec, new GCMParameterSpec(128, iv));
            // The id, shifted timestamp and nonce sent in clear are authenticated here, so
            // changing any of them in the body breaks the tag check.
            String info = "v2|" + deviceId + "|" + tsx + "|" + sha20;
            byte[] infoBytes = info.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(infoBytes, "getBytes(...)");
            cipher.updateAAD(infoBytes);
            byte[] jsonBytes = json.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(jsonBytes, "getBytes(...)");
            // Java's GCM appends the 16-byte tag to the ciphertext.
            byte[] cipherText = cipher.doFinal(jsonBytes);
            // Backslashes are escaped before quotes; the reverse order would double the backslash
            // added for each quote.
            String escId = StringsKt.replace(StringsKt.replace(deviceId, "\\", "\\\\", false), "\"", "\\\"", false);
            // IV first, then ciphertext and tag, the same layout decryptResponse splits at byte
            // 12.
            byte[] body = ArraysKt.plus(iv, cipherText);
            String encoded = base64UrlEncode(body);
            // Nonce and payload are hex and base64url and the timestamp is numeric, so only the
            // device id needs escaping.
            String requestBody = "{\"v\":2,\"i\":\"" + escId + "\",\"t\":" + tsx + ",\"n\":\"" + sha20 + "\",\"d\":\"" + encoded + "\"}";
            // The context keeps the unescaped id, because key derivation and the AAD use the raw
            // string.
            return new EncryptedRequest(requestBody, new RequestContext(deviceId, sha20));
        }
    }

    // Uses the current time in seconds when the timestamp bit (4) of mask is set.
    public static EncryptedRequest encryptRequest$default(PanelCrypto crypto, String deviceId, String json, long timestamp, int mask, Object unused) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Other mask bits are ignored; timeOffset is still added inside encryptRequest.
        if ((mask & 4) != 0) {
            timestamp = System.currentTimeMillis() / 1000;
        }
        return crypto.encryptRequest(deviceId, json, timestamp);
    }

    /**
     * Affects every later encryptRequest on any thread through the volatile field.
     */
    public static final void setTimeOffset(long offset) {
        timeOffset = offset;
    }
}
