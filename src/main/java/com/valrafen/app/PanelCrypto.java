package com.valrafen.app;

import I0.Function0;
import I0.Function1;
import J0.Intrinsics;
import J0.Lambda;
import O0.Charsets;
import O0.MatchResult;
import O0.Regex;
import O0.StringsKt;
import x0.Lazy;
import x0.LazyKt;
import y0.ArraysKt;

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

/**
 * The HMAC key is built from the four masks below, and the request and response keys are derived
 * from it, so changing any mask entry breaks decryption of both.
 */
public final class PanelCrypto {
    public static final PanelCrypto instance = new PanelCrypto();
    // Four masked parts of the HMAC key (placeholder values).
    private static final int[] maskOne = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] maskTwo = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] maskThree = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] maskFour = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final Lazy keyBytes = LazyKt.a(KeyBuilder.instance);
    private static final SecureRandom random = new SecureRandom();
    private static volatile long timeOffset;

    // Joins the four parts and unmasks them into the 32-byte key.
    static final class KeyBuilder extends Lambda implements Function0 {
        public static final KeyBuilder instance = new KeyBuilder();
        KeyBuilder() { super(0); }
        @Override
        public final byte[] b() {
            // Each output byte keeps only the low 8 bits after the cast. The index mask for i = 0
            // is 11 ^ 0xA5 = 0xAE, and for i = 1 it is 48 ^ 0xA5 = 0x95.
            int[] mixed = ArraysKt.f(ArraysKt.f(ArraysKt.f(maskOne, maskTwo), maskThree), maskFour);
            byte[] out = new byte[mixed.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) (mixed[i] ^ (i * 37 + 11) ^ 0xA5);
            }
            return out;
        }
    }

    public static final class RequestContext {
        private final String id;
        private final String nonce;
        public RequestContext(String id, String nonce) {
            Intrinsics.e(id, "id");
            Intrinsics.e(nonce, "nonce");
            this.id = id;
            this.nonce = nonce;
        }
        public final String getId() { return id; }
        public final String getNonce() { return nonce; }
    }

    public static final class EncryptedRequest {
        private final String body;
        private final RequestContext ctx;
        public EncryptedRequest(String body, RequestContext ctx) {
            Intrinsics.e(body, "body");
            Intrinsics.e(ctx, "ctx");
            this.body = body;
            this.ctx = ctx;
        }
        public final String getBody() { return body; }
        public final RequestContext getCtx() { return ctx; }
    }

    private PanelCrypto() {}

    private byte[] getKey() {
        return (byte[]) keyBytes.getValue();
    }

    private String toHex(byte[] b) throws IOException {
        return ArraysKt.q(b, "", null, null, 0, null, HexFormatter.instance, 30, null);
    }

    static final class HexFormatter extends Lambda implements Function1 {
        public static final HexFormatter instance = new HexFormatter();
        HexFormatter() { super(1); }
        @Override
        public Object a(Object obj) {
            return formatByte(((Number) obj).byteValue());
        }
        public final CharSequence formatByte(byte b) {
            // Formatter adds 256 to a negative Byte, so -1 gives "ff". Every byte becomes exactly
            // two lowercase characters: 12 bytes give 24, and a SHA-256 digest gives 64.
            String h = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
            Intrinsics.d(h, "format(...)");
            return h;
        }
    }

    /**
     * The 32-byte HmacSHA256 output is used directly as an AES-256 key, so each label string gives
     * its own key.
     */
    private byte[] hmacSha256(String s) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(getKey(), "HmacSHA256"));
        byte[] bytes = s.getBytes(Charsets.b);
        Intrinsics.d(bytes, "getBytes(...)");
        byte[] r = mac.doFinal(bytes);
        Intrinsics.d(r, "doFinal(...)");
        return r;
    }

    public final String sha256Hex(byte[] b) throws IOException, NoSuchAlgorithmException {
        Intrinsics.e(b, "b");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] dig = digest.digest(b);
        Intrinsics.d(dig, "digest(...)");
        return toHex(dig);
    }

    // URL-safe base64 without padding; null when a character is outside the alphabet.
    public final byte[] base64UrlDecode(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        Intrinsics.e(s, "s");
        ByteArrayOutputStream out = new ByteArrayOutputStream((s.length() * 3) / 4);
        int val = 0;
        int valb = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int idx = StringsKt.y(alphabet, c, 0, false, 6, null);
            if (idx < 0) return null;
            // Old high bits overflow off the int, which does not matter because at most 13 low
            // bits are read.
            val = (val << 6) | idx;
            valb += 6;
            if (valb >= 8) {
                valb -= 8;
                out.write((val >> valb) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    public final String base64UrlEncode(byte[] d) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        Intrinsics.e(d, "d");
        // One input byte yields two characters, two bytes yield three, and three bytes yield four,
        // so this capacity is exact. For [0x01] it is 2 and the result is "AQ".
        StringBuilder result = new StringBuilder((d.length * 4 + 2) / 3);
        int i = 0;
        while (i < d.length) {
            int b0 = d[i] & 0xFF;
            int b1 = (i + 1 < d.length) ? (d[i + 1] & 0xFF) : 0;
            int b2 = (i + 2 < d.length) ? (d[i + 2] & 0xFF) : 0;
            result.append(alphabet.charAt(b0 >> 2));
            result.append(alphabet.charAt(((b0 & 3) << 4) | (b1 >> 4)));
            if (i + 1 < d.length) result.append(alphabet.charAt(((b1 & 15) << 2) | (b2 >> 6)));
            if (i + 2 < d.length) result.append(alphabet.charAt(b2 & 63));
            i += 3;
        }
        String s = result.toString();
        Intrinsics.d(s, "toString(...)");
        return s;
    }

    // Decrypts a v2 response; null unless it carries the request's nonce.
    public final String decryptResponse(String raw, RequestContext ctx) {
        Intrinsics.e(raw, "raw");
        Intrinsics.e(ctx, "ctx");
        try {
            MatchResult dField = Regex.c(new Regex("\"d\"\\s*:\\s*\"([A-Za-z0-9_-]+)\""), raw, 0, 2, null);
            byte[] blob = null;
            if (dField != null && new Regex("\"v\"\\s*:\\s*2").a(raw)) {
                blob = base64UrlDecode((String) dField.a().get(1));
            }
            // 29 is the 12-byte IV plus the 16-byte GCM tag plus at least one byte of payload.
            if (blob == null || blob.length < 29) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The id and nonce must match those of the request. Otherwise the tag check fails, the
            // exception is caught and null is returned.
            SecretKeySpec keySpec = new SecretKeySpec(hmacSha256("res|" + ctx.getId() + "|" + ctx.getNonce()), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, ArraysKt.c(blob, 0, 12)));
            String info = "v2r|" + ctx.getId() + "|" + ctx.getNonce();
            byte[] infoBytes = info.getBytes(Charsets.b);
            Intrinsics.d(infoBytes, "getBytes(...)");
            cipher.updateAAD(infoBytes);
            byte[] decrypted = cipher.doFinal(ArraysKt.c(blob, 12, blob.length));
            Intrinsics.d(decrypted, "doFinal(...)");
            String s = new String(decrypted, Charsets.b);
            // The match is literal, with no whitespace allowed around the colon.
            String match = "\"_n\":\"" + ctx.getNonce() + "\"";
            if (StringsKt.q(s, match, false, 2, null)) {
                return s;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Builds the v2 request body: AES-GCM over the JSON, IV prepended, base64url encoded.
    public final EncryptedRequest encryptRequest(String deviceId, String json, long ts) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.e(deviceId, "deviceId");
        Intrinsics.e(json, "json");
        {
            // These 12 random bytes become a 24-character hex nonce. It is sent as "n", bound into
            // the AAD and kept in the RequestContext for checking the response.
            byte[] temp = new byte[12];
            random.nextBytes(temp);
            String sha20 = toHex(temp);
            // The same adjusted timestamp goes into both the AAD and the "t" field, so the two
            // must stay identical.
            long tsx = ts + timeOffset;
            // A fresh IV is drawn on every call, because GCM must never reuse an IV under the same
            // key.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(hmacSha256("req|" + deviceId), "AES");
            cipher.init(1, keySpec, new GCMParameterSpec(128, iv));
            String info = "v2|" + deviceId + "|" + tsx + "|" + sha20;
            byte[] infoBytes = info.getBytes(Charsets.b);
            Intrinsics.d(infoBytes, "getBytes(...)");
            cipher.updateAAD(infoBytes);
            byte[] jsonBytes = json.getBytes(Charsets.b);
            Intrinsics.d(jsonBytes, "getBytes(...)");
            byte[] cipherText = cipher.doFinal(jsonBytes);
            // Backslashes are escaped before quotes. Reversing the order would double the
            // backslashes that the quote escaping adds. The AAD uses the raw id, which is what the
            // JSON string decodes back to.
            String escId = StringsKt.l(StringsKt.l(deviceId, "\\", "\\\\", false, 4, null), "\"", "\\\"", false, 4, null);
            // The body is the IV followed by the ciphertext and its 16-byte tag, which is the
            // layout decryptResponse splits at byte 12.
            byte[] body = ArraysKt.e(iv, cipherText);
            String encoded = base64UrlEncode(body);
            String requestBody = "{\"v\":2,\"i\":\"" + escId + "\",\"t\":" + tsx + ",\"n\":\"" + sha20 + "\",\"d\":\"" + encoded + "\"}";
            return new EncryptedRequest(requestBody, new RequestContext(deviceId, sha20));
        }
    }

    // Uses the current time in seconds when the timestamp bit (4) of mask is set.
    public static EncryptedRequest encryptRequest$default(PanelCrypto crypto, String deviceId, String json, long timestamp, int mask, Object unused) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // When the bit is set, any timestamp passed in is ignored. Other mask bits have no effect.
        if ((mask & 4) != 0) {
            timestamp = System.currentTimeMillis() / 1000;
        }
        return crypto.encryptRequest(deviceId, json, timestamp);
    }

    /**
     * The field is volatile so requests on other threads see the new offset. It is added in the
     * same unit as ts.
     */
    public final void setTimeOffset(long offset) {
        timeOffset = offset;
    }
}
