/*
 * Robolectric tests of UnityActivity, PlatformUtilPlugin and the other player activities. What
 * reaches the game is read back from the log under UnityPlayer.TAG: messages() gives each
 * UnitySendMessage as "object method text", and lifecycle() gives the first word of every entry,
 * the player call's name. Tests drive dialogs, progress screens, fades, deep links, menus and
 * lifecycle events, running the main looper wherever results are posted to it. @Before resets the
 * statics both classes share.
 */
package com.calvotor.popolocrois;

import static com.calvotor.popolocrois.Game.idleUntil;
import static com.calvotor.popolocrois.Game.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.belmeria.legion;
import jp.belmeria.unityplatformutil.PlatformUtilPlugin;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

	@Before
	public void newProcess() {
		// The app keeps this state in statics, which live as long as the process.
		UnityActivity._launchURL = null;
		UnityActivity.alertDialog = null;
		UnityActivity.progressDialog = null;
		// PlatformUtilPlugin keeps its own layout and fade view. Init fills them from a
		// UnityActivity or builds a new layer in another activity, as the fade tests check.
		PlatformUtilPlugin.layout = null;
		PlatformUtilPlugin.fadeView = null;
		PlatformUtilPlugin.visibility = false;
	}

	private static UnityActivity start() {
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(UnityActivity.class).setup().get();
	}

	private static List<String> lifecycle() {
		StringBuilder calls = new StringBuilder();
		// Only the first word is kept: "UnitySendMessage Game _CallbackDialog 1" becomes
		// "UnitySendMessage", and "pause" stays "pause".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			calls.append(item.msg.split(" ")[0]).append(',');
		}
		// Joining with commas and splitting again gives the list; a log with no entries yields one
		// empty string.
		return Arrays.asList(calls.toString().split(","));
	}

	/** Also the README's start command, which prints what the activity shows. */
	@Test
	public void startShowsThePlayerWithTheOverlayAndClearsNotifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before start must be gone afterwards, so start clears active
		// notifications.
		nm.notify(7, new Notification.Builder(RuntimeEnvironment.getApplication()).setSmallIcon(android.R.drawable.ic_dialog_info).build());

		UnityActivity activity = start();

		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("UnityActivity started: content " + content.getChildAt(0).getClass().getSimpleName()
				+ " + overlay " + content.getChildAt(1).getClass().getSimpleName()
				+ " (fade view visibility " + UnityActivity.fadeView.getVisibility() + "), web view "
				+ legion.getViewSize() + ", notifications " + nm.getActiveNotifications().length);
		// The content view holds the player at index 0 and the overlay layout at index 1, whose
		// first child is the fade view, GONE at start.
		assertSame(activity.mUnityPlayer, content.getChildAt(0));
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(UnityActivity.layout, content.getChildAt(1));
		assertSame(UnityActivity.fadeView, UnityActivity.layout.getChildAt(0));
		assertEquals(View.GONE, UnityActivity.fadeView.getVisibility());
		assertNotNull(legion.getWebViewP());
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test
	@Config(qualifiers = "w360dp-h780dp-xxhdpi")
	public void tallScreenGetsTheMaskAndA720To1280Letterbox() {
		UnityActivity activity = start();
		// Running the main looper lets work posted during start finish before the layout is
		// measured.
		shadowOf(Looper.getMainLooper()).idle();

		View content = activity.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) content.getRootView();
		assertNotNull(root.findViewById(R.id.iphonex_top));
		assertNotNull(root.findViewById(R.id.iphonex_under));
		// 1080 x 2340: 1080 / 720 * 1280 = 1920 high, (2340 - 1920) / 2 = 210 from the top.
		assertEquals(1920, content.getLayoutParams().height);
		assertEquals(210, content.getTop());
	}

	@Test
	public void deepLinkIsKeptUntilClearedAndNewIntentsAreForwarded() {
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("popolocrois://open?page=1")).putExtra("mid", "m1");
		ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class, launch).setup();
		UnityActivity activity = controller.get();
		// GetLaunchURL returns the launch intent's data as a string until ClearLaunchURL sets it
		// to null.
		assertEquals("popolocrois://open?page=1", activity.GetLaunchURL());
		activity.ClearLaunchURL();
		assertNull(activity.GetLaunchURL());

		// A new intent with data replaces the kept URL. It is also forwarded, extras included, to
		// MessageForwardingService with the c2dm RECEIVE action.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("popolocrois://open?page=2")).putExtra("mid", "m2"));
		assertEquals("popolocrois://open?page=2", activity.GetLaunchURL());
		Intent forwarded = shadowOf(activity).getNextStartedService();
		assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
		assertEquals("m2", forwarded.getStringExtra("mid"));

		// An intent without data leaves the kept URL as it was.
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals("popolocrois://open?page=2", activity.GetLaunchURL());
	}

	@Test
	public void dialogReportsOpenButtonsAndBackToTheGame() {
		UnityActivity activity = start();

		// Arguments: the receiving game object, title, message, and the first and second button
		// labels.
		activity.OpenDialog("Game", "title", "message", "Yes", "No");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(UnityActivity.DIALOG_STAT_OPEN, activity.GetDialogStatus());
		// A second OpenDialog while one shows makes no new dialog and sends no message.
		activity.OpenDialog("Game", "second", "ignored", "Yes", "No");
		assertSame(dialog, ShadowDialog.getLatestDialog());
		// The negative button maps to DIALOG_BUTTON2 and the positive one to DIALOG_BUTTON1; the
		// status is read after the looper runs.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UnityActivity.DIALOG_BUTTON2, activity.GetDialogStatus());
		activity.CloseDialog();
		assertEquals(UnityActivity.DIALOG_STAT_INIT, activity.GetDialogStatus());

		// An empty second label hides the negative button.
		activity.OpenDialog("Game", "title", "one button", "OK", "");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UnityActivity.DIALOG_BUTTON1, activity.GetDialogStatus());
		activity.CloseDialog();

		activity.OpenDialog("Game", "title", "back", "OK", "");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The back key counts as the second button.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.CloseDialog();

		// The codes traced: 1 on each open, 3 for the second button, 2 for the first, and 3 again
		// for the back key. CloseDialog sends nothing.
		assertEquals(Arrays.asList("Game _CallbackDialog 1", "Game _CallbackDialog 3",
				"Game _CallbackDialog 1", "Game _CallbackDialog 2",
				"Game _CallbackDialog 1", "Game _CallbackDialog 3"), messages());
		assertEquals(UnityActivity.DIALOG_STAT_INIT, activity.GetDialogStatus());
	}

	@Test
	public void dialogThroughThePlugin() {
		UnityActivity activity = start();
		PlatformUtilPlugin plugin = new PlatformUtilPlugin();
		// Init names the game object, here PlatformUtil, that receives the plugin's callbacks.
		plugin.Init("PlatformUtil");

		plugin.OpenDialog("title", "message", "OK", "Cancel");
		assertEquals(UnityActivity.DIALOG_STAT_OPEN, plugin.GetDialogStatus());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UnityActivity.DIALOG_BUTTON1, plugin.GetDialogStatus());
		plugin.CloseDialog();
		assertEquals(UnityActivity.DIALOG_STAT_INIT, activity.GetDialogStatus());
		// The plugin's dialog goes through the activity: 1 on open, 2 for the first button.
		assertEquals(Arrays.asList("PlatformUtil _CallbackDialog 1", "PlatformUtil _CallbackDialog 2"), messages());
	}

	@Test
	public void progressShowsOnceAndHidesWithAndWithoutTheWait() throws Exception {
		final UnityActivity activity = start();
		shadowOf(Looper.getMainLooper()).idle();
		// SetPlatformUtilName names the object that receives _ProgressFinished.
		activity.SetPlatformUtilName("PlatformUtil");

		for (boolean snapshot : new boolean[] {true, false}) {
			activity.ShowProgress(true, snapshot);
			final Dialog dialog = UnityActivity.progressDialog;
			assertTrue(dialog.isShowing());
			activity.ShowProgress(true, snapshot);
			assertSame(dialog, UnityActivity.progressDialog);
			// With snapshot the spinner is the third child, otherwise the second, so the snapshot
			// mode adds one view before it.
			ImageView loader = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(snapshot ? 2 : 1);
			assertTrue(((AnimationDrawable) loader.getBackground()).isRunning());

			if (snapshot) {
				// Hide is asked only once activity.thread waits, so the snapshot path is already
				// in its wait when the request comes.
				idleUntil(() -> activity.thread.getState() == Thread.State.WAITING);
			}
			long asked = System.nanoTime();
			activity.HideProgress(true, snapshot);
			idleUntil(() -> UnityActivity.progressDialog == null);
			assertFalse(dialog.isShowing());
			if (snapshot) {
				// A snapshot hide takes at least half a second, 500,000,000 ns, after it is asked.
				assertTrue(System.nanoTime() - asked >= 500_000_000L);
			}
		}
		// Each mode sends one show and one hide, although ShowProgress was called twice.
		assertEquals(Arrays.asList("PlatformUtil _ProgressFinished show", "PlatformUtil _ProgressFinished hide",
				"PlatformUtil _ProgressFinished show", "PlatformUtil _ProgressFinished hide"), messages());
	}

	@Test
	public void pluginLoadScreenReachesTheActivityAndAnswersAtOnceElsewhere() throws Exception {
		start();
		shadowOf(Looper.getMainLooper()).idle();
		PlatformUtilPlugin plugin = new PlatformUtilPlugin();
		plugin.Init("PlatformUtil");
		// With UnityActivity running, LoadBgOn opens its progress dialog and LoadBgOff closes it.
		plugin.LoadBgOn("load", false);
		assertTrue(UnityActivity.progressDialog.isShowing());
		plugin.LoadBgOff(false);
		idleUntil(() -> UnityActivity.progressDialog == null);

		// Once another activity type is current, the plugin answers show and hide at once, under
		// its own object name, with no looper run before the check.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		PlatformUtilPlugin other = new PlatformUtilPlugin();
		other.Init("Other");
		other.ShowProgress();
		other.HideProgress();
		assertEquals(Arrays.asList("PlatformUtil _ProgressFinished show", "PlatformUtil _ProgressFinished hide",
				"Other _ProgressFinished show", "Other _ProgressFinished hide"), messages());
	}

	@Test
	public void fadeShowsTheFadeViewAndReportsTheTargetAlpha() {
		UnityActivity activity = start();
		PlatformUtilPlugin plugin = new PlatformUtilPlugin();
		plugin.Init("PlatformUtil");
		// Init with UnityActivity current takes the activity's own fade view and layout.
		assertSame(activity.GetFadeView(), PlatformUtilPlugin.fadeView);
		assertSame(activity.GetLayout(), PlatformUtilPlugin.layout);

		plugin.FadeOn(0, 0, 0, 0, 255, 300);
		assertEquals(View.VISIBLE, UnityActivity.fadeView.getVisibility());
		// _FadeCallback carries the target alpha, 255 here, and idling 500 ms lets this fade end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList("PlatformUtil _FadeCallback 255"), messages());
		// FadeOff hides the view that a finished fade left shown.
		plugin.FadeOff();
		assertEquals(View.GONE, UnityActivity.fadeView.getVisibility());

		// FadeOff stops a running fade: it hides the view and the stopped fade reports nothing.
		plugin.FadeOn(0, 0, 0, 255, 0, 300);
		plugin.FadeOff();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, UnityActivity.fadeView.getVisibility());
		assertEquals(Arrays.asList("PlatformUtil _FadeCallback 255"), messages());
	}

	@Test
	public void pluginMakesItsOwnFadeLayerInAnotherActivity() {
		// In UnityPlayerActivity, Init builds a FrameLayout at content index 1 with the fade view
		// as its first child.
		Activity other = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		new PlatformUtilPlugin().Init("PlatformUtil");
		ViewGroup content = other.findViewById(android.R.id.content);
		assertSame(PlatformUtilPlugin.layout, content.getChildAt(1));
		assertSame(PlatformUtilPlugin.fadeView, ((FrameLayout) content.getChildAt(1)).getChildAt(0));
	}

	@Test
	public void settingsForTheGame() {
		UnityActivity activity = start();
		assertEquals("ja_JP", activity.GetLocale());
		assertEquals(UnityActivity.FCM_ID, activity.GetFcmId());
		assertEquals(UnityActivity.NOAH_CONSUMER_KEY, activity.GetNoahConsumerKey());
		assertEquals(UnityActivity.NOAH_APP_NAME, activity.GetNoahAppName());
		// SetNoahId stores the id that GetNoahId returns; the other getters return the class
		// constants.
		activity.SetNoahId("noah-1");
		assertEquals("noah-1", activity.GetNoahId());
	}

	@Test
	public void lifecycleAndInputReachThePlayerInEachActivity() {
		for (Class<? extends Activity> type : Arrays.asList(UnityActivity.class, UnityPlayerActivity.class, UnityPlayerNativeActivity.class)) {
			// The log is cleared for each type, so lifecycle() and messages() see only this
			// activity.
			ShadowLog.clear();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Activity activity = controller.get();
			// Only UnityActivity has a receiver name for the MemoryPurge messages.
			if (activity instanceof UnityActivity) {
				((UnityActivity) activity).SetPlatformUtilName("PlatformUtil");
			}
			// Every step from here should show up as a player call in the log: the key and touch
			// events as injectEvent and destroy as quit.
			controller.pause().resume();
			activity.onWindowFocusChanged(false);
			Configuration landscape = new Configuration(activity.getResources().getConfiguration());
			landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
			controller.configurationChange(landscape);
			long now = SystemClock.uptimeMillis();
			// dispatchKeyEvent returning true means the event was consumed.
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
			assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
			activity.onLowMemory();
			activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
			controller.pause().stop().destroy();

			List<String> calls = lifecycle();
			assertTrue(type + " " + calls, calls.containsAll(Arrays.asList("pause", "resume", "windowFocusChanged", "configurationChanged", "injectEvent", "quit")));
			if (type == UnityActivity.class) {
				// UnityActivity turns onLowMemory and onTrimMemory each into a MemoryPurge message
				// with empty text, two in all. The other activities pass both to the player as
				// lowMemory.
				assertEquals(Arrays.asList("PlatformUtil MemoryPurge ", "PlatformUtil MemoryPurge "), messages());
			} else {
				assertEquals(2, java.util.Collections.frequency(calls, "lowMemory"));
			}
		}
	}

	@Test
	public void menuQuitIsSentToTheGameAndThePluginOpensTheMenu() {
		UnityActivity activity = start();
		// OpenMenu, given a file name, fills the options menu of the current activity, and its
		// first item quits.
		new PlatformUtilPlugin().OpenMenu("menu.plist");
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("終了", menu.findItem(Menu.FIRST).getTitle().toString());
		// Clicking it sends CallFromAndroidMenu with quit as the text.
		assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST));
		assertEquals(Arrays.asList("PlatormUtil CallFromAndroidMenu quit"), messages());
	}
}
