package cn.sharesdk.youdao;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.g;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import noteservice.NoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part: signs in, shares a note, shows the user, reads the note back and asks for
 * what the platform does not have, against the stand-in note service. Its input comes from system
 * properties: user, title, author, notebook, text, image (a local file) or imageUrl.
 * mvn -B test -Dtest=YouDaoExample -Duser=alice -Dtitle=Hello -Dtext=Hi -Dimage=/path/to/a.png
 */
@RunWith(RobolectricTestRunner.class)
public class YouDaoExample {
	/**
	 * Must match the redirect the note service sends, or the page never sees the sign-in end.
	 */
	static final String REDIRECT_URI = "http://localhost/youdao/callback";

	/** Prints each callback and keeps it, as {"complete"|"error"|"cancel", action, result or error}. */
	static class Listener implements PlatformActionListener {
		/**
		 * A blocking queue, so the test thread can wait for callbacks that platform actions make
		 * on other threads.
		 */
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			System.out.println("onComplete " + action + " " + res);
			events.add(new Object[] {"complete", action, res});
		}

		public void onError(Platform platform, int action, Throwable t) {
			System.out.println("onError " + action + " " + t);
			events.add(new Object[] {"error", action, t});
		}

		public void onCancel(Platform platform, int action) {
			System.out.println("onCancel " + action);
			events.add(new Object[] {"cancel", action, null});
		}

		/**
		 * Waits up to 20 s and fails the test if no callback came. Each action must produce
		 * exactly one callback, or later next() calls read the wrong event.
		 */
		Object[] next() throws InterruptedException {
			Object[] event = events.poll(20, TimeUnit.SECONDS);
			assertNotNull("no callback", event);
			return event;
		}
	}

	/**
	 * Call this before building a YouDao. The Platform constructor reads the dev info, so a later
	 * call does not reach an existing platform.
	 */
	static void devInfo(String hostType) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("ConsumerKey", "example-key");
		info.put("ConsumerSecret", "example-secret");
		info.put("RedirectUri", REDIRECT_URI);
		info.put("HostType", hostType);
		ShareSDK.setPlatformDevInfo(YouDao.NAME, info);
	}

	/**
	 * The sign-in page that the platform asked for, once it has loaded the authorize URL. The
	 * client keeps the first platform, whose context may be an earlier test's, so the page is built
	 * from the helper that it is handed, not from the started intent.
	 */
	static g page() throws InterruptedException {
		// Up to 2000 × 10 ms = 20 s for the platform's thread to hand over its helper.
		for (int i = 0; i < 2000 && g.helper == null; i++) {
			Thread.sleep(10);
		}
		assertNotNull("no sign-in page", g.helper);
		g page = Robolectric.buildActivity(g.class).setup().get();
		// Idling the main looper runs the page's posted loadUrl. A page that finishes has no URL
		// to load, so the loop stops early.
		for (int i = 0; i < 2000 && loadedUrl(page) == null && !page.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page;
	}

	static WebView webView(g page) {
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String loadedUrl(g page) {
		return shadowOf(webView(page)).getLastLoadedUrl();
	}

	/**
	 * As the user's browser: fetches the URL that the page loaded from the service, with the
	 * user's name added (none refuses the sign-in), and hands the redirect to the page.
	 */
	static void signIn(g page, String user) throws Exception {
		URL loaded = new URL(loadedUrl(page));
		String url = System.getProperty("network.server") + loaded.getFile();
		if (user != null) {
			// Appended with '&', so the loaded URL must already carry a query.
			url += "&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The sign-in answer is the redirect itself. Following it would lose the Location header.
		conn.setInstanceFollowRedirects(false);
		String redirect = conn.getHeaderField("Location");
		conn.disconnect();
		WebView web = webView(page);
		// Under Robolectric the WebView does not navigate, so the redirect is handed to the page's
		// client by hand.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
	}

	@Test
	public void run() throws Exception {
		NoteService service = new NoteService();
		// Set before any platform call, so every request goes to this service.
		System.setProperty("network.server", service.url());
		try {
			devInfo("sandbox");
			Application app = RuntimeEnvironment.getApplication();
			YouDao youDao = new YouDao(app);
			Listener listener = new Listener();
			youDao.setPlatformActionListener(listener);

			youDao.authorize();
			signIn(page(), System.getProperty("user", "alice"));
			// Only waits for the sign-in to end. The event is not checked.
			listener.next();

			YouDao.ShareParams params = new YouDao.ShareParams();
			params.title = System.getProperty("title");
			params.author = System.getProperty("author");
			params.notebook = System.getProperty("notebook");
			params.imageUrl = System.getProperty("imageUrl");
			params.setText(System.getProperty("text", ""));
			params.setImagePath(System.getProperty("image"));
			youDao.share(params);
			Object[] shared = listener.next();

			youDao.showUser(null);
			listener.next();

			HashMap<String, Object> values = new HashMap<String, Object>();
			// The share's result is a Throwable when it failed, so "" is read instead of a path.
			values.put("path", shared[2] instanceof HashMap ? ((HashMap<?, ?>) shared[2]).get("path") : "");
			// 100 is this call's own action number and comes back in its callback.
			youDao.customerProtocol("https://sandbox.note.youdao.com/yws/open/note/get.json", "POST",
					100, values, null);
			listener.next();

			youDao.followFriend("bob");
			listener.next();
			youDao.getTimeLine("bob", 20, 1);
			listener.next();
			youDao.listFriend(20, 1, null);
			listener.next();
		} finally {
			// Runs even when a step fails, so the port and the property do not leak into other
			// tests.
			service.stop();
			System.clearProperty("network.server");
		}
	}
}
