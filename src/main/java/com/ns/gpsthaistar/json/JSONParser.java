/*
 * Sends one blocking HTTP request and turns the body of the answer into a JSONObject, or returns
 * null on failure. Every address first passes through serverUrl, so setting the server.url
 * property sends all of the app's requests to another server, as the tests do. Callers run
 * makeHttpRequest off the main thread and check for null.
 */
package com.ns.gpsthaistar.json;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Where the system property server.url (scheme://host:port) is set, it takes the place of
	 * the address's scheme, host and port; the path and query stay.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("server.url");
		if (server == null || server.length() == 0) {
			return url;
		}
		return server + url.replaceFirst("^[A-Za-z]+://[^/]+", "");
	}

	/**
	 * GET puts the parameters in the query, POST sends them as a form.
	 * Returns the answer's JSON object, or null when there is none.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		// A new client is made for each call.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpUriRequest request;
			// Any method other than exactly "POST" is sent as GET.
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(serverUrl(url));
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = httpPost;
			} else {
				// "?" is appended even when there are no parameters.
				request = new HttpGet(serverUrl(url) + "?" + URLEncodedUtils.format(params, "UTF-8"));
			}
			HttpResponse response = httpClient.execute(request);
			// The body is parsed whatever the status code; a body that is not a JSON object throws
			// JSONException and the method returns null.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException e) {
			// Logs the address as passed in, not the rewritten one.
			Log.e("JSONParser", "Error connecting " + url + ": " + e);
		} catch (JSONException e) {
			Log.e("JSONParser", "Error parsing data " + e);
		}
		return null;
	}
}
