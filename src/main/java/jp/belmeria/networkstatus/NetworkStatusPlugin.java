/*
 * Bridge for Unity that casts the current Unity activity to NetworkStatusActivity and forwards
 * reachability and signal-strength queries to it. Init runs a first reachability check.
 */
package jp.belmeria.networkstatus;

import com.unity3d.player.UnityPlayer;

public class NetworkStatusPlugin {
	public static int reachability;
	
	public static final String TAG = "NetworkStatusPlugin";
	
	//Unity GameObject name passed from script
	public String mGameObject;
	
	//Initialize,call only once in script
	public void Init(String gamecontrollername) {
		mGameObject = gamecontrollername;
		GetReachability();
		
	}
		
	//Call in OnDestroy
	public void Destroy() {
	}
	
	public int GetReachability() {
		final NetworkStatusActivity activity = (NetworkStatusActivity)UnityPlayer.currentActivity;

		// Called off the UI thread, the check is only posted, so this returns what the last
		// completed check stored in the static field, 0 before any. For example, the first call
		// can return 0 while Wi-Fi is up. On the UI thread, runOnUiThread runs the check at once.
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	reachability = activity.GetReachability();
            }
        });
		return reachability;
	}
	
	public int GetSignalStrength() {
		NetworkStatusActivity activity = (NetworkStatusActivity)UnityPlayer.currentActivity;
		return activity.GetSignalStrength();		
	}
}
