package com.calvotor.popolocrois;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the game sees: the messages the Unity stand-in logged, and waiting for the app's threads. */
public final class Game {
	private Game() {
	}

	/** Each UnitySendMessage as "gameObject method message". */
	public static List<String> messages() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			if (item.msg.startsWith("UnitySendMessage ")) {
				sent.add(item.msg.substring("UnitySendMessage ".length()));
			}
		}
		return sent;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
