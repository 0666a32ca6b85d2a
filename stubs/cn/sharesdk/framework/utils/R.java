// Stand-in for the framework that loads the plug-in: URL query text to a Bundle.
package cn.sharesdk.framework.utils;

import android.os.Bundle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class R {
	public static Bundle decodeUrl(String query) {
		Bundle values = new Bundle();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.putString(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	public static Bundle urlToBundle(String url) {
		int query = url.indexOf('?');
		return decodeUrl(query < 0 ? null : url.substring(query + 1));
	}
}
