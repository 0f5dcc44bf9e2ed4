/*
 * Stand-in for the AdColony ad network SDK (com.adcolony.sdk.AdColony): no ad server is reached.
 * Each zone that configure names has one ad ready; showing it reports its start and its end at once,
 * not aborted, and uses the ad up. What configure was handed stays in the public fields.
 */
package com.adcolony.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdColony {

	/** Hears a zone become ready or used up. */
	public interface ZoneListener {
		void onZoneChanged(String zoneId, boolean ready);
	}

	/** Hears one ad play. */
	public interface ShowListener {
		void onStarted(String zoneId);

		void onFinished(String zoneId, boolean aborted);
	}

	public static String appId;
	public static String userId;
	public static List<String> zoneIds = new ArrayList<String>();
	public static List<String> testDevices = new ArrayList<String>();
	private static ZoneListener zoneListener;

	public static String getSDKVersion() {
		return "stand-in";
	}

	public static void configure(Activity activity, String appId, List<String> zoneIds, List<String> testDevices,
			String userId, ZoneListener listener) {
		AdColony.appId = appId;
		AdColony.zoneIds = new ArrayList<String>(zoneIds);
		AdColony.testDevices = new ArrayList<String>(testDevices);
		AdColony.userId = userId;
		zoneListener = listener;
		for (String zoneId : zoneIds) {
			listener.onZoneChanged(zoneId, true);
		}
	}

	public static void show(String zoneId, ShowListener listener) {
		listener.onStarted(zoneId);
		listener.onFinished(zoneId, false);
		zoneListener.onZoneChanged(zoneId, false);
	}
}
