/*
 * Supplies the fourth decoded text of StringVault. invoke passes two fixed int arrays to
 * StringVault.decode, which joins and decrypts them. The lazy holder in StringVault keeps the
 * resulting string after the first successful run.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FourthTextLoader extends Lambda<String> implements Function0<String> {
    public static final FourthTextLoader INSTANCE = new FourthTextLoader();

    FourthTextLoader() {
        super(0);
    }

    @Override
    public final String invoke() {
        StringVault stringVault = StringVault.INSTANCE;
        return StringVault.decode(stringVault, new int[]{141, 136, 222, 63, 88, 204, 115, 102, 1, 4, 43, 6, 87, 236, 108, 25, 230, 130, 129, 28, 179, 95}, new int[]{57, 241, 60, 170, 31, 178, 10, 58, 56, 215, 23, 246, 194, 59, 115, 127, 102, 79, 31, 31, 30, 246, 13});
    }
}
