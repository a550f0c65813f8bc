package com.gigya.socialize.android.fingerprint;

/**
 * Receives the results of a FingerprintHelper.
 */
public interface FingerprintListener {
}
