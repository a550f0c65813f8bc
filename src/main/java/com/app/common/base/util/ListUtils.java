/*
 * Generic shortcuts that return a new, empty ArrayList or HashMap, with the element types inferred
 * at each call site.
 */
package com.app.common.base.util;

import java.util.ArrayList;
import java.util.HashMap;

public class ListUtils {

    public static <T> ArrayList<T> newList() {
        return new ArrayList<T>();
    }

    public static <K, V> HashMap<K, V> newMap() {
        return new HashMap<K, V>();
    }
}
