/*
 * Holds the result of a sent Request: status code, message, headers and the body stream. A null
 * stream marks the response as closed, so getStream and load throw IllegalStateException after
 * close(). close() also closes the request that produced the response.
 */
package jp.synotia.sdk.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.synotia.sdk.internal.util.Logger;

public abstract class Response implements Closeable {
	
	/** ステータスコード */
	public int statusCode = 0;
	/** ステータス文字列 */
	public String message = null;
	
	/** データの InputStream */
	public InputStream stream;
	
	/** 通信しているレスポンスのヘッダ */
	public Map<String, java.util.List<java.lang.String>> headers = null;
	
	/** このレスポンスを作成したリクエスト */
	public Request request;
	
	/** このレスポンスがクローズ済みか、まだ開いているかをチェックします。 */
	private void ensureOpen() {
		if (stream == null) {
			throw new IllegalStateException("The stream was closed.");
		}
	}
	
	public InputStream getStream() {
		ensureOpen();
		return stream;
	}
	
	/**
	 * Runs the loader over this response's stream and returns the loader's result, which is null
	 * if parse never called setResult.
	 */
	public <T> T load(ContentLoader<T> contentLoader) throws IOException {
		
		ensureOpen();
		
		if (contentLoader == null) {
			throw new NullPointerException("contentLoader is null");
		}
		
		contentLoader.load(this);
		return contentLoader.getResult();
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	/**
	 * このResponseにデータ InputStream を設定します。
	 * @param stream 設定するストリーム
	 */
	public void setStream(InputStream stream) {
		this.stream = stream;
	}
	
	/** ステータスメッセージを設定します。 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/** HTTP レスポンス時のヘッダが入ったマップを設定します。 */
	public void setHeaders(Map<String,java.util.List<String>> headers) {
		this.headers = headers;
	}
	
	/** このレスポンスを作成したリクエストを Response に設定します。 */
	public void setRequest(Request request) {
		this.request = request;
	}
	
	/** HTTPステータスコードを取得します。 */
	public int getStatusCode() {
		return statusCode;
	}
	
	/** HTTPステータスメッセージを取得します。 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * このレスポンスとデータ InputStream をクローズします。
	 */
	public void close() {
		Closeable request = this.request;
		InputStream stream = this.stream;
		
		// The fields are cleared before anything is closed, so a second close finds nulls and does
		// nothing. A failure closing the request is only logged, so the stream is still closed.
		this.request = null;
		this.stream = null;
		
		if (request != null) {
			try {
				request.close();
			} catch (IOException ex) {
				Logger.error(ex.getMessage(), ex);
			}
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				Logger.error(ex.getMessage(), ex);
			}
		}
	}
}
