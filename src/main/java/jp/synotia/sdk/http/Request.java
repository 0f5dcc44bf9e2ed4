/*
 * Base for an HTTP request that collects a method, parameters, headers and an optional multipart
 * body, with send left to subclasses. execute runs send on an Executor inside a BackgroundTask and
 * feeds the Response to a ContentLoader. It then calls the ResponseHandler with the response, the
 * loader's result and any error, and closes the response. Closing the request releases its
 * multipart body.
 */
package jp.synotia.sdk.http;

import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.synotia.sdk.internal.util.BackgroundTask;

/**
 * Http通信を抽象化した、リクエストを表すクラス。
 * サブクラスで具体的な処理が実装される。
 */
public abstract class Request implements Closeable
{
	/** リクエスト処理の結果を通知するためのインターフェース */
	public interface ResponseHandler<T>
	{
		/**
		 * data is the loader's result, which is null when parsing never called setResult. error is
		 * set when sending or parsing failed.
		 */
		void onResponse(Response response, T data, BackgroundTask.ErrorResult error);
	}

	/** リクエストの URL （ベース url） */
	public final String url;

	/** HTTP メソッド（GET等） */
	public String method;
	
	/** 解析済みのリクエスト URI */
	public Uri uri;
	
	/** リクエストパラメータ */
	public HashMap<String, String> params;
	/** ヘッダ */
	public HashMap<String, String> headers;

	/** 発行対象が Multipart/Form-data である場合、そのデータ */
	public MultipartBody body = null;
	/** 自動的にリダイレクトするかどうか */
	public boolean followRedirects = true;
	
	/**
	 * リクエストを作成します。
	 * 
	 * @param url リクエストを行う URL
	 */
	public Request(String url) {
		// Defaults to GET with empty parameter and header maps.
		method = "GET";
		params = new HashMap<String, String>();
		headers = new HashMap<String, String>();
		this.url = url;
	}
	
	/**
	 * 非同期にリクエストを送信します。
	 * @param executor タスクを実行する Executor
	 * @param contentLoader コンテンツを解析するローダー
	 * @param handler 結果を受け取るハンドラ
	 */
	public <T> void execute(Executor executor, final ContentLoader<T> contentLoader, final ResponseHandler<T> handler) {
		executor.execute(createTask(contentLoader, handler));
	}
	
	/**
	 * リクエスト送信、コンテンツの解析、ResponseHandler へのイベント通知を行う BackgroundTask の派生を作成します。
	 */
	private <T> BackgroundTask<?> createTask(final ContentLoader<T> contentLoader, final ResponseHandler<T> handler) {
		
		final ContentLoader<T> loaderRef = contentLoader;
		final ResponseHandler<T> handlerRef = handler;
		
		return new BackgroundTask<Response>() {
			
			Response fetch()
			{
				Response response = null;
				try {
					// レスポンス
					response = send();
					
					// リクエストの結果からコンテンツを読み込む
					try {
						loaderRef.load(response);
					} catch(IOException ex) {
						// コンテンツの読み込みで失敗した場合は、InputStream の読み込み失敗を示すので
						// エラーとして処理する
						
						if (response.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
							// サーバからのレスポンスとしてエラーではなかったはずなので
							// エラーとしてスローする
							throw ex;
						}
						// Parse failures on a response of 400 or above are reported with that
						// status and message. Below 400 the IOException is rethrown into the outer
						// catch, so a 200 with an undecodable body is reported as -2.
						fail(response.getStatusCode(), response.getMessage(), ex);
					}
				}
				catch(IOException ex)
				{
					// An IOException from send, or one rethrown from parsing, is reported with
					// code -2. response stays null when send itself threw.
					fail(-2, ex.getMessage(), ex);
				}
				return response;
			}
			@Override
			public void handleResponse(int responseCode, Response result, BackgroundTask.ErrorResult error) {
				if (handlerRef != null) {
					// The response is closed after the handler returns, so the handler must take
					// what it needs from the response before returning.
					handlerRef.onResponse(result, loaderRef.getResult(), error);
				}
				if (result != null) {
					result.close();
				}
			}
			@Override
			public Response call() {
				return fetch();
			}
		};
	}
	
	/**
	 * このリクエストのメソッド（POST/GET）を指定します。
	 * @param method 指定するメソッド
	 */
	public void setMethod(String method) {
	
		if (method == null) {
			throw new NullPointerException("method is null");
		}
		if (method.isEmpty()) {
			throw new IllegalArgumentException("method is empty");
		}
		// Stored uppercased, e.g. "post" becomes "POST", which HttpRequest.send matches exactly.
		this.method = method.toUpperCase();
	}
	
	/**
	 * ヘッダを追加します。
	 * @param key ヘッダのフィールド名
	 * @param value ヘッダの値
	 */
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	/**
	 * 指定したキーと値のペアをまとめて追加します。
	 * @param params 追加するパラメータ
	 */
	public void addParams(Map<String, String> params) {
		// Keys already present are overwritten with the new values.
		this.params.putAll(params);
	}
	
	/** パラメータを指定します。
	 * 
	 * @param key パラメータキー
	 * @param value パラメータ
	 */
	public void addParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * このリクエストがボディを持っているかどうかを返します。
	 */
	public boolean hasBody() {
		// A MultipartBody with no parts counts as no body, so form-encoded parameters are sent
		// instead.
		return body != null && body.getPartCount() > 0;
	}
	
	/**
	 * パラメータを（x-www-form-urlencodedのフォーマットで）エンコードして文字列を返します
	 */
	public String encodeParams() {
		
		StringBuilder sb = new StringBuilder();
		
		String prefix = "";
		
		// Order follows HashMap iteration, not insertion order. Keys and values are
		// percent-encoded, e.g. {a: "x&y"} gives a=x%26y.
		for( Map.Entry<String,String> me : params.entrySet() )
		{
			String key = Uri.encode(me.getKey());
			String value = Uri.encode(me.getValue());
			
			sb.append(prefix).append(key).append('=').append(value);
			prefix = "&";
		}
		
		return sb.toString();
	}
	
	/**
	 * このリクエストパラメータを、URI のクエリとしてエンコードします。
	 */
	public void appendParamsToUri() {
		
		// クエリの末尾にパラメータを追加する
		Uri.Builder builder = uri.buildUpon();
		// uri must already be set, which send does. Each call appends the params again to whatever
		// query uri already holds.
		for( Map.Entry<String,String> me : params.entrySet() )
		{
			String key = me.getKey();
			String value = me.getValue();
			builder.appendQueryParameter(key, value);
		}
		
		uri = builder.build();
	}

	@Override
	public void close()
	{
		if (body != null)
		{
			// The body is cleared after closing, so a second close does nothing.
			body.close();
			body = null;
		}
	}

	/**
	 * リクエストを発行し、Response を返します。
	 * 
	 * @return Response
	 */
	public abstract Response send() throws IOException;

}
