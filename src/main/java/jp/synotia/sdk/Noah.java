package jp.synotia.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.synotia.sdk.internal.util.Logger;

/**
 * The SDK's user id and the widget's results.
 */
public class Noah {

	/** The user id given to the SDK through NoahGlossom.setUserIdentifier. */
	public static String getGameUserId() {
		return AdManager.getUserIdentifier();
	}

	public static void onWidgetClosing() {
		Logger.debug("widget closing");
	}

	/**
	 * Logs each widget result: 900 ready, 901 error, 903 closed.
	 */
	public static class ResultHandler extends Handler {
		public ResultHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 15) {
				Logger.log(true, "widget result " + msg.getData().getInt("result") + " link " + msg.getData().getString("link"));
			}
		}
	}
}
