/*
 * Declares a callback that receives requested permission names and their integer grant results.
 */
package com.gigya.socialize.android.callbacks;

public interface PermissionResultListener {
    void onPermissionResult(String[] permissions, int[] grantResults);
}
