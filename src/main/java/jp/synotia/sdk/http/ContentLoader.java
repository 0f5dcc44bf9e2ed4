package jp.synotia.sdk.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * コンテンツを解析して保持します。
 * @param <T> 解析したコンテンツの型
 */
public abstract class ContentLoader<T> {
	
	public T result = null;
	public boolean loaded = false;
	
	
	/**
	 * 派生クラスで実装される、コンテンツの解析処理
	 * @param stream 解析するストリーム
	 */
	public abstract void parse(InputStream stream) throws IOException;
	
	/**
	 * 解析した結果を設定します。
	 * 派生クラスから呼び出す必要があります。
	 * @param value 解析結果
	 */
	public void setResult(T value) {
		// Marks the loader as loaded even when value is null.
		result = value;
		this.loaded = true;
	}
	
	public T getResult() {
		// Returns null until a subclass calls setResult, so a parse that never sets a result reads
		// as null.
		if (!loaded) {
			return null;
		}
		return result;
	}
	
	/**
	 * 指定された Response をロードします。
	 * @param response 読み込むレスポンス
	 */
	public void load(Response response) throws IOException {
		
		if (response == null) {
			throw new NullPointerException("response is null");
		}
		
		// Throws on a closed Response before parse is reached, and also throws when the stream is
		// absent.
		InputStream stream = response.getStream();
		if (stream == null) {
			throw new IllegalStateException("content stream is null");
		}
		
		parse(stream);
	}
}
