/*
 * Runs on the UI thread to apply one LoadResult: failures go to the game's network error handlers,
 * and a successful body is loaded into the WebView under its URL plus a fresh counter parameter.
 * In every case it then clears the adapter's references.
 */
package app.webload;

import java.net.HttpURLConnection;

import app.webload.HttpLoadTask.LoadResult;
import app.webload.WebPageLoader.ListenerAdapter;

public class ResultRunnable implements Runnable {
	public final ListenerAdapter adapter;
	public final LoadResult result;
	public ResultRunnable(ListenerAdapter adapter, LoadResult result) {
		this.adapter = adapter;
		this.result = result;

	}
	@Override
	public void run() {
		try {
			if (result == null) {
				adapter.game.onNetworkError(-1);
				return;
			}
			// Only 200 and 206 count as success; a 408 timeout is dropped without calling any
			// error handler.
			if (result.statusCode != HttpURLConnection.HTTP_OK && result.statusCode != HttpURLConnection.HTTP_PARTIAL) {
				if (result.statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
					return;
				}
				adapter.game.onNetworkError(true, result.statusCode);
				return;
			}
			if (adapter.game == null || adapter.webView == null) {
				adapter.game.onNetworkError(true, -1);
				return;
			}
			String url = result.url.toString();
			// For example page?a=1 becomes page?a=1&__counter=5 and page becomes page?__counter=5,
			// after which the shared counter is 6.
			if (url.indexOf('?') > 0) {
				url = url + "&__counter=" + Long.toString(WebPageLoader.requestCounter++);
			} else {
				url = url + "?__counter=" + Long.toString(WebPageLoader.requestCounter++);
			}

			adapter.game.setCurrentLocation(url);
			adapter.webView.stopLoading();
			
			adapter.webView.loadDataWithBaseURL(url, result.data, "text/html", "UTF-8", url);
			adapter.webView.postInvalidate();

		} catch (Exception e) {
			e.getMessage();
		}finally{
			adapter.game = null;
			adapter.webView = null;
			adapter.listener = null;
		}
	};
	
}
