package com.talnotor.vinson.holders;

public class AdInfo {

    public String name;
    public String url;
    public String type;
    public String label;

    /**
     * labelName is stored in the label field. No argument is checked for null.
     */
    public AdInfo(String name, String url, String type, String labelName) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.label = labelName;
    }
}
