/*
 * Derives device identifiers from the ANDROID_ID setting. The ID is prefixed with "v4k-", hashed
 * with SHA-256, and the leading digest bytes are formatted as a code or as a colon-separated
 * address. If the setting is null it becomes "0", so all such devices get identical values.
 */
package app.core;

import kotlin.text.Charsets;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public final class DeviceIds {
    public static final DeviceIds instance = new DeviceIds();

    private DeviceIds() {}

    private static byte[] getAndroidIdDigest(Context c) {
        try {
            String aid = Settings.Secure.getString(c.getContentResolver(), "android_id");
            if (aid == null) aid = "0";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String input = "v4k-" + aid;
            byte[] digest = md.digest(input.getBytes(Charsets.UTF_8));
            return digest;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final String getDeviceCode(Context c) {
        byte[] digest = getAndroidIdDigest(c);
        // Formatting a Byte with %02X gives its unsigned value, so a digest byte of -1 prints as
        // FF and each byte yields two characters.
        String result = String.format("AP4K-%02X%02X%02X%02X", new Object[]{
                Byte.valueOf(digest[0]), Byte.valueOf(digest[1]), Byte.valueOf(digest[2]), Byte.valueOf(digest[3]) });
        return result;
    }

    /**
     * Only the first three digest bytes follow the fixed prefix, and they are the same bytes that
     * start the device code.
     */
    public static final String getMacAddress(Context c) {
        byte[] digest = getAndroidIdDigest(c);
        String result = String.format("00:1A:79:%02X:%02X:%02X", new Object[]{
                Byte.valueOf(digest[0]), Byte.valueOf(digest[1]), Byte.valueOf(digest[2]) });
        return result;
    }

    /**
     * Returns the same prefixed string that getAndroidIdDigest hashes, before hashing.
     */
    public static final String getAndroidIdToken(Context c) {
        String aid = Settings.Secure.getString(c.getContentResolver(), "android_id");
        if (aid == null) aid = "0";
        return "v4k-" + aid;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
