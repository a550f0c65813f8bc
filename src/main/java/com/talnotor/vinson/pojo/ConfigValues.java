/*
 * Holds a list of ConfigValue entries as one object.
 */
package com.talnotor.vinson.pojo;

import java.util.List;

public class ConfigValues {
    public List<ConfigValue> ConfigValueList;
}
