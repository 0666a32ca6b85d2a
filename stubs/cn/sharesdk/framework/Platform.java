// Stand-in for the framework that loads the plug-in: the base class of a platform. It reads the dev
// info, keeps the token store, runs each public action off the caller's thread once the platform
// is authorized, and logs the share statistics.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.utils.e;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_TIMELINE = 7;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	protected final Context context;
	protected final PlatformDb db;
	protected PlatformActionListener listener;
	private int pendingAction;
	private Runnable pendingJob;

	public Platform(Context context) {
		this.context = context;
		db = new PlatformDb(context, getName());
		initDevInfo(getName());
		if (ShareSDK.devInfo(getName(), true) != null) {
			setNetworkDevinfo();
		}
	}

	protected abstract void initDevInfo(String name);

	public abstract int getPlatformId();

	public abstract String getName();

	public abstract int getVersion();

	protected abstract void setNetworkDevinfo();

	protected abstract void doAuthorize(String[] permissions);

	protected abstract boolean checkAuthorize(int action, Object extra);

	protected abstract void doShare(ShareParams params);

	protected abstract void follow(String account);

	protected abstract void timeline(int count, int page, String account);

	protected abstract void userInfor(String account);

	protected abstract void getFriendList(int count, int page, String account);

	protected abstract void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> values, HashMap<String, String> headers);

	protected abstract f.a filterShareContent(ShareParams params, HashMap<String, Object> res);

	protected String getDevinfo(String key) {
		HashMap<String, Object> info = ShareSDK.devInfo(getName(), false);
		return info == null ? null : (String) info.get(key);
	}

	protected String getNetworkDevinfo(String netKey, String devKey) {
		HashMap<String, Object> info = ShareSDK.devInfo(getName(), true);
		Object value = info == null ? null : info.get(netKey);
		return value != null ? String.valueOf(value) : getDevinfo(devKey);
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		String token = db.getToken();
		return token != null && token.length() > 0;
	}

	/** No link-shortening service here: the text stays as it is. */
	protected String getShortLintk(String text, boolean shortLinks) {
		return text;
	}

	/** The plug-in calls this when checkAuthorize answers false: the action waits for the sign-in. */
	protected void innerAuthorize(int action, Object extra) {
		pendingAction = action;
		pendingJob = (Runnable) extra;
		doAuthorize(null);
	}

	protected void afterRegister(int action, Object extra) {
		Runnable job = pendingJob;
		pendingJob = null;
		if (action == ACTION_AUTHORIZING && job != null) {
			run(pendingAction, job);
		}
	}

	private void run(int action, Runnable job) {
		if (checkAuthorize(action, job)) {
			job.run();
		}
	}

	private void start(final int action, final Runnable job) {
		new Thread(() -> run(action, job)).start();
	}

	public void setPlatformActionListener(final PlatformActionListener l) {
		listener = l == null ? null : new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				if (action == ACTION_SHARE) {
					f.a stats = filterShareContent((ShareParams) res.get("ShareParams"), res);
					e.b("share statistics: path=%s, text=%s, images=%s", stats.a, stats.b, stats.d);
				}
				l.onComplete(platform, action, res);
			}

			public void onError(Platform platform, int action, Throwable t) {
				l.onError(platform, action, t);
			}

			public void onCancel(Platform platform, int action) {
				l.onCancel(platform, action);
			}
		};
	}

	public void authorize() {
		start(ACTION_AUTHORIZING, () -> {
			if (listener != null) {
				listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
			}
		});
	}

	public void share(ShareParams params) {
		start(ACTION_SHARE, () -> doShare(params));
	}

	public void showUser(String account) {
		start(ACTION_USER_INFOR, () -> userInfor(account));
	}

	public void followFriend(String account) {
		start(ACTION_FOLLOWING_USER, () -> follow(account));
	}

	public void getTimeLine(String account, int count, int page) {
		start(ACTION_TIMELINE, () -> timeline(count, page, account));
	}

	public void listFriend(int count, int page, String account) {
		start(ACTION_GETTING_FRIEND_LIST, () -> getFriendList(count, page, account));
	}

	public void customerProtocol(String url, String method, int action,
			HashMap<String, Object> values, HashMap<String, String> headers) {
		start(action, () -> doCustomerProtocol(url, method, action, values, headers));
	}

	/**
	 * Values set by name come first; a value not set is read from the public field of that name
	 * that a platform's subclass declares.
	 */
	public static class ShareParams {
		private final HashMap<String, String> values = new HashMap<>();

		private String get(String name) {
			if (values.containsKey(name)) {
				return values.get(name);
			}
			try {
				return (String) getClass().getField(name).get(this);
			} catch (ReflectiveOperationException ex) {
				return null;
			}
		}

		public String getText() {
			return get("text");
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public String getImagePath() {
			return get("imagePath");
		}

		public void setImagePath(String imagePath) {
			values.put("imagePath", imagePath);
		}

		public String getImageUrl() {
			return get("imageUrl");
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public String getTitle() {
			return get("title");
		}

		public String getAuthor() {
			return get("author");
		}

		public String getUrl() {
			return get("url");
		}

		public String getNotebook() {
			return get("notebook");
		}
	}
}
