/*
 * Supplies the third decoded text of StringVault. invoke passes two fixed int arrays to
 * StringVault.decode, which joins them in order and decrypts the result. The lazy holder in
 * StringVault runs this once and keeps the string.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ThirdTextLoader extends Lambda<String> implements Function0<String> {
    public static final ThirdTextLoader INSTANCE = new ThirdTextLoader();

    ThirdTextLoader() {
        super(0);
    }

    @Override
    public final String invoke() {
        StringVault stringVault = StringVault.INSTANCE;
        return StringVault.decode(stringVault, new int[]{141, 136, 222, 63, 88, 204, 115, 102, 0, 12, 118, 2, 93, 173, 108, 70}, new int[]{252, 218, 213, 77, 235, 4, 104, 164, 100, 181, 71, 175, 27, 42, 57, 136});
    }
}
