package com.zaltavik.analysis.strings;

/**
 * Stand-in so that the obfuscated string tables compile. It decodes nothing: every call gives an
 * empty string. No code of the SDK reads those tables.
 */
public final class StringDecoder {

	private StringDecoder() {
	}

	public static String decode(int[] data, int key) {
		return "";
	}
}
