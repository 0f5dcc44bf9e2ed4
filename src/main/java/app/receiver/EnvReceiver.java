/*
 * Reloads the build environment into EnvConfig whenever a broadcast this receiver is registered
 * for arrives.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.EnvConfig;

public class EnvReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		EnvConfig.loadBuildEnv(context);
	}
}
