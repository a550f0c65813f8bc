/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders the 20-byte digest as 40 uppercase hex
 * characters, high nibble first.
 */
package com.app.common.base.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Utils {

  private static String TAG = "Sha1";
  
	public static String sha1(String input) {
		MessageDigest mDigest;
		byte[] result = null;
		try {
			mDigest = MessageDigest.getInstance("SHA-1");
			mDigest.reset();
			result = mDigest.digest(input.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
		  Log.e(TAG, "Unable to create SHA1 generator.", e);
		} catch (UnsupportedEncodingException e) {
		  Log.e(TAG, "Unable get UTF-8 decoder.", e);
		}
		
		return toHex(result);
	}

	public static String toHex(byte[] buf) {
		char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		char[] result = new char[2 * buf.length];
		for (int i = 0; i < buf.length; i++) {
			// Masking before the shift drops the sign bits a negative byte gains when promoted to
			// int; byte 0xA7 gives high 10 ('A') and low 7, so "A7".
			int low = buf[i] & 0x0f;
			int high = (buf[i] & 0xf0) >>> 4;
			result[2 * i] = DIGITS[high];
			result[2 * i + 1] = DIGITS[low];
		}

		return new String(result);
	}

}
