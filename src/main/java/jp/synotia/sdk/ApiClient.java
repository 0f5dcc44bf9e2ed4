package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.synotia.sdk.http.Request;
import jp.synotia.sdk.http.RequestFactory;
import jp.synotia.sdk.http.Response;

/**
 * The SDK's client of the Noah server. Its settings are resources of the app, looked up by name:
 * jp_synotia_sdk_base_url, _consumer_key, _secret_key (strings) and _orientation_lock (integer).
 * Each POST carries consumer_key and a signature: the HMAC-SHA256 of its parameters, sorted by name
 * and url-encoded, made with the secret key, in Base64.
 */
public class ApiClient {
	private static ApiClient instance;

	/** The server's base URL; the paths are joined onto it. */
	public String baseUrl;
	private final String consumerKey;
	private final String secretKey;
	private final int orientationLock;

	private ApiClient(Context context) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		baseUrl = res.getString(res.getIdentifier("jp_synotia_sdk_base_url", "string", pkg));
		consumerKey = res.getString(res.getIdentifier("jp_synotia_sdk_consumer_key", "string", pkg));
		secretKey = res.getString(res.getIdentifier("jp_synotia_sdk_secret_key", "string", pkg));
		orientationLock = res.getInteger(res.getIdentifier("jp_synotia_sdk_orientation_lock", "integer", pkg));
	}

	public static synchronized ApiClient getInstance(Context context) {
		if (instance == null) {
			instance = new ApiClient(context);
		}
		return instance;
	}

	/** 0: the widget locks the screen orientation while it shows. */
	public int getOrientationLock() {
		return orientationLock;
	}

	public RequestFactory getHttpClient() {
		return RequestFactory.instance;
	}

	/** A GET of url through the factory's request. */
	public static Response fetch(RequestFactory factory, String url) throws IOException {
		return factory.createRequest(url).send();
	}

	public Response sendVideoProgress(String gameUserId, String videoId, String position, String duration, String uid)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", gameUserId);
		params.put("video_id", videoId);
		params.put("position", position);
		params.put("duration", duration);
		params.put("uid", uid);
		return post("video/progress", params);
	}

	public Response sendVideoCompletion(String gameUserId, String videoId, String uid)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", gameUserId);
		params.put("video_id", videoId);
		params.put("uid", uid);
		return post("video/completion", params);
	}

	public void trackLauncherButton(String id) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("launcher_button_id", id);
		post("widget/launcher_button", params).close();
	}

	private Response post(String path, Map<String, String> params)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		params.put("consumer_key", consumerKey);
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (signed.length() > 0) {
				signed.append('&');
			}
			signed.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		Request request = RequestFactory.create(baseUrl + path);
		request.setMethod("POST");
		request.addParams(params);
		request.addParam("signature", Base64.encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
		return request.send();
	}
}
