/*
 * One keyed language entry with a string value, a URL value and a data type.
 */
package com.talnotor.vinson.pojo;

public class LanguageValue {
    public String Key;
    public String StringValue;
    public String UrlValue;
    public int Datatype;
}
