/*
 * Returns the stored "uuid" preference with its hyphens removed; when the preference is absent, or
 * on any exception, "1234" is returned instead.
 */
package com.tealium.library;

public class TealiumEx {
    public static String getUUID() {
        String uuid;
        try {
            uuid = Tealium.getInstance().preferences.getString("uuid", "1234");
        } catch (Exception e) {
            return "1234";
        }
        return uuid.replace("-", "");
    }
}
