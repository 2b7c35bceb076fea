/*
 * Reads the app's first signing certificate through the API that fits the running platform level,
 * hashes its bytes with PanelCrypto.sha256Hex, and returns an empty string whenever any step
 * fails.
 */
package app.core;

import com.valrafen.app.PanelCrypto;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

public final class SignatureHelper {
    public static final SignatureHelper INSTANCE = new SignatureHelper();

    private SignatureHelper() {
    }

    public static final String getSignatureHash(Context c) {
        byte[] ba;
        Intrinsics.checkNotNullParameter(c, "c");
        try {
            PackageManager pm = c.getPackageManager();
            // SigningInfo exists from API 28 on; older releases only expose the deprecated
            // signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                // 134217728 = PackageManager.GET_SIGNING_CERTIFICATES
                PackageInfo pkgInfo = pm.getPackageInfo(c.getPackageName(), 134217728);
                SigningInfo signingInfo = pkgInfo.signingInfo;
                Intrinsics.checkNotNull(signingInfo);
                // Only the first signer is hashed; an empty array throws, which ends in the empty
                // result.
                Signature sig = signingInfo.getApkContentsSigners()[0];
                ba = sig.toByteArray();
                Intrinsics.checkNotNull(ba);
            } else {
                // 64 = PackageManager.GET_SIGNATURES
                PackageInfo pkgInfo2 = pm.getPackageInfo(c.getPackageName(), 64);
                Signature sig2 = pkgInfo2.signatures[0];
                ba = sig2.toByteArray();
                Intrinsics.checkNotNull(ba);
            }
            return PanelCrypto.instance.sha256Hex(ba);
        } catch (Throwable th) {
            return "";
        }
    }
}
