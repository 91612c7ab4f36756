/*
 * Each level passes tag and message on unchanged, except that a null message reaches
 * android.util.Log as the text "null" through String.valueOf.
 */
package de.obvatia.utils;

import de.obvatia.classes.Constants;

/**
 * Logs through android.util.Log while Constants.debug is set.
 */
public class Log {

	public static void i(String tag, String msg) {
		if (Constants.debug) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (Constants.debug) android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (Constants.debug) android.util.Log.e(tag, String.valueOf(msg));
	}
}
