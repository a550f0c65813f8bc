/*
 * Pairs a key and its update time with a map of string values.
 */
package com.talnotor.vinson.pojo;

import java.util.Map;

public class ConfigValue {
	public String UpdatedTime;
	public String Key;
	public Map<String, String> Value;
}
