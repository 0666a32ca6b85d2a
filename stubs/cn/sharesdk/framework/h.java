// Stand-in for the framework that loads the plug-in: the base of a platform's OAuth helper, which
// opens the sign-in page.
package cn.sharesdk.framework;

import android.content.Intent;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;

public abstract class h {
	private final Platform platform;
	private AuthorizeListener authorizeListener;

	public h(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}

	public AuthorizeListener getAuthorizeListener() {
		return authorizeListener;
	}

	protected int c() {
		return platform.getPlatformId();
	}

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();

	public abstract b getAuthorizeWebviewClient(g page);

	protected void b(AuthorizeListener listener) {
		authorizeListener = listener;
		g.helper = this;
		Intent intent = new Intent(platform.context, g.class);
		platform.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
