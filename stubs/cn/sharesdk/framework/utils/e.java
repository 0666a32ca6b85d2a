// Stand-in for the framework that loads the plug-in: its log.
package cn.sharesdk.framework.utils;

import android.util.Log;

public class e {
	public static final String TAG = "framework";

	public static void b(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	public static void b(Throwable t) {
		Log.w(TAG, t);
	}
}
