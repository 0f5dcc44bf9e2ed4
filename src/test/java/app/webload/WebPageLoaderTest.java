/*
 * Robolectric tests of page loading against a local MockWebServer, started fresh for each test
 * along with the game activity. They check the build environment read from manifest meta-data and
 * reread on an EnvReceiver broadcast, and the headers and counter parameter WebPageLoader adds.
 * They also check the page landing in legion's web view, the error dialogs carrying the status or
 * -1, and the page URL and scale dpi helpers.
 */
package app.webload;

import static com.calvotor.popolocrois.Game.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.calvotor.popolocrois.UnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.config.EnvConfig;
import app.config.PageUrl;
import app.receiver.EnvReceiver;
import jp.belmeria.legion;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class WebPageLoaderTest {
	private final MockWebServer server = new MockWebServer();
	private UnityActivity game;

	@Before
	public void start() throws Exception {
		server.start();
		// setup() runs create, start and resume, so legion.onCreate has loaded the build
		// environment and made the web view before any test uses them.
		game = Robolectric.buildActivity(UnityActivity.class).setup().get();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	private static AlertDialog errorDialog() throws Exception {
		// The dialog comes only once the request has been answered, so the main looper is run
		// until one exists.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void buildEnvironmentFollowsTheManifestAtStartAndOnAnyBroadcastToEnvReceiver() {
		assertEquals("TEST_IN", EnvConfig.buildEnv);
		assertTrue(EnvConfig.debugEnabled);
		// The installed package's meta-data is edited in place, and each broadcast to EnvReceiver
		// rereads BUILD_ENV from it.
		Bundle metaData = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;

		metaData.putString("BUILD_ENV", "PROD_JP");
		game.sendBroadcast(new Intent(game, EnvReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PROD_JP", EnvConfig.buildEnv);
		assertTrue(EnvConfig.debugEnabled);

		// An empty BUILD_ENV turns debugEnabled off, while TEST_IN and PROD_JP both leave it on.
		metaData.putString("BUILD_ENV", "");
		game.sendBroadcast(new Intent(game, EnvReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", EnvConfig.buildEnv);
		assertFalse(EnvConfig.debugEnabled);
	}

	@Test
	public void pageIsRequestedWithTheGameHeadersAndShownInTheWebView() throws Exception {
		legion.exHeader.put("X-Extra", "extra-value");
		legion.UserToken = "token-1";
		server.enqueue(new MockResponse().setBody("<html>top</html>"));
		server.enqueue(new MockResponse().setBody("<html>again</html>"));
		final WebView webView = legion.getWebViewP();
		final String url = server.url("/top/TopPage").toString();

		// Each request takes the next counter value. With counter 5 the first page is shown at
		// .../top/TopPage?__counter=5 and the second at ...?from=menu&__counter=6, joined with &
		// because that URL already has a query.
		long counter = WebPageLoader.requestCounter;
		new WebPageLoader(game, webView, null).requestPage(url);
		idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

		RecordedRequest request = server.takeRequest();
		assertEquals("extra-value", request.getHeader("X-Extra"));
		assertEquals("token-1", request.getHeader("USER_TOKEN_JCRRJ98EBK"));
		assertEquals("1.0.0", request.getHeader("F4S_CLIENT_VER"));
		assertEquals(Build.VERSION.RELEASE, request.getHeader("F4S_OS_VERSION"));
		assertEquals(Build.HARDWARE, request.getHeader("F4S_IOS_PLATFORM"));
		// The web view is never laid out here, so its width and height are both 0.
		assertEquals("0x0", request.getHeader("F4S_WEBVIEW_SIZE"));
		assertEquals(Integer.toString(game.getDpi()), request.getHeader("F4S_DPI"));

		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals(url + "?__counter=" + counter, shown.baseUrl);
		// The shown data ends with a newline that the served body did not have.
		assertEquals("<html>top</html>\n", shown.data);
		assertEquals(shown.baseUrl, game.currentLocation);

		new WebPageLoader(game, webView, null).requestPage(url + "?from=menu");
		// Compared by reference: the second load records a new object, so the wait ends once that
		// page is shown.
		idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != shown);
		assertEquals(url + "?from=menu&__counter=" + (counter + 1), game.currentLocation);
	}

	@Test
	public void errorStatusIsReportedWithItsCode() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
		new WebPageLoader(game, legion.getWebViewP(), null).requestPage(server.url("/missing").toString());
		assertTrue(shadowOf(errorDialog()).getMessage().toString().contains("(404)"));
		// A failed status leaves currentLocation unset.
		assertEquals(null, game.currentLocation);
	}

	@Test
	public void noAnswerIsReportedAsANetworkError() throws Exception {
		String url = server.url("/top").toString();
		// With the server shut down nothing answers at that address, and the loader reports -1
		// rather than an HTTP status.
		server.shutdown();
		new WebPageLoader(game, legion.getWebViewP(), null).requestPage(url);
		AlertDialog dialog = errorDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("(-1)"));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
	public void pageUrlAndScaleDensity() {
		// buildPageUrl prefixes EnvConfig.baseUrl, set here directly, to the page's path.
		EnvConfig.baseUrl = "http://127.0.0.1:8080/";
		assertEquals("http://127.0.0.1:8080/top/TopPage", WebUtils.buildPageUrl(PageUrl.INIT_URL));
		// 1920 x 1080 at 480 dpi: 480 * 1280 / 1920 = 320.
		assertEquals(320, WebUtils.computeScaleDpi(game));
	}
}
