/*
 * Runs a prepared HttpURLConnection on a background thread, reads the body as text, optionally
 * rewrites it through a ResponseFilter and hands a LoadResult to a LoadListener on the UI thread.
 * doInBackground stores the outcome in the result field; onPostExecute delivers it and then clears
 * result, filter and listener. Error statuses and timeouts come back inside the LoadResult, other
 * failures as a null result, never as thrown exceptions.
 */
package app.webload;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpLoadTask extends AsyncTask<HttpURLConnection, Void, Void> {

	/**
	 * Lets a caller transform the body before it is stored; it runs on the background thread.
	 */
	public static interface ResponseFilter {
		String filterBody(String body);
	}

	public static interface LoadListener {
		void onLoadResult(LoadResult result);
	}

	public static class LoadResult {
		public final String data;
		public final URL url;
		public final int statusCode;

		public LoadResult(String data, URL url, int statusCode) {
			this.data = data;
			this.url = url;
			this.statusCode = statusCode;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{ statusCode: ").append(Integer.toString(statusCode)).append(", data: \"").append(data).append("\", url: \"").append(url).append("\" }");
			return builder.toString();
		}
	}

	public LoadListener listener = null;
	public ResponseFilter filter = null;
	/**
	 * Set on the worker thread and read in onPostExecute; null means the request failed with an
	 * unexpected exception.
	 */
	public LoadResult result = null;

	public HttpLoadTask(LoadListener listener, ResponseFilter filter) {
		this.listener = listener;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	public Void doInBackground(HttpURLConnection... params) {
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			conn = params[0];
			// These timeouts replace any the caller already set on the connection.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			// An error status has no page to read: it is reported with its code and no data.
			if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				result = new LoadResult(null, conn.getURL(), conn.getResponseCode());
				return null;
			}

			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));

			StringBuilder builder = new StringBuilder();
			// Each line, including the last, gets \n appended, so \r\n endings become \n.
			for (;;) {
				String line = reader.readLine();
				if (line == null)
					break;
				builder.append(line).append("\n");
			}

			String body = builder.toString();
			if (filter != null) {
				body = filter.filterBody(body);
			}
			result = new LoadResult(body, conn.getURL(), conn.getResponseCode());

		} catch (SocketTimeoutException e) {
			// A timeout is reported as status 408 with no data, so the listener can tell it apart
			// from other failures.
			result = new LoadResult(null, conn.getURL(), HttpURLConnection.HTTP_CLIENT_TIMEOUT);
		} catch (Exception e) {
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	public void onPostExecute(Void result) {
		// The listener must be set; clearing the fields afterwards drops the task's references
		// once the result is delivered.
		listener.onLoadResult(this.result);
		this.result = null;
		this.filter = null;
		this.listener = null;
	}

}
