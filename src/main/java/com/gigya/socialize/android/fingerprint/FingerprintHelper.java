/*
 * Keeps a fingerprint listener and manager, and looks up the platform fingerprint service for a
 * context, returning null when unavailable.
 */
package com.gigya.socialize.android.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import com.gigya.socialize.android.logging.GigyaLog;

public class FingerprintHelper {

    private FingerprintListener listener;
    private FingerprintManager fingerprintManager;

    /**
     * Stores both references as given, with no null checks.
     */
    public FingerprintHelper(FingerprintListener listener, FingerprintManager fingerprintManager) {
        this.listener = listener;
        this.fingerprintManager = fingerprintManager;
    }

    /**
     * Returns null below API level 23, where the fingerprint service constant is absent, or when
     * the lookup throws; the exception is logged, not rethrown.
     */
    public static FingerprintManager getSystemFingerprintManager(Context context) {
        GigyaLog.info("GigyaFingerprintManager","getSystemFingerprintManager");

        FingerprintManager mFingerprintManager = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            }
        } catch (Exception e) {
            GigyaLog.errorWithThrowable("GigyaFingerprintManager","Error: FingerprintManager is not supported " + Build.VERSION.SDK_INT, e);
        }
        return mFingerprintManager;
    }
}
