/*
 * Connects the share framework to the note service. It reads the app's keys, loads them into the
 * shared YouDaoClient singleton, runs authorization, and turns share, user-info and
 * custom-protocol calls into client requests whose results go to listener. Share, user-info and
 * custom-protocol calls only fetch the singleton and set nothing on it, so they depend on
 * doAuthorize or checkAuthorize having set its host, keys and token first. A response map that
 * holds an "error" key becomes a listener error built from its message and code. Follow, timeline
 * and friend-list actions are reported as cancelled.
 */
package cn.sharesdk.youdao;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.d;

import java.util.HashMap;

/**
 * 有道云笔记的分享平台类，支持分享笔记和自定义协议
 */
public class YouDao extends Platform {
	public static final String NAME = YouDao.class.getSimpleName();
	private String consumerKey;
	private String consumerSecret;
	private String redirectUri;
	/**
	 * After initDevInfo this holds the raw dev-info value; after setNetworkDevinfo it is either
	 * "product" or "sandbox". YouDaoClient.setHostType picks the sandbox host only for the exact
	 * string "sandbox".
	 */
	private String hostType;
	
	public YouDao(Context context) {
		super(context);
	}

	protected void initDevInfo(String name) {
		consumerKey = getDevinfo("ConsumerKey");
		consumerSecret = getDevinfo("ConsumerSecret");
		redirectUri = getDevinfo("RedirectUri");
		hostType = getDevinfo("HostType");
	}
	
	public int getPlatformId() {
		return 27;
	}
	
	public String getName() {
		return NAME;
	}
	
	public int getVersion() {
		return 1;
	}
	
	protected void setNetworkDevinfo() {
		hostType = getNetworkDevinfo("host_type", "HostType");
		// Only the value "1" counts as production once whitespace is trimmed. For example, " 1 "
		// becomes "product", while "0" or "" becomes "sandbox".
		hostType = "1".equals(hostType.trim()) ? "product" : "sandbox";
		
		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
		consumerSecret = getNetworkDevinfo("consumer_secret", "ConsumerSecret");
		redirectUri = getNetworkDevinfo("oauth_callback", "RedirectUri");
	}
	
