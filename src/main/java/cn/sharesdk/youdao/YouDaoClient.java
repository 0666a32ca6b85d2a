/*
 * Signs and sends requests to the note service under OAuth 1.0 with HMAC-SHA1, and holds the one
 * set of credentials the whole process uses. The setters must run before any request: setHostType
 * picks the host and setConsumerKeys the keys, while setToken or getAuthorizeUrl supplies the
 * token. Each request builds its OAuth parameters with buildOAuthParams, turns "METHOD&url&params"
 * into a base string with encodeAndSortParams and joinParams, signs it, and sends the signed
 * parameters in an Authorization header built by buildAuthHeader. POST calls send their form
 * fields as a multipart body and gather the reply through a callback. JSON replies are handed back
 * to callers as maps.
 */
package cn.sharesdk.youdao;

import android.text.TextUtils;
import android.util.Base64;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.h;
import cn.sharesdk.framework.network.RawNetworkCallback;
import cn.sharesdk.framework.network.e;
import cn.sharesdk.framework.network.i;
import cn.sharesdk.framework.network.l;
import cn.sharesdk.framework.utils.d;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.CharArrayBuffer;

import com.google.common.net.PercentEscaper;

/**
 * 有道云笔记的客户端类，实现了OAuth 1.0认证协议
 */
public class YouDaoClient extends h {
	private PercentEscaper percentEncoder;
	/**
	 * Only one instance is ever created. Later getInstance calls return it and ignore their
	 * platform argument.
	 */
	private static YouDaoClient instance;
	private String consumerKey;
	private String consumerSecret;
	/**
	 * This holds the request token during authorization and the access token afterwards. Every
	 * signed request reads this field and tokenSecret.
	 */
	private String token;
	private String tokenSecret;
	private i httpClient;
	private String redirectUri;
	private String baseUrl;
	
	public static YouDaoClient getInstance(Platform platform) {
		if (instance == null) {
			instance = new YouDaoClient(platform);
		}
		return instance;
	}
	
	private YouDaoClient(Platform platform) {
		super(platform);
		// Percent-encoding keeps letters, digits and "-._~" as they are, and turns a space into
		// %20 instead of "+".
		percentEncoder = new PercentEscaper("-._~", false);
		httpClient = i.a();
	}

	public void setConsumerKeys(String key, String secret) {
		consumerKey = key;
		consumerSecret = secret;
	}
	
	public void setHostType(String hostType) {
		if("sandbox".equals(hostType)){
			baseUrl = "https://sandbox.note.youdao.com";
		}else{
			baseUrl = "https://note.youdao.com";
		}
	}
	
	public void setRedirectUri(String uri) {
		redirectUri = uri;
	}

	public String getRedirectUri() {
    	return redirectUri;
	}
	
	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(cn.sharesdk.framework.authorize.g activity) {
		return new YouDaoWebViewClient(activity);
	}
	
	public void startAuthorize(AuthorizeListener l) {
		b(l);
	}
	
