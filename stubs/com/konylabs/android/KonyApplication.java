// Stand-in for the VoltMX runtime (not published): only what the media libraries call.
package com.konylabs.android;

import android.util.Log;

public class KonyApplication {
	private static final Logger logger = new Logger();

	/** The runtime's logger; both of its calls write to android.util.Log. */
	public static final class Logger {
		public void log(int level, String tag, String message) {
			Log.println(level == 0 ? Log.DEBUG : Log.INFO, tag, message);
		}

		public void c(int level, String tag, String message) {
			log(level, tag, message);
		}
	}

	public static Logger getKonyLoggerInstance() {
		return logger;
	}
}
