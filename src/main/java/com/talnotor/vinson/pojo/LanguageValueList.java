/*
 * Holds language entries, a key-to-string map and their retrieval time. The constructor fills in
 * empty collections and an epoch time, so no field starts null.
 */
package com.talnotor.vinson.pojo;


import com.app.common.base.util.ListUtils;
import java.util.List;
import java.util.Map;

public class LanguageValueList {
    public List<LanguageValue> LanguageValueList;
    public String RetrievedTime;
    public Map<String, String> LanguageValues;

    public LanguageValueList() {
        LanguageValueList = ListUtils.newList();
        RetrievedTime = "1970-01-01T00:00:00.000";
        LanguageValues = ListUtils.newMap();
    }
}
