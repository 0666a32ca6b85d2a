/*
 * Checks two parts of YouDaoClient's OAuth 1.0 work on a client built for a YouDao on the
 * Robolectric application. The first test gives sign a fixed base string after consumer and token
 * keys are set, and expects an exact Base64 signature. The second test gives encodeAndSortParams a
 * list of name/value pairs and checks the names and values that come out, and their order.
 */
package cn.sharesdk.youdao;

import static org.junit.Assert.assertEquals;

import cn.sharesdk.framework.network.e;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The OAuth 1.0 signing rules, against the example that OAuth 1.0 publishes. */
@RunWith(RobolectricTestRunner.class)
public class YouDaoClientTest {
	private final YouDaoClient client =
			YouDaoClient.getInstance(new YouDao(RuntimeEnvironment.getApplication()));

	@Test
	public void signsWithHmacSha1OfBothSecrets() {
		client.setConsumerKeys("dpf43f3p2l4k3l03", "kd24iq12o263ja94");
		client.setToken("nnch734d00sl2jdk", "pfsferu6ol9j7j98");
		String base = "GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg%26"
				+ "oauth_consumer_key%3Ddpf43f3p2l4k3l03%26oauth_nonce%3Dkllo9940pd9333jh%26"
				+ "oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1191242096%26"
				+ "oauth_token%3Dnnch734d00sl2jdk%26oauth_version%3D1.0%26size%3Doriginal";
		// The expected value ends in a newline, so sign's Base64 output is compared with its
		// trailing line break kept.
		assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=\n", client.sign(base));
	}

	@Test
	public void encodesSortsAndKeepsTheLastOfEachName() {
		// size comes twice, small before original, so the result shows which one is kept. The name
		// with a space and the value with a space, a slash and a tilde exercise the encoding.
		ArrayList<e<String>> params = new ArrayList<e<String>>(Arrays.asList(
				new e<String>("size", "small"), new e<String>("oauth_token", "a b/c~"),
				new e<String>("file", "vacation.jpg"), new e<String>("size", "original"),
				new e<String>("na me", "x")));
		StringBuilder sorted = new StringBuilder();
		for (e<String> p : client.encodeAndSortParams(params)) {
			sorted.append(p.a).append('=').append(p.b).append(';');
		}
		// Worked: "a b/c~" becomes a%20b%2Fc~. The space is %20 rather than +, the slash is
		// encoded and the tilde is left as it is. Names come out sorted as file, na%20me,
		// oauth_token, size, and only size=original is left.
		assertEquals("file=vacation.jpg;na%20me=x;oauth_token=a%20b%2Fc~;size=original;",
				sorted.toString());
	}
}
