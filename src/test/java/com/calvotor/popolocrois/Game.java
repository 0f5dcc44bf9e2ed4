package com.calvotor.popolocrois;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okio.Buffer;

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

	/** The app icon's PNG bytes, an image for the test servers to serve. */
	public static Buffer png() throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.app_icon)) {
			return new Buffer().readFrom(in);
		}
	}

	/** Runs the main looper, its clock 10 ms a step, until the condition holds; ten seconds at most. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}
}
