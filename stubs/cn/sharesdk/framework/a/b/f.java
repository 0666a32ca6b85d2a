// Stand-in for the framework that loads the plug-in: what a share hands to the share statistics.
package cn.sharesdk.framework.a.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {
	public static class a {
		/** The shared item's id on the platform. */
		public String a;
		/** The shared text. */
		public String b;
		/** The shared images' URLs. */
		public ArrayList<String> d = new ArrayList<String>();
		/** The platform's answer. */
		public HashMap<String, Object> g;
	}
}
