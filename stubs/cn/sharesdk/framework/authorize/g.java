// Stand-in for the framework that loads the plug-in: the sign-in page, a WebView that loads the
// helper's authorize URL.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.h;

public class g extends Activity {
	/** The helper whose sign-in page is still to be built; the page takes it over. */
	public static volatile h helper;
	private h pageHelper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageHelper = helper;
		helper = null;
		final WebView web = new WebView(this);
		web.setWebViewClient(pageHelper.getAuthorizeWebviewClient(this));
		setContentView(web);
		new Thread(() -> {
			final String url = pageHelper.getAuthorizeUrl();
			runOnUiThread(() -> {
				if (url != null) {
					web.loadUrl(url);
					return;
				}
				AuthorizeListener listener = pageHelper.getAuthorizeListener();
				if (listener != null) {
					listener.onError(new Throwable("no authorize url"));
				}
				finish();
			});
		}).start();
	}

	public void onBackPressed() {
		AuthorizeListener listener = pageHelper.getAuthorizeListener();
		if (listener != null) {
			listener.onCancel();
		}
		finish();
	}

	public h a() {
		return pageHelper;
	}
}
