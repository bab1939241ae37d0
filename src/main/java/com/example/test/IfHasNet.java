/*
 * Returns the connected network's type as a trimmed lowercase name, or the literal text "null"
 * when nothing is connected, which callers compare against.
 */
package com.example.test;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断当前的网络类型
 * 没有可用网络时返回 "null"，否则返回网络类型名（小写），如 "wifi"、"mobile"
 */
public class IfHasNet {

	public String getCurrentNetType(Context context) {
		String type = "null";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return type;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// 没有活动的网络，或网络未连接
		if (info == null || !info.isConnected()) {
			return type;
		}
		String name = info.getTypeName();
		// A blank type name falls back to the numeric type: WIFI gives "wifi", MOBILE gives
		// "mobile", anything else "unknown"; a type name of " WIFI " gives "wifi".
		if (name != null && name.trim().length() > 0) {
			type = name.trim().toLowerCase();
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			type = "wifi";
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			type = "mobile";
		} else {
			// 已连接但说不出类型
			type = "unknown";
		}
		return type;
	}
}
