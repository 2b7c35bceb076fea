/*
 * Derives stable per-device identifiers from the Android secure ID. getDeviceId returns the
 * prefixed ID as text. getAp4kCode and getMacAddress both hash that same prefixed text with
 * SHA-256 and print its leading bytes as hex, so all three values change together if the secure ID
 * changes.
 */
package app.core;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.text.Charsets;

public final class DeviceIdentity {
    public static final DeviceIdentity INSTANCE = new DeviceIdentity();

    private DeviceIdentity() {
    }

    private static final byte[] hashDeviceId(Context c) {
        try {
            String id = Settings.Secure.getString(c.getContentResolver(), "android_id");
            // A device without a secure ID is treated as ID "0", so every such device gets the
            // same derived values.
            if (id == null) {
                id = "0";
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = ("v4k-" + id).getBytes(Charsets.UTF_8);
            byte[] hash = digest.digest(bytes);
            return hash;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static final String getDeviceId(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), "android_id");
        if (id == null) {
            id = "0";
        }
        return "v4k-" + id;
    }

    public static final String getAp4kCode(Context c) {
        byte[] hash = hashDeviceId(c);
        // The first four hash bytes become eight upper-case hex digits; %02X prints a Byte in
        // unsigned form, so a byte of -1 gives FF.
        String code = String.format("AP4K-%02X%02X%02X%02X", Arrays.copyOf(new Object[]{Byte.valueOf(hash[0]), Byte.valueOf(hash[1]), Byte.valueOf(hash[2]), Byte.valueOf(hash[3])}, 4));
        return code;
    }

    public static final String getMacAddress(Context c) {
        byte[] hash = hashDeviceId(c);
        // The first three octets are fixed, and only the last three vary; they are hash bytes 0 to
        // 2, the same bytes that open the AP4K code.
        String mac = String.format("00:1A:79:%02X:%02X:%02X", Arrays.copyOf(new Object[]{Byte.valueOf(hash[0]), Byte.valueOf(hash[1]), Byte.valueOf(hash[2])}, 3));
        return mac;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