	protected void doAuthorize(String[] permissions) {
		// The client is a process-wide singleton, so the settings below replace whatever an
		// earlier call stored on it.
		final YouDaoClient client = YouDaoClient.getInstance(this);
		client.setHostType(hostType);
		client.setConsumerKeys(consumerKey, consumerSecret);
		client.setRedirectUri(redirectUri);
		
		client.startAuthorize(new AuthorizeListener() {
			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(YouDao.this, Platform.ACTION_AUTHORIZING, e);
				}
			}

			public void onComplete(Bundle values) {
				// These keys are the ones in the Bundle that YouDaoWebViewClient.notifyResult
				// decodes from the access-token response.
				String tokenSecret = values.getString("oauth_token_secret");
				String token = values.getString("oauth_token");
				// The pair is kept in db so that checkAuthorize can load it back into the client
				// later without signing in again.
				db.putToken(token);
				db.putTokenSecret(tokenSecret);
				// The client has to hold the access token before any signed call, because
				// buildOAuthParams and sign read the token and secret from its fields.
				client.setToken(token, tokenSecret);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(YouDao.this, Platform.ACTION_AUTHORIZING);
				}
			}
		});
	}
	
	protected boolean checkAuthorize(int action, Object customCallback) {
		if (isValid()) {
			// 认证通过，返回true，告诉父类可以直接获取用户资料
			final YouDaoClient client = YouDaoClient.getInstance(this);
			client.setHostType(hostType);
			client.setConsumerKeys(consumerKey, consumerSecret);
			client.setRedirectUri(redirectUri);
            String token = db.getToken();
            String tokenSecret = db.getTokenSecret();
            client.setToken(token, tokenSecret);
			return true;
		}
        // Not authorized yet: authorization starts, and false tells the caller not to go on with
        // the action for now.
        innerAuthorize(action, customCallback);
		return false;
	}
	
	protected void doShare(Platform.ShareParams params) {
		String text = params.getText();
		// A null or empty text is rejected before any network call.
		if (TextUtils.isEmpty(text)) {
			if (listener != null) {
				listener.onError(YouDao.this, Platform.ACTION_SHARE,
						new Throwable("Share content is null"));
			}
			return;
		}
		
		// No host, keys or token are set here, so the calls below sign with whatever doAuthorize
		// or checkAuthorize last stored on the singleton.
		final YouDaoClient client = YouDaoClient.getInstance(this);
		
		String imageTag = "";
		try {
			// The text is passed through getShortLintk before it is placed in the note body.
			text = getShortLintk(text, false);
			
			HashMap<String, Object> res = null;
			String imagePath = params.getImagePath();
			// A local image path takes priority. It is uploaded first, and the URL the server
			// returns replaces params' image URL. If the upload gives no "url", no image tag is
			// added.
			if (!TextUtils.isEmpty(imagePath)) {
				res = client.uploadResource(imagePath);
				if (res != null && res.containsKey("url")) {
					params.setImageUrl(String.valueOf(res.get("url")));
					imageTag = " <img src=\"" + params.getImageUrl() + "\">";
				}
				res = null;
			} else if (!TextUtils.isEmpty(params.getImageUrl())) {
				imageTag = " <img src=\"" + params.getImageUrl() + "\">";
			}
			cn.sharesdk.framework.utils.e.b(" upload img path == %s", imageTag);
			// The image is added to the note content as an HTML img tag after the text. For
			// example, "hi" with url U becomes: hi <img src="U">.
			res = client.createNote(params.getTitle(), text + imageTag, params.getAuthor(), params.getUrl(), params.getNotebook());
			
			if (res == null) {
				if(listener != null) {
					listener.onError(YouDao.this, Platform.ACTION_SHARE,new Throwable(" response is null"));
				}
				return;
			}
			if(res.containsKey("error")) {
				// For a response such as error=207 and message=m, the listener gets "m ,error code
				// (207)".
				String error = (String) res.get("message");
				String errorCode = String.valueOf(res.get("error"));
				if (listener != null) {
					error = error + " ,error code (" + errorCode + ")";
					listener.onError(YouDao.this, Platform.ACTION_SHARE, new Throwable(error));
				}
				return ;
			}
			// The original params are returned with the result map under the "ShareParams" key.
			res.put("ShareParams", params);
			if(listener != null) {
				listener.onComplete(YouDao.this, Platform.ACTION_SHARE, res);
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(YouDao.this, Platform.ACTION_SHARE,t);
			}
		}
	}
    
	/**
	 * This platform has no follow action, so the request is reported as cancelled. The same is
	 * done for timeline and friend list below.
	 */
	protected void follow(String account) {
		if (listener != null) {
			listener.onCancel(YouDao.this, Platform.ACTION_FOLLOWING_USER);
		}
	}
	
	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(YouDao.this, Platform.ACTION_TIMELINE);
		}
	}
	
	protected void userInfor(String account) {
		final YouDaoClient client = YouDaoClient.getInstance(this);
		try {
			HashMap<String, Object> res = client.getUserInfo(account);
			if (res == null) {
				if (listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable(" response is null"));
				}
				return;
			}

			if (res.containsKey("error")) {
				String error = (String) res.get("message");
				String errorCode = String.valueOf(res.get("error"));
				if (listener != null) {
					error = error + "," +"error code (" + errorCode + ")";
					listener.onError(this, ACTION_USER_INFOR, new Throwable(error));
				}
				return ;
			}
			
			// A null account means the signed-in user. Only then are id, user name and register
			// time cached in db.
			if(account == null) {
				db.putUserId(String.valueOf(res.get("id")));
				db.put("nickname", String.valueOf(res.get("user")));
				db.put("snsregat", String.valueOf(res.get("register_time")));
			}
			if (listener != null) {
				listener.onComplete(YouDao.this, ACTION_USER_INFOR, res);
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(YouDao.this, Platform.ACTION_USER_INFOR,t);
			}
		}
	}
	
	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(YouDao.this, Platform.ACTION_GETTING_FRIEND_LIST);
		}
	}
	
	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> values, HashMap<String, String> headers) {
		
		HashMap<String, Object> res = null;
		final YouDaoClient client = YouDaoClient.getInstance(YouDao.this);
		try {
			res = client.request(url, method, values, headers);
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(YouDao.this, action, t);
			}
			return;
		}

		// Both a null map and an empty map count as no response.
		if (res != null && res.size() > 0) {
			if (res.containsKey("error")) {
				if (listener != null) {
					// The error message is built from the whole response map, not only its
					// "message" field.
					String err = new d().a(res);
					listener.onError(YouDao.this, action, new Throwable(err));
				}
				return;
			}
			if (listener != null) {
				listener.onComplete(YouDao.this, action, res);
			}
		} else {
			if (listener != null) {
				listener.onError(YouDao.this, action, new Throwable(" response is null"));
			}
		}
	}
	
	protected f.a filterShareContent(Platform.ShareParams params,
			HashMap<String, Object> reqDataMap) {
		f.a shareParamsMap = new f.a();
		shareParamsMap.b = params.getText();
		// Without reqDataMap, only the text is filled in.
		if(reqDataMap != null) {
			shareParamsMap.a = String.valueOf(reqDataMap.get("path"));
			shareParamsMap.d.add(params.getImageUrl());
			shareParamsMap.g = reqDataMap;
		}
		return shareParamsMap;
	}
	
	public static class ShareParams extends Platform.ShareParams {
		
    	/** 笔记保存在哪一个笔记本中 */
    	public String notebook;

    	/** 笔记的标题 */
        public String title;
        
        /** 笔记的作者名称 */
        public String author;
        
        /** 笔记来源url */
        public String url;
        
        /** 笔记的图片url */
        public String imageUrl;
    }
}
