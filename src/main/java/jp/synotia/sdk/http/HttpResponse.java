/*
 * Captures the status line, headers and body stream of a connected HttpURLConnection into a
 * Response. It keeps the connection so that closing the response also disconnects it.
 */
package jp.synotia.sdk.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class HttpResponse extends Response implements Closeable {

	/**　このレスポンスを作成したコネクション */
	public HttpURLConnection connection;
	
	/**
	 * 指定されたコネクションを使って HttpResponse を作成します。
	 * @param request レスポンスを作成したリクエスト
	 * @param connection 接続済みのコネクション
	 */
	public static HttpResponse fromConnection(HttpRequest request, HttpURLConnection connection)
		throws IOException {
		/** ステータスコード */
		int statusCode = 0;
		/** ステータス文字列 */
		String message = null;
		/** レスポンスストリーム */
		InputStream stream = null;
		/** HTTP レスポンスからのヘッダ */
		Map<String, List<String>> headers = null;

		// ステータスライン
		statusCode = connection.getResponseCode();
		message = connection.getResponseMessage();
		
		// ヘッダ
		headers = connection.getHeaderFields();
		
		// stream
		stream = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
		
		// The stream above comes from getErrorStream for codes of 400 and up, which can be null
		// when there is no error body. Below 400 it comes from getInputStream.
		HttpResponse response = new HttpResponse();
		response.setStatusCode(statusCode);
		response.setStream(stream);
		response.setRequest(request);
		response.setMessage(message);
		response.setHeaders(headers);
		response.connection = connection;
		return response;
	}

	@Override
	public void close() {
		// super.close() closes the request and the stream first. The connection is then
		// disconnected and cleared, so a repeated close does not disconnect again.
		super.close();
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

}
