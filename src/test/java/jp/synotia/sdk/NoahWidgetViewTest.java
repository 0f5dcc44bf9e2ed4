/*
 * Tests NoahWidgetView, the singleton overlay that shows offers in a WebView, against a
 * MockWebServer. The dispatcher answers any path containing "missing" with 404, any .png path with
 * an image, and anything else with text that is not an image. This lets each offer bundle choose
 * which image loads fail. Before each test, the singleton is reset and attached to a fresh
 * UnityActivity. Results are read from log lines of the form "widget result N ": 900 appears on
 * open, 903 on close and 901 after the error dialog's button.
 */
package jp.synotia.sdk;

import static com.calvotor.popolocrois.Game.idleUntil;
import static com.calvotor.popolocrois.Game.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvotor.popolocrois.UnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import jp.synotia.sdk.internal.util.Logger;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoahWidgetViewTest {
	private final MockWebServer server = new MockWebServer();
	private UnityActivity activity;
	private NoahWidgetView widget;

	@Before
	public void start() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				try {
					if (request.getPath().contains("missing")) {
						return new MockResponse().setResponseCode(404).setBody("not found");
					}
					// Image bodies come from png(), and any failure there is rethrown as an
					// AssertionError so the test does not get a half-built response.
					return new MockResponse().setBody(request.getPath().endsWith(".png") ? png() : new Buffer().writeUtf8("not an image"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		server.start();
		ApiClient.getInstance(RuntimeEnvironment.getApplication()).baseUrl = server.url("/").toString();
		activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		// Clearing the static instance makes getInstance build a new widget for this test.
		NoahWidgetView.instance = null;
		widget = NoahWidgetView.getInstance(activity);
		activity.addContentView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	/**
	 * Builds an offer whose three image URLs point at the mock server, so each test chooses
	 * success or failure by path. The background colour is #336699.
	 */
	private Bundle offer(String backImage, String closeImage, String returnImage, String launcherButtons) {
		Bundle b = new Bundle();
		b.putString("widget_url", "http://127.0.0.1/offers");
		b.putString("back_image_url", server.url(backImage).toString());
		b.putString("close_image_url", server.url(closeImage).toString());
		b.putString("return_image_url", server.url(returnImage).toString());
		b.putString("launcher_buttons", launcherButtons);
		b.putString("background_color", "#336699");
		return b;
	}

	/**
	 * Builds JSON for two launcher buttons, a and b, each with on and off images served as PNG and
	 * its own link.
	 */
	private String launchers() {
		return "[{\"id\":\"a\",\"image_on_url\":\"" + server.url("/a_on.png") + "\",\"image_off_url\":\"" + server.url("/a_off.png")
				+ "\",\"link_url\":\"http://127.0.0.1/a\"},{\"id\":\"b\",\"image_on_url\":\"" + server.url("/b_on.png")
				+ "\",\"image_off_url\":\"" + server.url("/b_off.png") + "\",\"link_url\":\"http://127.0.0.1/b\"}]";
	}

	private static boolean resultLogged(int result) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
			if (item.msg.startsWith("widget result " + result + " ")) {
				return true;
			}
		}
		return false;
	}

	private void open(Bundle offer) throws Exception {
		widget.create(offer);
		// The widget counts as open once its WebView exists.
		idleUntil(() -> widget.webView != null);
	}

	/**
	 * Sends a raw down and up at (1, 1), since the launcher image reacts to touch events rather
	 * than performClick.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void opensSizedToTheScreenShowsTheOffersAndCloses() throws Exception {
		open(offer("/bg.png", "/close.png", "/back.png", launchers()));
		assertTrue(resultLogged(900));
		int shortSide = Math.min(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
		// Width is 0.9 of the shorter screen side, and height is width × 1.333. For example, a
		// 320-pixel side gives 288 × 383.
		assertEquals((int) (0.9f * shortSide), (int) widget.widgetWidth);
		assertEquals((int) (widget.widgetWidth * 1.333f), (int) widget.widgetHeight);
		// The alpha of 204 combined with #336699 shows the configured colour is drawn with partial
		// transparency.
		assertEquals(Color.argb(204, 0x33, 0x66, 0x99), ((ColorDrawable) widget.rootLayout.getBackground()).getColor());
		assertEquals("http://127.0.0.1/offers", shadowOf(widget.webView).getLastLoadedUrl());
		// The first launcher starts selected with its off image hidden, while the second shows its
		// off image.
		assertEquals(View.INVISIBLE, widget.launcherButtons.get(0).offImageView.getVisibility());
		assertEquals(View.VISIBLE, widget.launcherButtons.get(1).offImageView.getVisibility());
		assertEquals(1, widget.backButtonLayout.getChildCount());
		// Orientation is held at portrait while open and returned to sensor on close.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		widget.closeButtonLayout.getChildAt(0).performClick();
		idleUntil(() -> resultLogged(903));
		// Closing detaches the widget and drops its WebView.
		assertNull(widget.getParent());
		assertNull(widget.webView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	/** The widget's frame is the screen below the bars, in pixels, upright in landscape too. */
	private void assertFramesTheScreen() throws Exception {
		open(offer("/bg.png", "/close.png", "/back.png", launchers()));
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams frame = widget.widgetContainer.getLayoutParams();
		assertEquals(screen.widthPixels, frame.width);
		// The frame fills the screen width and the height left after the status and title bars.
		assertEquals(screen.heightPixels - widget.statusBarHeight - widget.titleBarHeight, frame.height);
		assertEquals(0f, widget.rootLayout.getRotation(), 0f);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void framesTheScreenAtAHighDensity() throws Exception {
		assertFramesTheScreen();
	}

	@Test
	@Config(qualifiers = "land")
	public void framesTheScreenInLandscape() throws Exception {
		assertFramesTheScreen();
	}

	@Test
	public void launcherButtonLoadsItsLinkIsTrackedAndBackGoesBackThenCloses() throws Exception {
		open(offer("/bg.png", "/close.png", "/back.png", launchers()));
		WebView webView = widget.webView;
		// Tapping b loads its link and swaps the selection: b's off image hides and a's reappears.
		tap(widget.launcherButtons.get(1).offImageView);
		assertEquals("http://127.0.0.1/b", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, widget.launcherButtons.get(1).offImageView.getVisibility());
		assertEquals(View.VISIBLE, widget.launcherButtons.get(0).offImageView.getVisibility());
		RecordedRequest track;
		// Requests for images come first, so the loop skips them until the launcher tracking
		// request arrives.
		do {
			track = server.takeRequest(5, TimeUnit.SECONDS);
		} while (!track.getPath().equals("/widget/launcher_button"));
		assertTrue(track.getBody().readUtf8().contains("launcher_button_id=b"));

		// With history, back only goes back in the WebView and sends no close. Without history,
		// back closes with 903.
		shadowOf(webView).setCanGoBack(true);
		View back = widget.backButtonLayout.getChildAt(0);
		back.performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(resultLogged(903));
		shadowOf(webView).setCanGoBack(false);
		back.performClick();
		idleUntil(() -> resultLogged(903));
	}

	@Test
	public void requiredImageThatFailsShowsTheErrorDialogWhoseButtonSends901() throws Exception {
		// Two failures are covered: a background image that returns 404, and a close image served
		// as text that is not an image.
		for (String[] images : new String[][] {{"/missing.png", "/close.png"}, {"/bg.png", "/close.txt"}}) {
			ShadowLog.clear();
			widget = NoahWidgetView.getInstance(activity);
			widget.create(offer(images[0], images[1], "/back.png", launchers()));
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Error", shadowOf(dialog).getTitle().toString());
			// The WebView is never created when a required image fails.
			assertNull(widget.webView);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleUntil(() -> resultLogged(901));
			// Resetting the dialog shadow makes the next case wait for its own dialog.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void missingBackImageOrBadLauncherJsonStillOpens() throws Exception {
		// A failed back image and launcher JSON that cannot be parsed do not block opening; they
		// leave no back button and null launcherButtons.
		open(offer("/bg.png", "/close.png", "/missing-back.png", "{not json"));
		assertTrue(resultLogged(900));
		assertEquals(0, widget.backButtonLayout.getChildCount());
		assertNull(widget.launcherButtons);
	}

	@Test
	public void linkThatIsNotHttpOpensOutside() throws Exception {
		open(offer("/bg.png", "/close.png", "/back.png", launchers()));
		WebView webView = widget.webView;
		// An https link stays inside the WebView. A market link is overridden and started outside
		// as a VIEW intent.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://127.0.0.1/page"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=game"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=game", started.getDataString());
	}
}
