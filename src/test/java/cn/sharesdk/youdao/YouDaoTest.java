/*
 * Drives each public YouDao action through the framework's Platform base class and checks the
 * listener events they produce. Each test gets its own NoteService, and the network.server
 * property points the HTTP helper at it. start also clears any network dev info and sets sandbox
 * dev info before it builds the first platform. Events arrive on the Listener's queue in order,
 * and expect takes the next one and checks its kind and action. Sign-in goes through the sign-in
 * page helpers of YouDaoExample, which fetch the authorize URL from the service as a browser
 * would.
 */
package cn.sharesdk.youdao;

import static cn.sharesdk.youdao.YouDaoExample.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.e;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import noteservice.NoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each job through YouDao as the framework stand-in joins it, against the stand-in note service. */
@RunWith(RobolectricTestRunner.class)
public class YouDaoTest {
	private NoteService service;
	private Application app;
	private YouDao youDao;
	private YouDaoExample.Listener listener;

	@Before
	public void start() throws Exception {
		service = new NoteService();
		System.setProperty("network.server", service.url());
		// This clears any host_type that another test set, so each test starts from the sandbox
		// dev info alone.
		ShareSDK.setNetworkDevInfo(YouDao.NAME, null);
		YouDaoExample.devInfo("sandbox");
		app = RuntimeEnvironment.getApplication();
		youDao = platform();
	}

	@After
	public void stop() {
		// The property is cleared after the service stops, so no later request is sent to a closed
		// port.
		service.stop();
		System.clearProperty("network.server");
	}

	/**
	 * Each call makes a new YouDao and replaces the listener field, so expect only reads events
	 * from the newest platform.
	 */
	private YouDao platform() {
		YouDao platform = new YouDao(app);
		listener = new YouDaoExample.Listener();
		platform.setPlatformActionListener(listener);
		return platform;
	}

	/**
	 * Kind and action are joined into one string, such as "complete 9", so a failure shows both.
	 * Listener.next fails the test if nothing arrives within 20 seconds.
	 */
	private Object[] expect(String kind, int action) throws InterruptedException {
		Object[] event = listener.next();
		assertEquals(kind + " " + action, event[0] + " " + event[1]);
		return event;
	}

