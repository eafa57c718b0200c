/*
 * Sends a form post synchronously and returns the reply body decoded as UTF-8. Callers must run it
 * off the main thread, as ListCDR's task does.
 */
package com.selsafen.utils;

import android.preference.PreferenceManager;

import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.StartActivity;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	static final String apiBase = "https://api.example";

	/**
	 * Posts the pairs as a form and returns the reply body. A stored api_base preference takes the
	 * place of the operator API's base address, such as a server on this machine.
	 */
	public static String post(String url, List<NameValuePair> pairs) throws IOException {
		String base = PreferenceManager.getDefaultSharedPreferences(StartActivity.appContext)
				.getString(AppConfig.apiBasePreference, "");
		// Only URLs that begin with the built-in base are rewritten. A stored base B turns apiBase
		// + "/cdr" into B + "/cdr"; an empty setting leaves the URL untouched.
		if (!base.isEmpty() && url.startsWith(apiBase)) {
			url = base + url.substring(apiBase.length());
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
	}
}
