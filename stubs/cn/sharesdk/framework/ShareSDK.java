// Stand-in for the framework that loads the plug-in: the dev info that an app and the framework's
// configuration server hand in, and the log of API calls.
package cn.sharesdk.framework;

import cn.sharesdk.framework.utils.e;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, HashMap<String, Object>> devInfo = new HashMap<>();
	private static final HashMap<String, HashMap<String, Object>> networkDevInfo = new HashMap<>();

	public static void logApiEvent(String api, int platformId) {
		e.b("api %s, platform %d", api, platformId);
	}

	public static void setPlatformDevInfo(String name, HashMap<String, Object> info) {
		devInfo.put(name, info);
	}

	/** What the configuration server would send for the platform; null takes it back. */
	public static void setNetworkDevInfo(String name, HashMap<String, Object> info) {
		networkDevInfo.put(name, info);
	}

	/** The dev info handed in for the platform, from the app or from the network, or null. */
	static HashMap<String, Object> devInfo(String name, boolean network) {
		return (network ? networkDevInfo : devInfo).get(name);
	}
}
