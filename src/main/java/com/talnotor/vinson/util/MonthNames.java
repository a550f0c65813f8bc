/*
 * Returns the full Dutch name of a month numbered from 1, so 1 gives "januari".
 */
package com.talnotor.vinson.util;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class MonthNames {
	public static String getMonthName(int month) {
		DateFormatSymbols dfs = DateFormatSymbols.getInstance(new Locale("nl"));
		return dfs.getMonths()[month - 1];
	}
}
