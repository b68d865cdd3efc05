/*
 * Sends form-encoded POST or PUT requests and authorised GET requests over HttpsURLConnection to
 * paths under the build's API base URL. It returns the response body as a string, or as JSON from
 * the requestJson variants. Parameters go through convertToPostParams. store then writes them as
 * the request body, or requestJson appends them as a query string and hands off to the get chain,
 * which adds the stored access token. Both paths accept only HTTP 200, throw HttpFailException for
 * any other code, and disconnect in a finally block.
 */
package uk.co.beldanor.lib.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;

public final class ServerFacade {

	public enum StoreMethod {
		POST, PUT, GET
	}

	private static final String TAG = "ServerFacade";


	/**
	 * Ignores the hostname argument and asks the platform default verifier to check the session
	 * against one fixed host name written in the code.
	 */
	static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {

			HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
			return hv.verify("icabbi.com", session);

		}
	};

	/**
	 * Returns true while the active network is connected or still connecting, and false when there
	 * is no active network.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null)
			return netInfo.isConnectedOrConnecting();
		return false;
	}

	public static String store(StoreMethod method, String url, HashMap<String, String> params) throws IOException,
			HttpFailException {
		// A null map stays null, and the request is then sent without a body.
		return store(method, url, convertToPostParams(params));
	}

	public static JSONObject requestJson(String url, HashMap<String, String> params)
			throws IOException, JSONException, HttpFailException {
		String json = store(StoreMethod.POST, url, params);
		return new JSONObject(json);
	}
	/**
	 * Only POST goes through store; PUT and GET are both sent as a GET with the parameters in the
	 * query string, e.g. {id=5} becomes url?id=5.
	 */
	public static JSONObject requestJson(StoreMethod method, String url, HashMap<String, String> params)
			throws IOException, JSONException, HttpFailException {
		// Sets a JVM-wide system property, so keep-alive is off for every later HttpURLConnection
		// in the process, not only this call.
		System.setProperty("http.keepAlive", "false");
		String json;
		if (method == StoreMethod.POST)
			json = store(method, url, params);
		else
			json = get(url + "?" + convertToPostParams(params));
		return new JSONObject(json);
	}

	private static String store(StoreMethod method, String url, String data) throws IOException, HttpFailException {

		URL u;
		HttpURLConnection c;

		u = new URL(uk.co.beldanor.lib.BuildConfig.API_URL+url);

		AmberLog.v(TAG,method.toString()+": "+u.toString()+
				" data:"+
				(data == null ? "<null>" : data));
		// The cast requires the base URL to use https; an http URL yields a plain
		// HttpURLConnection and a ClassCastException here.
		c = (HttpsURLConnection) u.openConnection();

		HttpsURLConnection connection = (HttpsURLConnection)c;
		connection.setHostnameVerifier(hostnameVerifier);

		return storeNormal(method, url, data, c);
	}

	private static String storeNormal(StoreMethod method, String url, String data, HttpURLConnection c)
			throws IOException, HttpFailException {
		c.setRequestMethod(method.toString());
		if (data != null) {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length counts the bytes of data in the default charset, while writeBytes below
			// sends one byte per char; the two agree for ASCII text such as URL-encoded values.
			c.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
			c.setRequestProperty("Content-Language", "en-US");
			c.setUseCaches(false);
			c.setDoInput(true);
			c.setDoOutput(true);

			try {

				//Send request
				OutputStream urlOutputStream = c.getOutputStream();
				DataOutputStream wr = new DataOutputStream(urlOutputStream);
				wr.writeBytes(data);
				wr.flush();
				wr.close();
			} catch (Exception e) {
				System.out.println("ERROR:" + e.getStackTrace().toString());
				// Any write failure is rethrown as IOException, so callers deal with one checked
				// type.
				throw new IOException(e);
			}
		}
		String response;
		try {
			int respCode = c.getResponseCode();
			// Any other status, e.g. 404 Not Found, becomes HttpFailException "HTTP ERROR Not
			// Found (404)"; the finally block disconnects on both paths.
			if (respCode == HttpURLConnection.HTTP_OK) {
				response = is2str(c.getInputStream());
				AmberLog.v(TAG, "Response:" + response);
				return response;
			}
			throw new HttpFailException(String.format("HTTP ERROR %s (%d)", c.getResponseMessage(), respCode));
		} finally {
			c.disconnect();
		}
	}

	private static String get(String url) throws IOException, HttpFailException {
		String BASE_URL_API = uk.co.beldanor.lib.BuildConfig.API_URL;
		return get(BASE_URL_API, url);
	}

	private static String get(String baseUrl, String url) throws IOException, HttpFailException {
		// The token is read from settings on every call, so a refreshed token is used at once.
		String accessToken = AmberApp.getSettings().getAccessToken();
		return request(baseUrl + url, accessToken);
	}

	private static String get(String baseUrl, String url, String accessToken) throws IOException, HttpFailException {
		return request(baseUrl + url, accessToken);
	}

	private static String request(String urlStr, String accessToken) throws IOException, HttpFailException {
		URL url = new URL(urlStr);
		// Only whether a token is present is logged, never the token itself.
		AmberLog.v(TAG, "GET: " + url.toString() + " [Authorization: " + (accessToken == null ? "<null>" : "<hidden>") + "]");

		HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
		c.setHostnameVerifier(hostnameVerifier);

		return requestNormal(urlStr, accessToken, c);
	}

	private static String requestNormal(String urlStr, String accessToken, HttpURLConnection c)
			throws IOException, HttpFailException {
		c.setRequestMethod("GET");
		c.setRequestProperty("Accept", "application/json");
		c.setRequestProperty("Content-type", "application/json");
		// The token is sent as the raw Authorization value, with no scheme prefix added.
		if (accessToken != null)
			c.setRequestProperty("Authorization", accessToken);

		String response;
		try {
			int respCode = c.getResponseCode();
			if (respCode == HttpURLConnection.HTTP_OK) {
				response = is2str(c.getInputStream());
				AmberLog.v(TAG, "RESPONSE: " + response);
				return response;
			}
			throw new HttpFailException(String.format("HTTP ERROR %s (%d)", c.getResponseMessage(), respCode));
		} finally {
			c.disconnect();
		}
	}

	private static String is2str(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine strips line terminators, so a multi-line body comes back joined with no
		// newlines; JSON parsing is unaffected because those newlines are only whitespace.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString();
	}

	private static String convertToPostParams(HashMap<String, String> params) {
		if(params == null)     return null;

		StringBuilder bld = new StringBuilder();
		try {
			for (String key : params.keySet()) {
				// Values are URL-encoded as UTF-8, with null turned into an empty string, and keys
				// are appended as given. Order follows HashMap iteration, e.g. {a="x y", b=null}
				// gives "a=x+y&b=" or "b=&a=x+y".
				bld.append(key).append("=").append(URLEncoder.encode((params.get(key) != null) ? params.get(key) : "", "UTF-8")).append("&");
			}
			// Drop the trailing '&'
			if (bld.length() > 0) {
				bld.deleteCharAt(bld.length() - 1);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected;
			// if reached, the text built so far is returned.
			e.printStackTrace();
		}
		AmberLog.d(TAG, "Converted params: " + bld.toString());
		return bld.toString();
	}
}
