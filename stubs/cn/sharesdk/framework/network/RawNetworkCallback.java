// Stand-in for the framework that loads the plug-in: takes a response's stream.
package cn.sharesdk.framework.network;

import java.io.InputStream;

public interface RawNetworkCallback {
	void onResponse(InputStream is);
}
