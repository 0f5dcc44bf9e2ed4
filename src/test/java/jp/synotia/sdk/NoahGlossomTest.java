/*
 * Checks NoahGlossom's ad setup and show flow. Before each test, the listeners, test device and
 * user id are registered first, then configure runs with two zones. Every callback appends a line
 * to heard, so a test can compare the exact order of availability, start, finish and reward
 * events. Tests then check which zones are ready, which settings reach AdColony's static fields,
 * and how a second show on a used zone is aborted.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adcolony.sdk.AdColony;
import com.calvotor.popolocrois.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoahGlossomTest {
	/**
	 * One list is shared by the show listener, the availability listener and the reward listener,
	 * which keeps events from all three in a single order.
	 */
	private final List<String> heard = new ArrayList<String>();

	private final NoahGlossom.AdListener listener = new NoahGlossom.AdListener() {
		@Override
		public void onAdStarted(String videoId) {
			heard.add("started " + videoId);
		}

		@Override
		public void onAttemptFinished(String videoId, boolean aborted) {
			heard.add("finished " + videoId + " aborted=" + aborted);
		}
	};

	@Before
	public void configure() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		// Listeners and settings are set before configure, so the availability events from
		// configure and the user id and test device are already in place when it runs.
		NoahGlossom.addAdAvailabilityListener((zone, available) -> heard.add(zone + " available=" + available));
		NoahGlossom.setRewardListener(reward -> heard.add("reward " + reward.isSuccess()));
		NoahGlossom.addTestDevice("device-1");
		NoahGlossom.setUserIdentifier("player-9");
		NoahGlossom.configure(activity, "app-1", Arrays.asList("zone-a", "zone-b"));
	}

	@Test
	public void configuredZonesAreReadyAndTheSettingsReachTheAdNetwork() {
		// configure reports each zone available once, in the order the zones were listed.
		assertEquals(Arrays.asList("zone-a available=true", "zone-b available=true"), heard);
		assertTrue(NoahGlossom.isReady("zone-a"));
		assertTrue(NoahGlossom.isReady("zone-b"));
		// A zone that was never configured is not ready.
		assertFalse(NoahGlossom.isReady("zone-never"));
		assertEquals("player-9", NoahGlossom.getUserIdentifier());
		assertEquals("player-9", Noah.getGameUserId());
		assertEquals("app-1", AdColony.appId);
		assertEquals("player-9", AdColony.userId);
		assertTrue(AdColony.testDevices.contains("device-1"));
		assertEquals(Arrays.asList("zone-a", "zone-b"), AdColony.zoneIds);
	}

	@Test
	public void showOnAReadyZonePlaysAndRewardsAndAZoneNotReadyIsAborted() {
		// Clearing drops the availability events from configure, leaving only the show sequence.
		heard.clear();
		NoahGlossom.showRewardVideo("zone-a", listener);
		NoahGlossom.showInterstitialVideo("zone-b", listener);
		NoahGlossom.showRewardVideo("zone-a", listener);
		// Trace: the first show on zone-a starts, finishes, rewards and then makes zone-a
		// unavailable. The interstitial on zone-b gives no reward. The second show on zone-a, now
		// unavailable, skips the start and reports only an aborted finish.
		assertEquals(Arrays.asList(
				"started zone-a", "finished zone-a aborted=false", "reward true", "zone-a available=false",
				"started zone-b", "finished zone-b aborted=false", "zone-b available=false",
				"finished zone-a aborted=true"), heard);
	}
}
