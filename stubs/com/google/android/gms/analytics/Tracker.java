// Stand-in for Google Play services' analytics Tracker: keeps its parameters and every hit it is sent
// (static, so a run can read them), and logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Map<String, String> params = new HashMap<String, String>();

	Tracker(String trackingId) {
		params.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
	}

	public String get(String key) {
		return params.get(key);
	}

	public void setSampleRate(double sampleRate) {
		set("&sf", String.valueOf(sampleRate));
	}

	public void setAppId(String appId) {
		set("&aid", appId);
	}

	public void setAppName(String appName) {
		set("&an", appName);
	}

	public void setAppVersion(String appVersion) {
		set("&av", appVersion);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(params);
		sent.putAll(hit);
		HITS.add(sent);
		Log.i("GoogleAnalytics", "hit " + sent);
	}
}
