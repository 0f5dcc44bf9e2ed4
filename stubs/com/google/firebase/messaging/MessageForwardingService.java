/*
 * Stand-in for the push library's MessageForwardingService: no push service runs here. It takes the
 * intent that the activity forwards, logs it under "MessageForwardingService" and stops.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MessageForwardingService", "forwarded " + (intent == null ? null : intent.getExtras()));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
