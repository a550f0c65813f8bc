/*
 * A menu entry with a class name, two name strings and a static id of DEFAULT or SETTINGS. The
 * three-argument constructor fills in DEFAULT.
 */
package com.talnotor.vinson.pojo;

public class VinsonMenuItem {
    public final static int DEFAULT = 0;
    public final static int SETTINGS =1;


    public String classname;

    public int staticId;
    public String normalName;
    public String downName;


    public VinsonMenuItem(String classname, String normalName, String downName){
        this(classname, normalName, downName, DEFAULT);
    }

    public VinsonMenuItem(String classname, String normalName, String downName, int staticId){
        this.classname = classname;
        this.staticId = staticId;
        this.normalName = normalName;

        this.downName = downName;
    }
}