	/**
	 * Request-token step. Clearing the token leaves oauth_token out, and clearing tokenSecret makes
	 * the signing key consumerSecret followed by "&". Returns the authorize URL, or null on any
	 * failure.
	 */
	public String getAuthorizeUrl() {
		String authStr = "";
		try {
			// Clearing both fields leaves oauth_token out of the parameters, and it makes sign use
			// consumerSecret followed by "&" as its key.
			token = null;
			tokenSecret = null;
			ArrayList<e<String>> params = buildOAuthParams();
			e<String> param = new e<String>("oauth_callback", redirectUri);
			params.add(param);
			
			String urlPath = "/oauth/request_token";
			String requestUrl = baseUrl + urlPath;
			String baseString = "GET&" + percentEncode(requestUrl);
			baseString += ("&" + joinParams(encodeAndSortParams(params)));
			String signature = sign(baseString);
			
			param = new e<String>("oauth_signature", signature);
			params.add(param);
			
			ArrayList<e<String>> headers = buildAuthHeader(params);
			authStr = httpClient.a(requestUrl, null, headers, null, urlPath, c());
			if (authStr == null) {
				return null;
			}
			cn.sharesdk.framework.utils.e.b("/oauth/request_token : response received");

			// The form reply, such as oauth_token=X&oauth_token_secret=Y, is split on "&" and "=".
			// Pairs with no value are dropped, and only the text between the first and second "="
			// is kept.
			String[] pairs = authStr.split("&");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String t : pairs) {
				if (t != null) {
					String kvs[] = t.split("=");
					if (kvs.length >= 2) {
						map.put(kvs[0], kvs[1]);
					}
				}
			}
			if (!map.containsKey("oauth_token")) {
				return null;
			}
			
			String tokenRet = map.get("oauth_token");
			// The request token and its secret are stored on the client. The later getAccessToken
			// call signs with them.
			setToken(tokenRet, map.get("oauth_token_secret"));
			ShareSDK.logApiEvent("/oauth/authorize", c());
			return baseUrl + "/oauth/authorize?oauth_token=" + tokenRet;
		} catch (Throwable t) {
        	cn.sharesdk.framework.utils.e.b(t);
        }
        return null;
	}
	
	/**
	 * The requestToken argument appears only in the log line. The oauth_token that is sent is the
	 * token field that getAuthorizeUrl stored. Returns "" when there is no response.
	 */
	public String getAccessToken(String requestToken, String verify) {
		String res = "";
		String urlPath = "/oauth/access_token";
		cn.sharesdk.framework.utils.e.b("%s : oauthToken == %s,  oauthVerifier == %s", urlPath, requestToken, verify);
		ArrayList<e<String>> params = buildOAuthParams();
		
		e<String> param = new e<String>("oauth_verifier", verify);
		params.add(param);
				
		String requestUrl = baseUrl + urlPath;
		String baseString = "GET&" + percentEncode(requestUrl);
		baseString += ("&" + joinParams(encodeAndSortParams(params)));
		String signature = sign(baseString);
		
		param = new e<String>("oauth_signature", signature);
		params.add(param);

		ArrayList<e<String>> headers = buildAuthHeader(params);
		res = httpClient.a(requestUrl, null, headers, null, urlPath, c());
		if (res == null) {
			return "";
		}
		cn.sharesdk.framework.utils.e.b(" %s : resp received", urlPath);
		return res;
	}
	
	/**
	 * Joins the parameters in the order given, then percent-encodes the whole string once more for
	 * the base string. For example, a=1 and b=2 become "a=1&b=2", which becomes "a%3D1%26b%3D2".
	 */
	private String joinParams(ArrayList<e<String>> params) {
		if (params != null && params.size() > 0) {
			StringBuilder result = new StringBuilder();
			int idx = 0;
			for (e<String> p : params) {
				if (idx++ > 0) {
					result.append('&');
				}
				result.append(p.a).append('=').append(p.b);
			}
			return percentEncode(result.toString());
		}
		return "";
	}
	
	public String sign(String url) {
		try {
			// This also writes "" into the field, so tokenSecret stays non-null after the first
			// signing.
			if (tokenSecret == null) {
				tokenSecret = "";
			}
			String secretKey = consumerSecret + '&' + tokenSecret;
			SecretKeySpec keySpec = new SecretKeySpec(secretKey
					.getBytes("utf-8"), "HMAC-SHA1");
			Mac mac = Mac.getInstance("HMAC-SHA1");
			mac.init(keySpec);
			byte[] signatureBytes = mac.doFinal(url.getBytes("utf-8"));
			return new String(Base64.encode(signatureBytes,Base64.DEFAULT));
		} catch (Throwable t) {
			// The throw keyword here only satisfies the compiler; rethrow throws t itself.
			throw rethrow(t);
		}
	}
	
	/**
	 * Values are percent-encoded but names are not. For example: OAuth oauth_token="T",
	 * oauth_consumer_key="K". The result is a new one-entry header list that callers can add to.
	 */
	private ArrayList<e<String>> buildAuthHeader(
			ArrayList<e<String>> params) {
		StringBuilder header = new StringBuilder();
		header.append("OAuth ");
		int idx = 0;
		for (e<String> p : params) {
			if (idx++ > 0) {
				header.append(',');
				header.append(" ");
			}
			String value = percentEncode(p.b);
			header.append(p.a).append("=\"").append(value).append("\"");
		}
		ArrayList<e<String>> headers = new ArrayList<e<String>>();
		headers.add(new e<String>("Authorization", header.toString()));
		return headers;
	}
	
	public String percentEncode(String str) {
		if (str == null) {
			return "";
		}
		return percentEncoder.escape(str);
	}
	
	/**
	 * Encodes names and values, then orders them by encoded name as the base string needs. They go
	 * through a HashMap, so a repeated name keeps only its last value.
	 */
	public ArrayList<e<String>> encodeAndSortParams(
			ArrayList<e<String>> params) {
		HashMap<String, String> sortedParams = new HashMap<String, String>();
		if (params != null) {
			for (e<String> param : params) {
				sortedParams.put(percentEncode(param.a), percentEncode(param.b));
			}
		}
		
		int i = 0;
		String[] keys = new String[sortedParams.size()];
		Iterator<Map.Entry<String, String>> it = sortedParams.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			keys[i++] = entry.getKey();
		}
		Arrays.sort(keys);
		
		ArrayList<e<String>> result = new ArrayList<e<String>>();
		for (String key : keys) {
			e<String> param = new e<String>(key, sortedParams
					.get(key));
			result.add(param);
		}
		return result;
	}
	
	public ArrayList<e<String>> buildOAuthParams() {
		ArrayList<e<String>> params = new ArrayList<e<String>>();

		// The token is left out while it is null or empty, which is the case during the
		// request-token step.
		if (token != null && token.length() > 0) {
			e<String> param = new e<String>("oauth_token",
					token);
			params.add(param);
		}
		
		e<String> param = new e<String>("oauth_consumer_key", consumerKey);
		params.add(param);

		param = new e<String>("oauth_signature_method", "HMAC-SHA1");
		params.add(param);

		// The timestamp is in whole seconds since the epoch.
		String time = String.valueOf(System.currentTimeMillis() / 1000L);
		param = new e<String>("oauth_timestamp", time);
		params.add(param);

		param = new e<String>("oauth_nonce", UUID.randomUUID().toString());
		params.add(param);

		param = new e<String>("oauth_version", "1.0");
		params.add(param);
		return params;
	}
	
	public HashMap<String, Object> getUserInfo(String account) {
		String userInfoUrl = baseUrl + "/yws/open/user/get.json";
		ArrayList<e<String>> params = buildOAuthParams();
		String baseString = "GET&" + percentEncode(userInfoUrl);
		baseString += ("&" + joinParams(encodeAndSortParams(params)));
		String signature = sign(baseString);
		
		e<String> param = new e<String>("oauth_signature", signature);
		params.add(param);
		ArrayList<e<String>> headers = buildAuthHeader(params);
		String userInfoString = httpClient.a(userInfoUrl, null, headers, null, "/yws/open/user/get.json", c());
		if (userInfoString != null && userInfoString.length() > 0) {
			return new d().a(userInfoString);
		}
		return null;
	}
	
	/**
	 * Only the OAuth parameters are signed. Title, author, source, notebook and content are sent
	 * only as multipart form fields, and each optional field is skipped when it is null or empty.
	 * Returns null when no reply arrives or the reply is empty.
	 */
	public HashMap<String, Object> createNote(String title, String content, String author, String source, String notebook) {
		String createNoteUrl = baseUrl + "/yws/open/note/create.json";
		
		ArrayList<e<String>> oauthParams = buildOAuthParams();
		
		ArrayList<e<String>> params = new ArrayList<e<String>>();
		if(!TextUtils.isEmpty(title)) {
			params.add(new e<String>("title", title));
		}
		if(!TextUtils.isEmpty(author)) {
			params.add(new e<String>("author", author));
		}
		if(!TextUtils.isEmpty(source)) {
			params.add(new e<String>("source", source));
		}
		if(!TextUtils.isEmpty(notebook)) {
			params.add(new e<String>("notebook", notebook));
		}
		params.add(new e<String>("content", content));
		
		String baseString = "POST&" + percentEncode(createNoteUrl);
		baseString += ("&" + joinParams(encodeAndSortParams(oauthParams)));
		String signature = sign(baseString);
		
		e<String> param = new e<String>("oauth_signature", signature);
		oauthParams.add(param);
		
		ArrayList<e<String>> headers = buildAuthHeader(oauthParams);
		headers.add(new e<String>("Content-Type", "multipart/form-data"));
		
		// A fresh random UUID serves as the boundary for each request, and the same value must be
		// used in the Content-Type header and in the body.
		final String boundary = UUID.randomUUID().toString();
		headers = setMultipartBoundary(headers, boundary);
		
		l body = buildMultipartBody(params, boundary);
		
		// The callback writes the reply into this map. It is read right after the call, so an
		// empty map means the callback did not store a reply by then.
		final HashMap<String, Object> result = new HashMap<String, Object>();
		httpClient.a(createNoteUrl, headers, body, 
				new RawNetworkCallback() {
					
					public void onResponse(InputStream is) {
						String resp = readStream(is);
						result.put("resp", resp);
					}
				}, "/yws/open/note/create.json", c());
		if(result.size() <= 0) {
			return null;
		}
		
		String resp = (String) result.get("resp");
		if(resp != null && resp.length() > 0) {
			return new d().a(resp);
		}
		return null;
	}
	
	public HashMap<String, Object> uploadResource(String path) {
		String resourceUploadUrl = baseUrl + "/yws/open/resource/upload.json";
		
		ArrayList<e<String>> oauthParams = buildOAuthParams();
		String baseString = "POST&" + percentEncode(resourceUploadUrl);
		baseString += ("&" + joinParams(encodeAndSortParams(oauthParams)));
		String signature = sign(baseString);
		
		e<String> param = new e<String>("oauth_signature", signature);
		oauthParams.add(param);
		ArrayList<e<String>> headers = buildAuthHeader(oauthParams);
		
		// The local file path goes to the upload call as the "file" parameter.
		param = new e<String>("file", path);
		String resp = httpClient.a(resourceUploadUrl, null, param, headers, null, "/yws/open/resource/upload.json" , c());
		
		if(resp != null && resp.length() > 0) {
			return new d().a(resp);
		}
		return null;
	}
	
	/**
	 * The method name is matched without regard to case. On GET, the params and headers arguments
	 * are not used and the URL is signed as given. On POST, params become form fields and the
	 * headers argument is not used. A null or other method returns null.
	 */
	public HashMap<String, Object> request(String url, String method, HashMap<String, Object> params, HashMap<String, String> headers) {
		if(method == null) {
			return null;
		}
		if("GET".equals(method.toUpperCase())) {
			
			ArrayList<e<String>> oauthParams = buildOAuthParams();
			String baseString = "GET&" + percentEncode(url);
			baseString += ("&" + joinParams(encodeAndSortParams(oauthParams)));
			String signature = sign(baseString);
			e<String> param = new e<String>("oauth_signature", signature);
			oauthParams.add(param);
			
			ArrayList<e<String>> headerList = buildAuthHeader(oauthParams);
			String res = httpClient.a(url, null, headerList, null);
			if(res != null && res.length() > 0) {
				return new d().a(res);
			}
		} else if("POST".equals(method.toUpperCase())) {
			ArrayList<e<String>> oauthParams = buildOAuthParams();
			
			ArrayList<e<String>> paramList = new ArrayList<e<String>>();
			if(params != null && params.size() > 0) {
				for(Map.Entry<String, Object> entry : params.entrySet()) {
					// Each value is turned into a string with String.valueOf, so a null value is
					// sent as the text "null".
					paramList.add(new e<String>(entry.getKey(), String.valueOf(entry.getValue())));
				}
			}
			
			String baseString = "POST&" + percentEncode(url);
			baseString += ("&" + joinParams(encodeAndSortParams(oauthParams)));
			String signature = sign(baseString);
			
			e<String> param = new e<String>("oauth_signature", signature);
			oauthParams.add(param);
			
			ArrayList<e<String>> headerList = buildAuthHeader(oauthParams);
			headerList.add(new e<String>("Content-Type", "multipart/form-data"));
			
			final String boundary = UUID.randomUUID().toString();
			headerList = setMultipartBoundary(headerList, boundary);
			l body = buildMultipartBody(paramList, boundary);
			
			final HashMap<String, Object> result = new HashMap<String, Object>();
			httpClient.a(url, headerList, body, 
					new RawNetworkCallback() {
						
						public void onResponse(InputStream is) {
							String resp = readStream(is);
							result.put("resp", resp);
						}
					});
			if(result.size() <= 0) {
				return null;
			}
			
			String resp = (String) result.get("resp");
			if(resp != null && resp.length() > 0) {
				return new d().a(resp);
			}
		}
		return null;
	}

	/**
	 * Adds "; boundary=..." to every Content-Type entry and copies the other headers unchanged. A
	 * null list gives a list holding only the multipart Content-Type.
	 */
	private ArrayList<e<String>> setMultipartBoundary(
			ArrayList<e<String>> headers, String boundary) {
		ArrayList<e<String>> result = new ArrayList<e<String>>();
		if(headers != null) {
			for(e<String> pair : headers) {
				if("Content-Type".equals(pair.a)) {
					pair = new e<String>("Content-Type", pair.b + "; boundary=" + boundary);
					result.add(pair);
				} else {
					result.add(pair);
				}
			}
		} else {
			result.add(new e<String>("Content-Type", "multipart/form-data; boundary=" + boundary));
		}
		return result;
	}
	
	/**
	 * Each field becomes "--B", a Content-Disposition line naming it, a blank line, the value, and
	 * a line break. "--B--" closes the body. An empty or null list gives only the closing line.
	 */
	private l buildMultipartBody(ArrayList<e<String>> params, 
			String boundary) {
		l stringBuilder = new l();
        
        if(params != null) {
			for(e<String> pair : params) {
				stringBuilder.a("--").a(boundary).a("\r\n");
		        stringBuilder.a("Content-Disposition: form-data; name=\"")
		        		.a(pair.a)
		        		.a("\"\r\n\r\n")
		        		.a(pair.b)
		        		.a("\r\n");
			}
		}
         
        stringBuilder.a("--").a(boundary).a("--\r\n");
        return stringBuilder;
	}
	
	public String readStream(InputStream is)  {
		String result = "";
		if(is == null) {
			return result;
		}
		
		Reader reader = null;
        try {
            reader = new InputStreamReader(is, "UTF-8");
            // Reads UTF-8 text in 1024-character chunks into a buffer that grows as needed. A null
            // stream gives "".
            CharArrayBuffer buffer = new CharArrayBuffer(1024*4);
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            result = buffer.toString();
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return result;
	}

	// 原样抛出异常（包括受检异常），不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
