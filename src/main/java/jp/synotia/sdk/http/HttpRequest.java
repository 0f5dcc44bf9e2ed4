/*
 * Sends a Request over HttpURLConnection. send parses the URL, then either writes the parameters
 * as the body (POST) or appends them to the query (any other method). It then connects and wraps
 * the connection in an HttpResponse. The request's multipart body is closed on every exit path by
 * the finally block.
 */
package jp.synotia.sdk.http;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends Request
{

	public HttpRequest(String url) {
		super(url);
	}

	/** コネクションを開き、必要であればボディを書き込む */
	private HttpURLConnection openConnection(boolean hasBody) throws IOException {
		
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		// Redirect handling follows the request's followRedirects flag, which defaults to true.
		// Both timeouts are 30,000 ms.
		connection.setInstanceFollowRedirects(followRedirects);
		// 接続タイムアウト 30秒
		connection.setConnectTimeout(1000 * 30); 
		// 接続時のデータ読み込みタイムアウト 30秒
		connection.setReadTimeout(1000 * 30);
		
		// ヘッダを指定
		HashMap<String,String> headers = this.headers;
		if (headers != null)
		{
			for (Map.Entry<String, String> e : headers.entrySet() )
			{
				connection.setRequestProperty(e.getKey(), e.getValue());
			}
		}

		// HTTPメソッドを指定
		connection.setRequestMethod(method);
	
		// ボディを送信
		if (hasBody) {
			// Writing the body calls getOutputStream, which opens the connection, so every header
			// must already be set by this point. A failed write drops the connection, as send does.
			try {
				writeBody(connection);
			} catch (IOException ex) {
				connection.disconnect();
				throw ex;
			}
		}
		
		return connection;
	}

	/** コネクションにボディを書き込む */
	private void writeBody(HttpURLConnection connection) throws IOException {
		//ボディを書き込む
		connection.setDoOutput(true);
		
		OutputStream outputStream = null;
		try {
			if (hasBody())
			{
				connection.setDoOutput(true);
				// The boundary is sixteen dashes followed by the current time in milliseconds. The
				// same string is passed to MultipartBody.writeTo to separate each part.
				String boundary = "----------------" + System.currentTimeMillis();
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				outputStream = connection.getOutputStream();

				body.writeTo(outputStream, params, boundary);
			} else {
				// ボディは持っていない場合、テキストデータとして書き込む
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				String charSet = "UTF-8";
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charSet);
				
				// Without multipart parts the params are sent URL-encoded, e.g. {q: "a b"} becomes
				// the bytes of q=a%20b. An empty map sends an empty body.
				byte[] bytes = encodeParams().getBytes("UTF-8");
				
				outputStream = connection.getOutputStream();
				outputStream.write(bytes);
			}
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}
	
	/**
	 * リクエストを発行し、結果として得られる HttpResponse を返します。
	 * @return Response オブジェクト
	 */
	@Override
	public Response send() throws IOException
	{
		// uri is rebuilt from url on every send, so query parameters appended by an earlier send
		// are not carried over.
		uri = Uri.parse(url);
		
		try
		{
			// HTTPメソッドによって接続方法を変える
			HttpURLConnection conn = null;
			// Methods are matched by exact string. setMethod uppercases, so setMethod("post")
			// reaches the POST branch, while PUT or DELETE fall to the default, which puts params
			// in the query and sends no body.
			switch (method) {
			case "POST":
				conn = openConnection(true);
				break;
			default://GET含む
				appendParamsToUri();
				conn = openConnection(false);
				break;
			}
			
			try {
				//接続
				conn.connect();
				
				// レスポンスから HttpResponse オブジェクトを作る
				return HttpResponse.fromConnection(this, conn);
			} catch (IOException ex) {
				// The connection is dropped when connect or reading the response fails. On success
				// it stays open and belongs to the returned HttpResponse, whose close()
				// disconnects it.
				conn.disconnect();
				throw ex;
			}
		} finally {
			// ボディを解放する
			close();
		}
	}
}