	/**
	 * page waits for the helper to hand over the authorize URL, and signIn then fetches it from
	 * the service and passes the redirect back to the page. Only after that does the authorization
	 * completion come in.
	 */
	private void signInAs(String user) throws Exception {
		youDao.authorize();
		YouDaoExample.signIn(page(), user);
		expect("complete", Platform.ACTION_AUTHORIZING);
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> readNote(Object path) throws InterruptedException {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("path", path);
		youDao.customerProtocol("https://sandbox.note.youdao.com/yws/open/note/get.json", "post", 42,
				values, null);
		return (HashMap<String, Object>) expect("complete", 42)[2];
	}

	private String errorOf(int action) throws InterruptedException {
		// The error event carries the Throwable as its third element, and only its message is
		// compared.
		return ((Throwable) expect("error", action)[2]).getMessage();
	}

	@Test
	public void signInIsKeptForLaterPlatforms() throws Exception {
		signInAs("alice");
		// A new platform over the same application sees the token stored by the earlier sign-in,
		// so isValid is true without signing in again.
		youDao = platform();
		assertTrue(youDao.isValid());
		youDao.showUser(null);
		HashMap<?, ?> user = (HashMap<?, ?>) expect("complete", Platform.ACTION_USER_INFOR)[2];
		assertEquals("alice", user.get("user"));
		// showUser also stores the nickname and the user id in the platform's store, and these
		// must match the returned user map.
		assertEquals("alice", youDao.getDb().get("nickname"));
		assertEquals(user.get("id"), youDao.getDb().getUserId());
	}

	@Test
	public void refusedOrCancelledSignInIsReported() throws Exception {
		youDao.authorize();
		YouDaoExample.signIn(page(), null);
		// With no user name, the service refuses the sign-in. The error message is the error code
		// and its description joined by a colon.
		assertEquals("access_denied:the user did not sign in", errorOf(Platform.ACTION_AUTHORIZING));
		youDao.authorize();
		// Pressing back on the sign-in page ends the sign-in as a cancel, not as an error.
		page().onBackPressed();
		expect("cancel", Platform.ACTION_AUTHORIZING);
		// Neither attempt stored a token.
		assertFalse(youDao.isValid());
	}

	@Test
	public void shareSavesTheNoteWithItsImage() throws Exception {
		signInAs("alice");
		File image = File.createTempFile("image", ".png");
		// The bytes include CR LF, a zero and 0xff, so any text conversion of the upload would
		// change them and fail the byte-for-byte check below.
		byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff};
		Files.write(image.toPath(), bytes);
		YouDao.ShareParams params = new YouDao.ShareParams();
		params.title = "Trip";
		params.author = "Ann";
		params.notebook = "Travel";
		params.url = "http://example.com/trip";
		params.setText("Day one");
		params.setImagePath(image.getPath());
		youDao.share(params);
		HashMap<?, ?> res = (HashMap<?, ?>) expect("complete", Platform.ACTION_SHARE)[2];

		HashMap<String, Object> note = readNote(res.get("path"));
		assertEquals("Trip", note.get("title"));
		assertEquals("Ann", note.get("author"));
		assertEquals("Travel", note.get("notebook"));
		assertEquals("http://example.com/trip", note.get("source"));
		// After the share, params reports the URL of the uploaded image. The content must be the
		// text followed by an img tag with that URL.
		String imageUrl = params.getImageUrl();
		assertEquals("Day one <img src=\"" + imageUrl + "\">", note.get("content"));
		try (InputStream in = new URL(imageUrl).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// The Platform stub's listener wrapper writes this log line on share completion from
		// filterShareContent's result. The line must name the note path, the text and the image
		// URL list.
		assertTrue(ShadowLog.getLogsForTag(e.TAG).stream().anyMatch(log -> log.msg.equals(
				"share statistics: path=" + res.get("path") + ", text=Day one, images=[" + imageUrl + "]")));
	}

	@Test
	public void shareBeforeSignInSignsInFirstAndEmptyShareFails() throws Exception {
		YouDao.ShareParams params = new YouDao.ShareParams();
		params.setText("later");
		// The platform is not signed in, so the share waits for the sign-in. The first event after
		// signing in as bob must be the share's completion.
		youDao.share(params);
		YouDaoExample.signIn(page(), "bob");
		HashMap<?, ?> res = (HashMap<?, ?>) expect("complete", Platform.ACTION_SHARE)[2];
		assertEquals("later", readNote(res.get("path")).get("content"));

		// The log is cleared so the check below only sees what the empty share logs.
		ShadowLog.clear();
		params.setText("");
		youDao.share(params);
		assertEquals("Share content is null", errorOf(Platform.ACTION_SHARE));
		// ShareSDK.logApiEvent logs lines starting with "api", so none here means the empty share
		// failed before any request was sent.
		assertTrue(ShadowLog.getLogsForTag(e.TAG).stream().noneMatch(log -> log.msg.contains("api")));
	}

	@Test
	public void ownCallAndUserErrorsAreReported() throws Exception {
		signInAs("alice");
		youDao.customerProtocol("https://sandbox.note.youdao.com/yws/open/note/get.json", "POST", 42,
				new HashMap<String, Object>(), null);
		// With no path, the error message carries the service's JSON answer.
		assertTrue(errorOf(42).contains("\"message\":\"no such note\""));
		youDao.customerProtocol("https://sandbox.note.youdao.com/yws/open/note/get.json", "PUT", 42,
				null, null);
		// The expected message starts with a space.
		assertEquals(" response is null", errorOf(42));

		// A fresh service knows none of the old tokens, so the token stored by the sign-in is now
		// unknown to it.
		service.stop();
		service = new NoteService();
		System.setProperty("network.server", service.url());
		youDao.showUser(null);
		assertEquals("unknown access token,error code (307)", errorOf(Platform.ACTION_USER_INFOR));
	}

	@Test
	public void followTimelineAndFriendListAreCancelled() throws Exception {
		signInAs("alice");
		// Follow, timeline and friend list are each expected to end in a cancel for their own
		// action number.
		youDao.followFriend("bob");
		expect("cancel", Platform.ACTION_FOLLOWING_USER);
		youDao.getTimeLine("bob", 20, 1);
		expect("cancel", Platform.ACTION_TIMELINE);
		youDao.listFriend(20, 1, null);
		expect("cancel", Platform.ACTION_GETTING_FRIEND_LIST);
	}

	@Test
	public void hostTypeChoosesTheHost() throws Exception {
		assertEquals("sandbox.note.youdao.com", authorizeHost());
		HashMap<String, Object> network = new HashMap<String, Object>();
		// The value has spaces around it, and it must still select the main host, note.youdao.com.
		network.put("host_type", " 1 ");
		ShareSDK.setNetworkDevInfo(YouDao.NAME, network);
		// A new platform is built after each change so the new host_type is read.
		youDao = platform();
		assertEquals("note.youdao.com", authorizeHost());
		// The map is changed in place without calling setNetworkDevInfo again. This works because
		// the ShareSDK stub keeps the map it was given, not a copy.
		network.put("host_type", "2");
		youDao = platform();
		assertEquals("sandbox.note.youdao.com", authorizeHost());
	}

	/**
	 * Starts a sign-in but never completes it, and returns only the host of the URL that the
	 * sign-in page loaded.
	 */
	private String authorizeHost() throws InterruptedException {
		youDao.authorize();
		g page = page();
		return Uri.parse(YouDaoExample.loadedUrl(page)).getHost();
	}
}
