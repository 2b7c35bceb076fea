/*
 * Zero-argument function that StringVault wraps in a lazy holder. On first use it decodes one
 * stored text by passing two fixed int arrays to StringVault.decode, which joins them in this
 * order and decrypts the result.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FirstTextLoader extends Lambda<String> implements Function0<String> {
    public static final FirstTextLoader INSTANCE = new FirstTextLoader();

    FirstTextLoader() {
        super(0);
    }

    @Override
    public final String invoke() {
        StringVault stringVault = StringVault.INSTANCE;
        return StringVault.decode(stringVault, new int[]{141, 136, 222, 63, 88, 204, 115, 102, 22, 1, 58, 31, 84, 227}, new int[]{33, 0, 229, 130, 151, 31, 180, 85, 50, 243, 126, 226, 17, 175});
    }
}
