// Stand-in for the framework that loads the plug-in: how the sign-in ends.
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface AuthorizeListener {
	void onComplete(Bundle values);

	void onError(Throwable t);

	void onCancel();
}
