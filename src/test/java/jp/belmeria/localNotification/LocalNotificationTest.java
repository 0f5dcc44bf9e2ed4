/*
 * Tests LocalNotificationPlugin against Robolectric's alarm, notification, audio and media player
 * shadows. An alarm is scheduled by id, and firing it must post the notification and play its
 * sound. play and stop are checked against the static mMediaPlayer. Before each test, setup resets
 * that static field, gives every sound a short duration, collects each created MediaPlayer into
 * players, and sets both volume streams above zero.
 */
package jp.belmeria.localNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.calvotor.popolocrois.R;
import com.calvotor.popolocrois.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private UnityActivity activity;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		// mMediaPlayer is static and outlives a test, so it is cleared here; otherwise the
		// assertSame and assertNotSame checks could see a player left by an earlier test.
		LocalNotificationPlugin.mMediaPlayer = null;
		// The MediaPlayer shadow is told of every sound: 10 ms long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
		// Each MediaPlayer the plugin creates is recorded in creation order, so tests can count
		// them and read each shadow's state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Both streams start at 5, so the volume checks pass by default; the play test later drops
		// the music stream to 0 to reach the branch that does not start playback.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void alarmPostsTheNotificationThatOpensTheGameAndPlaysTheSound() {
		LocalNotificationPlugin plugin = new LocalNotificationPlugin();
		// Both calls use id 5, and only one alarm is scheduled, so the second call replaces the
		// first. The trigger 2000000000 becomes 2000000000000 ms, which shows the first argument
		// is in seconds.
		plugin.sendNotification(2000000000L, 5, "first");
		plugin.sendNotification(2000000000L, 5, "ticker", "title", "text");
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(2000000000L * 1000, alarm.getTriggerAtMs());

		// fireAlarm delivers the alarm's pending intent, and idling the main looper lets the
		// receiver run and post before the assertions.
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		// The notification is looked up by the same id 5 that was passed to sendNotification.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		assertEquals("ticker", notification.tickerText.toString());
		assertEquals("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("alerm", open.getStringExtra("event"));
		// Exactly one player exists, created for the alarm sound, and it is left playing.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}

	/** A long alarm sound plays on without holding the receiver, and its player is released at the end. */
	@Test
	public void longAlarmSoundDoesNotHoldTheReceiver() {
		// The sound now lasts 10000 ms instead of the 10 ms from setup, which is long enough to
		// expose a receiver that waits for playback.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		new LocalNotificationPlugin().sendNotification(2000000000L, 8, "ticker");
		long fired = System.nanoTime();
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		// The wall-clock bound of 5 s is half the sound's length, so a receiver that blocked until
		// the sound ended would fail here.
		assertTrue(System.nanoTime() - fired < 5_000_000_000L);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// This advances the looper clock past the 10-second sound; END shows the player was
		// released once playback finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void emptySoundPathPostsWithoutSoundAndClearCancelsTheAlarm() {
		LocalNotificationPlugin plugin = new LocalNotificationPlugin();
		// The sixth argument is an empty sound path.
		plugin.sendNotification(2000000000L, 6, "ticker", "title", "text", "");
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6));
		// With the empty path, no player is created, but the notification is still posted.
		assertEquals(0, players.size());

		// This uses the four-argument overload. clearNotification must cancel its alarm, and a
		// count of zero shows no alarm remains scheduled.
		plugin.sendNotification(2000000000L, 7, "ticker", "text");
		plugin.clearNotification(7);
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void playStartsOnlyWithTheMusicVolumeUpAndStopEndsIt() {
		LocalNotificationPlugin plugin = new LocalNotificationPlugin();
		plugin.play("Default");
		MediaPlayer playing = LocalNotificationPlugin.mMediaPlayer;
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing).getState());

		// A file that cannot be found leaves the current player in place.
		plugin.play("missing.wav");
		assertSame(playing, LocalNotificationPlugin.mMediaPlayer);

		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		// At music volume 0, play releases the old player, which reaches END, and installs a new
		// one that is only INITIALIZED, never started.
		plugin.play("Default");
		assertNotSame(playing, LocalNotificationPlugin.mMediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
		assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(LocalNotificationPlugin.mMediaPlayer).getState());

		MediaPlayer last = LocalNotificationPlugin.mMediaPlayer;
		// stop releases the current player and clears the static field.
		plugin.stop();
		assertNull(LocalNotificationPlugin.mMediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());

		// Each play closes the sound asset's descriptor; Robolectric's asset emulation keeps one
		// handle of its own for each open, so 40 plays may leave 40 open, not 80.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++) {
			plugin.play("Default");
		}
		// A margin of 60 allows the 40 handles kept by the asset emulation plus slack, but fails
		// if each play also left its own descriptor open, which would add 80.
		assertTrue(new File("/proc/self/fd").list().length < open + 60);
	}
}
