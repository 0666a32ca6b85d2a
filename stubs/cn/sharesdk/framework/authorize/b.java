// Stand-in for the framework that loads the plug-in: the base of a sign-in page's WebViewClient.
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public class b extends WebViewClient {
	/** The sign-in page. */
	protected g a;
	/** The redirect URI that ends the sign-in. */
	protected String b_3;
	protected AuthorizeListener c_2;

	public b(g page) {
		a = page;
		b_3 = page.a().getRedirectUri();
		c_2 = page.a().getAuthorizeListener();
	}
}
