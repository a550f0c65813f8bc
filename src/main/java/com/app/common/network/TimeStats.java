/*
 * Global server clock readings in milliseconds, updated by BaseRequest under flag 4.
 */
package com.app.common.network;

public class TimeStats {
	public static long clockSkew;
	public static long lastServerTime;
}
