/*
 * All state here is static and shared by every caller. Listeners, test devices and the user
 * identifier are stored first, and configure passes the current test devices and user identifier
 * to AdColony.configure, so those must be set before it. Its zone listener keeps readyZones in
 * step with the network and forwards each change to the availability listeners. show checks
 * readyZones before calling AdColony.show and routes the start and finish events to the caller's
 * listener.
 */
package jp.synotia.sdk;

import android.app.Activity;

import com.adcolony.sdk.AdColony;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the video ad settings behind NoahGlossom and hands them to the ad network.
 */
public class AdManager {

	private static final List<NoahGlossom.AdAvailableListener> availabilityListeners = new ArrayList<NoahGlossom.AdAvailableListener>();
	private static final List<String> testDevices = new ArrayList<String>();
	/** Zones whose ad is ready to show. */
	private static final Set<String> readyZones = new HashSet<String>();
	private static String userIdentifier = null;
	private static NoahGlossom.AdRewardListener rewardListener = null;

	public static void addAdAvailabilityListener(NoahGlossom.AdAvailableListener listener) {
		availabilityListeners.add(listener);
	}

	public static void addTestDevice(String device) {
		testDevices.add(device);
	}

	public static void configure(Activity activity, String appUid, List<String> zoneIds) {
		// Zones that were ready under an earlier configure stop counting until the network reports
		// them ready again.
		readyZones.clear();
		AdColony.configure(activity, appUid, zoneIds, testDevices, userIdentifier, new AdColony.ZoneListener() {
			@Override
			public void onZoneChanged(String zoneId, boolean ready) {
				if (ready) {
					readyZones.add(zoneId);
				} else {
					readyZones.remove(zoneId);
				}
				// A copy is iterated, so a listener can add listeners during the callback without
				// a ConcurrentModificationException.
				for (NoahGlossom.AdAvailableListener listener : new ArrayList<NoahGlossom.AdAvailableListener>(availabilityListeners)) {
					listener.onAdAvailabilityChange(zoneId, ready);
				}
			}
		});
	}

	public static String getUserIdentifier() {
		return userIdentifier;
	}

	public static void setUserIdentifier(String id) {
		userIdentifier = id;
	}

	public static boolean isReady(String zoneId) {
		return readyZones.contains(zoneId);
	}

	public static void setRewardListener(NoahGlossom.AdRewardListener listener) {
		rewardListener = listener;
	}

	public static void showInterstitialVideo(String zoneId, NoahGlossom.AdListener listener) {
		show(zoneId, listener, false);
	}

	public static void showRewardVideo(String zoneId, NoahGlossom.AdListener listener) {
		show(zoneId, listener, true);
	}

	/** A zone that is not ready finishes at once as aborted; a reward video tells the reward listener. */
	private static void show(String zoneId, final NoahGlossom.AdListener listener, final boolean reward) {
		// This path never reaches the reward listener, even for a reward video.
		if (!isReady(zoneId)) {
			listener.onAttemptFinished(zoneId, true);
			return;
		}
		AdColony.show(zoneId, new AdColony.ShowListener() {
			@Override
			public void onStarted(String id) {
				listener.onAdStarted(id);
			}

			@Override
			public void onFinished(String id, boolean aborted) {
				listener.onAttemptFinished(id, aborted);
				// The listener is read when the video ends, so one set after show still hears.
				// onFinished(id, false) gives a reward of true, and an aborted video gives false.
				if (reward && rewardListener != null) {
					rewardListener.onReward(new NoahGlossom.NoahGlossomAdReward(!aborted));
				}
			}
		});
	}
}
