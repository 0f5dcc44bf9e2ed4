/*
 * Activity built on legion that answers connectivity queries and tracks GSM signal strength. A
 * PhoneStateListener registered in onResume and removed in onPause writes each new reading into
 * signalStrength, which GetSignalStrength returns. GetReachability checks Wi-Fi first, then mobile
 * and WiMAX, and stores its result in curmode as well as returning it.
 */
package jp.belmeria.networkstatus;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import jp.belmeria.Log;
import jp.belmeria.legion;

@TargetApi(9)
public class NetworkStatusActivity extends legion {
	
	public TelephonyManager _telephonyManager = null;
	public int signalStrength;
	public int curmode;

	public static final String TAG = "NetworkStatusActivity";
    // get TelephonyManager
	private TelephonyManager getTelephonyManager() {
		// Fetched once and cached for later listen calls.
		if (_telephonyManager == null) {
			_telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		}
		return _telephonyManager;
	}

	// get network strength
	public PhoneStateListener _phoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// Only the GSM reading is kept.
			NetworkStatusActivity.this.signalStrength = signalStrength.getGsmSignalStrength();
			super.onSignalStrengthsChanged(signalStrength);
		}
	};
	
	//returns network type,not found:0 wifi:1 mobile:2
	public int GetReachability() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		//WIFI
		NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
		try {
		    // getNetworkInfo can return null for a network type the device lacks; the exception is
		    // swallowed, state stays UNKNOWN, and the type counts as not connected.
		    state=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		}
		catch (Exception e){
		}
		if (state == NetworkInfo.State.CONNECTED) {
			curmode = 1;
			return 1;
		}
		//NET
		state = NetworkInfo.State.UNKNOWN;
		final int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIMAX};
		// The first connected type wins; mobile and WiMAX both report 2.
		for (int i = 0; i < types.length; i++) {
			try {
				state=cm.getNetworkInfo(types[i]).getState();
			}
			catch (Exception e) {
			}
			if (state == NetworkInfo.State.CONNECTED) {
				curmode = 2;
				return 2;
			}
		}
		curmode = 0;
		return 0;
	}
	
	public int GetSignalStrength() {
		return this.signalStrength;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Stays 0 until the listener's first callback.
		signalStrength = 0;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Listening stops while paused, so signalStrength keeps the last reading until the next
		// resume.
		getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE); //LISTEN_NONE
	}

	@Override
	public void onResume() {
		super.onResume();
		getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS); // LISTEN_SIGNAL_STRENGTHS
	}

	@Override
	public void onDestroy(){
		Log.e(TAG, "networkstatus.onDestroy");
		super.onDestroy();
	}
}
