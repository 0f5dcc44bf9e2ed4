/*
 * Builds a GET connection carrying the client's identification headers, runs it through
 * HttpLoadTask and routes the result to a WebView. The constructor wires a ListenerAdapter as
 * listener and a GameReleaseFilter as filter, both holding the same legion activity. requestPage
 * is meant to run once per instance, on the UI thread as AsyncTask.execute requires; the loader
 * then drops its game reference, and the adapter and filter drop theirs when they finish.
 */
package app.webload;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map.Entry;

import jp.belmeria.legion;

@SuppressLint({"NewApi"})
public class WebPageLoader extends HttpLoadTask {

	public static class GameReleaseFilter implements HttpLoadTask.ResponseFilter {
		private legion game = null;

		public GameReleaseFilter(legion game) {
			this.game = game;
		}

		@Override
		public String filterBody(String body) {
			try {
				WebUtils.computeScaleDpi(game);
			} finally {
				game = null;
			}
			return body;
		}
	}

	public static class ListenerAdapter implements HttpLoadTask.LoadListener {
		public WebView webView = null;
		public legion game;
		public LoadListener listener = null;

		public ListenerAdapter(legion game, WebView webView, LoadListener listener) {
			super();
			this.game = game;
			this.webView = webView;
			this.listener = listener;
		}

		@Override
		public void onLoadResult(LoadResult result) {
			// Posting moves the WebView update onto the UI thread; the main looper runs it also for a
			// web view that is not attached, whose own post() waits for an attach. The optional
			// listener is called directly, because onPostExecute already runs on the UI thread.
			new Handler(Looper.getMainLooper()).post(new ResultRunnable(this, result));

			if (listener != null) {
				listener.onLoadResult(result);
			}

		}
	}

	public legion game = null;

	public WebPageLoader(legion game, WebView webView, LoadListener listener) {
		super(new ListenerAdapter(game, webView, listener), new GameReleaseFilter(game));
		this.game = game;
	}

	// Shared by all loaders and incremented in ResultRunnable, which runs on the UI thread.
	public static long requestCounter = 0;
	public void requestPage(String url) throws IOException {

		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();

		conn.setRequestMethod("GET");
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);

		// Extra headers from legion.exHeader are added first, before the fixed client headers
		// below.
		for (Entry<String, String> entry : legion.exHeader.entrySet()) {
			conn.addRequestProperty(	entry.getKey(), entry.getValue());
		}

		conn.addRequestProperty("USER_TOKEN_JCRRJ98EBK", legion.UserToken);

		// Falls back to "android" when the package info cannot be read.
		final String clientVer = WebUtils.appVersionName(game);
		conn.addRequestProperty("F4S_CLIENT_VER", clientVer);
		conn.addRequestProperty("F4S_OS_VERSION", Build.VERSION.RELEASE);
		conn.addRequestProperty("F4S_IOS_PLATFORM", Build.HARDWARE);

		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);

		String size = legion.getViewSize();
		conn.addRequestProperty("F4S_WEBVIEW_SIZE",size);
		

		// game is still needed here, which is why it is cleared only after execute has started the
		// task.
		final int dpi =  game.getDpi();
		String scale = Integer.toString(dpi);
		conn.addRequestProperty("F4S_DPI", scale);
		super.execute(conn);
		game = null;

	}
}
