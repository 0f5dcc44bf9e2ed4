/*
 * Checks NetworkStatusPlugin's readings from shadowed system services. Reachability comes from
 * ShadowConnectivityManager network infos, with Wi-Fi taking precedence over mobile: 1 for Wi-Fi,
 * 2 for mobile only, 0 for neither. Signal strength comes from TelephonyManager and is picked up
 * only while UnityActivity is resumed.
 */
package jp.belmeria.networkstatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.calvotor.popolocrois.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

	/**
	 * Builds a NetworkInfo whose detailed and coarse states agree, with subtype 0 and marked
	 * available; connected chooses CONNECTED or DISCONNECTED for both states.
	 */
	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void reachabilityIsWifiThenMobileThenNone() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkStatusPlugin plugin = new NetworkStatusPlugin();

		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true));
		// Init takes its reading when called, and the result is checked through the static
		// reachability field as well as the activity.
		plugin.Init("Network");
		assertEquals(1, NetworkStatusPlugin.reachability);
		assertEquals(1, activity.GetReachability());

		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
		// With Wi-Fi down, the plugin reports the live state, 2, rather than the value taken at
		// Init.
		assertEquals(2, plugin.GetReachability());

		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
		assertEquals(0, plugin.GetReachability());
		// The activity's curmode also drops to 0 once neither network is connected.
		assertEquals(0, activity.curmode);
	}

	@Test
	public void signalStrengthIsHeardOnlyWhileResumed() {
		ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
		TelephonyManager telephony = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
		NetworkStatusPlugin plugin = new NetworkStatusPlugin();

		// While paused, a new signal strength is not heard, so the plugin still reports 0.
		controller.pause();
		shadowOf(telephony).setSignalStrength(gsm(19));
		assertEquals(0, plugin.GetSignalStrength());

		controller.resume();
		shadowOf(telephony).setSignalStrength(gsm(19));
		// After resume, each new strength is reported as set: 19, then 6.
		assertEquals(19, plugin.GetSignalStrength());
		shadowOf(telephony).setSignalStrength(gsm(6));
		assertEquals(6, plugin.GetSignalStrength());
	}

	/** A GSM signal of the given strength in asu, (rssi + 113) / 2. */
	private static SignalStrength gsm(int asu) {
		// Inverts asu = (rssi + 113) / 2. For example, asu 19 gives rssi -75, and (-75 + 113) / 2
		// = 19 again.
		CellSignalStrength cell = CellSignalStrengthGsmBuilder.newBuilder().setRssi(asu * 2 - 113).build();
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(cell)).build();
	}
}
