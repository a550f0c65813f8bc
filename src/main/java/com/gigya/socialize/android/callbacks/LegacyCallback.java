/*
 * Declares an empty, deprecated marker interface with no methods.
 */
package com.gigya.socialize.android.callbacks;

@Deprecated
public interface LegacyCallback {
}
