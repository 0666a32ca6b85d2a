// Stand-in for the framework that loads the plug-in: a platform's store, one SharedPreferences file
// per platform.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private final SharedPreferences prefs;

	PlatformDb(Context context, String platformName) {
		prefs = context.getSharedPreferences("platform_" + platformName, Context.MODE_PRIVATE);
	}

	public void putToken(String token) {
		put("token", token);
	}

	public String getToken() {
		return get("token");
	}

	public void putTokenSecret(String secret) {
		put("secret", secret);
	}

	public String getTokenSecret() {
		return get("secret");
	}

	public void putUserId(String userId) {
		put("userID", userId);
	}

	public String getUserId() {
		return get("userID");
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}
}
