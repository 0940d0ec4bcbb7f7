package com.torvetia.app.sdk;

import android.util.Log;

/**
 * The SDK's logger: a level letter (V, D, I, W, E) and a String.format message with its arguments.
 */
class SdkLogger {

	private final String tag;

	public SdkLogger(String tag) {
		this.tag = tag;
	}

	public void log(char level, String format, Object[] args) {
		Log.println(priority(level), tag, String.format(format, args));
	}

	public void logError(Exception e, char level, String format, Object[] args) {
		Log.println(priority(level), tag, String.format(format, args) + "\n" + Log.getStackTraceString(e));
	}

	private static int priority(char level) {
		switch (level) {
			case 'V': return Log.VERBOSE;
			case 'D': return Log.DEBUG;
			case 'I': return Log.INFO;
			case 'W': return Log.WARN;
			// Any other letter, lowercase ones included, logs at ERROR.
			default: return Log.ERROR;
		}
	}
}
