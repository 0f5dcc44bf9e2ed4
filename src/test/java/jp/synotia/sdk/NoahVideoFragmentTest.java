/*
 * Runs NoahMovieFragmentActivity and its NoahVideoFragment under Robolectric, with ApiClient
 * pointed at a MockWebServer. Each test queues server answers, then drives the fragment: making
 * the texture available starts playback, and a drawn frame records playPosition. Tests cover the
 * end of the video, back, close, tap, sound, full screen, a player error and a late server
 * failure, and check the activity's result and the completion or progress request sent. Server
 * responses are served in queue order, so the order of enqueue calls must match the order of
 * requests.
 */
package jp.synotia.sdk;

import static com.calvotor.popolocrois.Game.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import jp.synotia.sdk.internal.util.Logger;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NoahVideoFragmentTest {
	private final MockWebServer server = new MockWebServer();
	private ShadowMediaPlayer.MediaInfo video;
	private ActivityController<NoahMovieFragmentActivity> controller;
	private NoahMovieFragmentActivity activity;
	private NoahVideoFragment fragment;

	@Before
	public void start() throws Exception {
		server.start();
		// Sets the base URL to the mock server, so the completion and progress requests are
		// recorded and can be checked.
		ApiClient.getInstance(RuntimeEnvironment.getApplication()).baseUrl = server.url("/").toString();
		NoahGlossom.setUserIdentifier("user-1");
		// The MediaInfo is kept in a field, so a test can schedule a player error on it before
		// play. Its 1000 ms duration reappears as duration=1000 in the progress request.
		video = new ShadowMediaPlayer.MediaInfo(1000, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> video);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahMovieFragmentActivity.class)
				.putExtra("video_id", "v1").putExtra("title", "Trailer").putExtra("video_url", "http://127.0.0.1/v1.mp4")
				.putExtra("notice", "Watch to the end").putExtra("orientation", 1).putExtra("uid", "u1")
				.putExtra("game_orientation", 0);
		controller = Robolectric.buildActivity(NoahMovieFragmentActivity.class, intent).setup();
		activity = controller.get();
		// Idling lets the fragment transaction commit, so the tag lookup finds the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (NoahVideoFragment) activity.getFragmentManager().findFragmentByTag("NoahVideoFragment");
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	/** The host makes the texture available; the screen slides in and the video starts. */
	private void play() throws Exception {
		fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
		// Returns only after the shadow player has actually started playing.
		idleUntil(() -> fragment.mediaPlayer.isPlaying());
	}

	/** The host draws a frame some way into the video. */
	private void drawFrame() {
		// Moving the clock 200 ms ahead gives a nonzero play position, which the frame callback
		// then records.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		fragment.onSurfaceTextureUpdated(null);
	}

	private void assertFinishedWith(boolean completed) throws Exception {
		idleUntil(() -> activity.isFinishing());
		// Every finish carries result code 1001 and the video id. The default !completed makes a
		// missing flag fail the check instead of passing by accident.
		assertEquals(1001, shadowOf(activity).getResultCode());
		assertEquals("v1", shadowOf(activity).getResultIntent().getStringExtra("video_id"));
		assertEquals(completed, shadowOf(activity).getResultIntent().getBooleanExtra("video_comp_result", !completed));
	}

	private static String body(RecordedRequest request) {
		// Reading the body drains its buffer, so it is read once per request.
		return request.getBody().readUtf8();
	}

	@Test
	public void playedToTheEndReportsCompletionAndFinishesWithTheResult() throws Exception {
		// An ok JSON answer to the completion request leads to a finish with true.
		server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
		TextView title = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_text_header", "id", activity.getPackageName()));
		TextView notice = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_text_under", "id", activity.getPackageName()));
		play();
		assertEquals("Trailer", title.getText().toString());
		assertEquals("Watch to the end", notice.getText().toString());
		assertEquals(View.VISIBLE, fragment.surfaceLayout.getVisibility());
		drawFrame();
		assertTrue(fragment.playPosition > 0);

		// No further input follows: the test relies on waiting past the end of the 1000 ms video
		// to trigger the completion request.
		assertFinishedWith(true);
		RecordedRequest completion = server.takeRequest();
		assertEquals("/video/completion", completion.getPath());
		String sent = body(completion);
		// The sent body is passed as the assertion message, so a failure shows what was posted.
		assertTrue(sent, sent.contains("user_id=user-1") && sent.contains("video_id=v1") && sent.contains("uid=u1") && sent.contains("signature="));
	}

	@Test
	public void controlsSoundTapFullScreenAndBack() throws Exception {
		// An empty answer serves the progress request sent on back.
		server.enqueue(new MockResponse());
		play();
		// Playback starts muted at volume 0, and the volume button raises it to 1.
		assertEquals(0f, shadowOf(fragment.mediaPlayer).getLeftVolume(), 0f);
		fragment.volumeButton.performClick();
		assertEquals(1f, shadowOf(fragment.mediaPlayer).getLeftVolume(), 0f);

		// Each tap on the video toggles between paused, with the pause icon shown, and playing.
		fragment.textureView.performClick();
		assertFalse(fragment.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, fragment.pauseIcon.getVisibility());
		fragment.textureView.performClick();
		assertTrue(fragment.mediaPlayer.isPlaying());

		// Full screen shows its background and hides the close button; a second press brings the
		// close button back.
		fragment.fullscreenButton.performClick();
		assertEquals(View.VISIBLE, fragment.fullscreenBackground.getVisibility());
		assertEquals(View.INVISIBLE, fragment.closeButton.getVisibility());
		fragment.fullscreenButton.performClick();
		assertEquals(View.VISIBLE, fragment.closeButton.getVisibility());

		drawFrame();
		activity.onBackPressed();
		assertFinishedWith(false);
		RecordedRequest progress = server.takeRequest();
		assertEquals("/video/progress", progress.getPath());
		String sent = body(progress);
		// The progress request carries the last recorded playPosition and the video's 1000 ms
		// duration.
		assertTrue(sent, sent.contains("position=" + fragment.playPosition) && sent.contains("duration=1000"));
	}

	@Test
	public void closeButtonReportsProgressAndFinishesWithFalse() throws Exception {
		server.enqueue(new MockResponse());
		play();
		fragment.closeButton.performClick();
		assertFinishedWith(false);
		assertEquals("/video/progress", server.takeRequest().getPath());
	}

	@Test
	public void completionAnswerThatIsNoJsonFinishesWithFalse() throws Exception {
		// An answer that is not JSON finishes with false and is followed by a progress request,
		// which takes the second queued response.
		server.enqueue(new MockResponse().setBody("thanks"));
		server.enqueue(new MockResponse());
		play();
		drawFrame();
		assertFinishedWith(false);
		assertEquals("/video/completion", server.takeRequest().getPath());
		assertEquals("/video/progress", server.takeRequest().getPath());
	}

	@Test
	public void failedCompletionShowsTheErrorDialogWhoseButtonCloses() throws Exception {
		// The 500 answers the completion request; the empty response is left for the progress
		// request after the dialog closes.
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse());
		play();
		drawFrame();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Video error", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFinishedWith(false);
	}

	/** A failed completion answer that comes after the player closed the screen shows no dialog. */
	@Test
	public void failedCompletionAfterTheScreenClosedShowsNothing() throws Exception {
		// The answer is held for 1 s, long enough for the test to close and destroy the screen
		// before the failure arrives.
		server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS));
		server.enqueue(new MockResponse());
		play();
		drawFrame();
		// Waits until the completion request has reached the server, so the close happens while
		// the answer is pending.
		idleUntil(() -> server.getRequestCount() == 1);
		fragment.closeButton.performClick();
		assertFinishedWith(false);
		controller.pause().stop().destroy();
		// An empty log message under Logger.TAG is taken as the sign that the delayed answer has
		// been handled, before the test checks that no dialog exists.
		idleUntil(() -> ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(item -> item.msg.isEmpty()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A player error midway shows the error dialog; the video counts as not watched. */
	@Test
	public void playerErrorShowsTheErrorDialog() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
		// Schedules an error at 300 ms, after the 200 ms frame drawn below. The queued ok response
		// is then used by the progress request.
		video.scheduleErrorAtOffset(300, 1, -1004);
		play();
		drawFrame();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The video could not be played.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFinishedWith(false);
		assertEquals("/video/progress", server.takeRequest().getPath());
	}

	/** Recreated from its saved state, as after a rotation, the screen keeps the restored video. */
	@Test
	public void recreatedScreenKeepsItsVideo() {
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// A single back-stack entry after recreate means the restored fragment was kept rather
		// than added a second time.
		assertEquals(1, controller.get().getFragmentManager().getBackStackEntryCount());
	}
}
