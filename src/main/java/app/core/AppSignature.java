/*
 * Computes a SHA-256 hex string of the app's first signing certificate, read through
 * PackageManager with the API suited to the platform level. It returns "" when any step throws.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.valrafen.app.PanelCrypto;

public final class AppSignature {

    public static final AppSignature instance = new AppSignature();

    private AppSignature() { }

    public final String getSignatureHash(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        String result;

        try {
            PackageManager pm = c.getPackageManager();
            byte[] sigBytes;
            // API 28 and up read signingInfo, and older levels read the signatures array. Each
            // call passes the flag that makes PackageInfo fill that field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 134217728);
                SigningInfo signingInfo = pi.signingInfo;
                Intrinsics.checkNotNull(signingInfo);
                // Only the first signer is hashed. A null signingInfo or an empty signer array
                // throws, and the catch then yields "".
                sigBytes = signingInfo.getApkContentsSigners()[0].toByteArray();
                Intrinsics.checkNotNull(sigBytes);
            } else {
                PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 64);
                Signature signature = pi.signatures[0];
                sigBytes = signature.toByteArray();
                Intrinsics.checkNotNull(sigBytes);
            }

            result = PanelCrypto.instance.sha256Hex(sigBytes);
        } catch (Throwable _ig) {
            result = "";
        }

        return result;
    }
}
