/*
 * Picks a random int in [min, max], both ends inclusive.
 */
package com.app.common.base.util;

import java.util.Random;

public class RandomUtils {
	public static final int randomInt(int min, int max) {
		Random r = new Random();
		return r.nextInt(max - min + 1) + min;
	}
}
