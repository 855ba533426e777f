/*
 * Static helpers for byte-to-hex text, splitting and joining 16-bit values, showing Toasts,
 * null-tolerant comparison of strings and byte arrays, and density-based dp-to-pixel conversion.
 */
package com.zalrirel.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.Toast;

public class AndroidUtils {
	
	/**
	 * 바이트를 Hex 스트링으로 변환
	 * ngb <- 0xab 이라고 할 때 0xab를 "AB" 스트링으로 변환
	 */
	public static String byteToHex(byte b) {
	    // toUnsigned stops a negative byte from sign-extending, so -1 becomes 255 and prints as
	    // "FF".
	    return String.format("%02X", toUnsigned(b)).toUpperCase();
	}

	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (int i = 0; i < bytes.length; i++) {
			// Bytes are separated by single spaces with none after the last, so {1, -1} gives "[01
			// FF]" and an empty array gives "[]".
			builder.append(byteToHex(bytes[i])).append(i < bytes.length - 1 ? " " : "");
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * 전달된 바이트 두개로 숫자를 만들어 낸다.
	 * 
	 * @param b1	Hight byte
	 * @param b2	Low byte
	 */
	public static short bytesToShort(byte b1, byte b2) {
		// b1 is sign-extended, so the sign of the high byte carries into the result, while b2 is
		// masked to 0..255; (0x12, 0xFF) gives 0x12FF and (0xFF, 0x00) gives -256.
		return (short)((b1 << 8) + (b2 & 0xFF));
	}
	
	public static void showToast(Context context, int resId) {
		showToast(context, resId, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}
	
	public static void showToast(Context context, CharSequence text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(Context context, CharSequence text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
	
	public static boolean equalsNullSafe(String str1, String str2) {
		if(str1 == null) {
			return str2 == null;
		} else {
			return str1.equals(str2);
		}
	}
	
	public static boolean equalsBytes(byte[] bytes1, byte[] bytes2) {
		if (bytes1 == bytes2) {
			return true;
		}
		// After the identity check, exactly one null array means the arrays are unequal; two nulls
		// have already returned true.
		if ((bytes1 == null && bytes2 != null) || (bytes1 != null && bytes2 == null))
			return false;
		if (bytes1.length != bytes2.length)
			return false;
		for (int i = 0; i < bytes1.length; i++) {
			if (bytes1[i] != bytes2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Short 값의 하위 바이트를 반환
	 * 0xabcd 이라고 할 때 0xcd
	 */
	public static byte shortToByte(short s) {
		return (byte)(s & 0xFF);
	}

	/**
	 * Short 값의 상위 바이트를 반환
	 * 0xabcd 이라고 할 때 0xab
	 */
	public static byte highByte(short s) {
		// The cast keeps only the low 8 bits of the shifted value, so 0xABCD yields 0xAB whatever
		// the sign.
		return (byte)(s >> 8);
	}

	public static int dpToPx(int dp)
	{
		// Uses the system display metrics, so no Context is needed, and the fraction is truncated:
		// 3 dp at density 1.5 gives 4.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static String colorToString(int color)
	{
		return "Color[" + Color.alpha(color) + ", " + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + "]";
	}
	
	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	public static int combineBytes(byte highByte, byte lowByte) {
		// Unlike bytesToShort, both bytes are masked, so the result is always 0..65535; (0xFF,
		// 0x00) gives 65280.
		return (highByte & 0xFF) << 8 | (lowByte & 0xFF);
	}

	public static boolean isAllFF(byte[] array) {
		for (byte value : array) {
			// -1 is the signed value of 0xFF, and an empty array returns true.
			if (value != -1) {
				return false;
			}
		}
		return true;
	}
}
