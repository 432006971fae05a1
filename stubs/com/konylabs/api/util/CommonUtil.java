// Stand-in for the VoltMX runtime (not published): the helpers that the media libraries call.
package com.konylabs.api.util;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtil {
	/** Gives a script number (a Number, or a String that parses as one) as a Double, else null. */
	public static Object convert(Object value, int type) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof String) {
			try {
				return Double.valueOf((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Closes quietly; takes null. */
	public static void a(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/** Milliseconds to whole seconds. */
	public static int fH(int milliseconds) {
		return milliseconds / 1000;
	}

	/** Seconds to milliseconds. */
	public static int fG(int seconds) {
		return seconds * 1000;
	}
}
