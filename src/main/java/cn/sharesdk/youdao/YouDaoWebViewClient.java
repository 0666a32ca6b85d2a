/*
 * Watches the authorization page for the redirect back to b_3. When it appears, it closes the
 * page, takes oauth_token and oauth_verifier from the URL, and exchanges them on a background
 * thread through YouDaoClient.getAccessToken. The decoded token reply, or any error, goes to c_2.
 * Both WebView hooks can see the same redirect, and handled makes sure it is processed only once.
 */
package cn.sharesdk.youdao;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.R;

/**
 * 有道云笔记授权页面的WebView处理类
 */
public class YouDaoWebViewClient extends b {
	private boolean handled;

    public YouDaoWebViewClient(g activity) {
		super(activity);
	}
    
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The prefix is compared as it stands here, but lowercased in shouldOverrideUrlLoading.
		if (url.startsWith(b_3)) {
			view.stopLoading();
			a.finish();
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}
    
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	if (url.startsWith(b_3.toLowerCase())) {
			view.stopLoading();
			a.finish();
			handleRedirect(url);
			return true;
		}
    	return super.shouldOverrideUrlLoading(view, url);
    }
    
    protected void handleRedirect(String url) {
    	if (handled) {
			return;
		}
		handled = true;
		
		// An "error" key in the redirect means authorization was refused, and the error and
		// message are joined as "error:message".
		Bundle values = R.urlToBundle(url);
		if (values.containsKey("error")) {
			String err = values.getString("error");
			err = err + ":" + values.getString("message");
			if (c_2 != null) {
				c_2.onError(new Throwable(err));
			}
			return;
		}
		
		// 提取token
		final String token = values.getString("oauth_token");
		final String verify = values.getString("oauth_verifier");
		
		// 根据token获取access token
		new Thread() {
			// The exchange runs off the calling thread, and any exception it throws is passed to
			// c_2.
			public void run() {
				YouDaoClient client = YouDaoClient.getInstance(a.a().getPlatform());
				try {
					String res = client.getAccessToken(token, verify);
					notifyResult(res);
				} catch (Throwable t) {
					if (c_2 != null) {
						c_2.onError(t);
					}
				}
			}
		}.start();
    }
    
    private void notifyResult(String res) {
    	// A successful reply holds oauth_token and oauth_token_secret, which YouDao.doAuthorize
    	// reads in its onComplete. An empty reply decodes to a Bundle with neither key.
    	Bundle values = R.decodeUrl(res);
		if (values.containsKey("error")) {
			String err = values.getString("error");
			err = err + ":" + values.getString("message");
			if (c_2 != null) {
				c_2.onError(new Throwable(err));
			}
			return ;
		}
		if (c_2 != null) {
			c_2.onComplete(values);
		}
    }
}
