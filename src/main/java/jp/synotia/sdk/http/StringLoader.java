/*
 * Reads a response stream into a String with the chosen encoding, which defaults to UTF-8.
 */
package jp.synotia.sdk.http;

import java.io.InputStream;

import jp.synotia.sdk.internal.util.IoUtils;

public class StringLoader extends ContentLoader<String> {
	
	public String encoding = null;
	public StringLoader(String encoding) {
		this.encoding = encoding;
	}
	public StringLoader() {
		this("UTF-8");
	}
	/**
	 * 標準的な文字列の解析処理
	 */
	@Override
	public void parse(InputStream inputStream) {
		
		if (inputStream == null) {
			throw new NullPointerException("stream is null");
		}
		// setResult marks the loader as loaded whatever value readString returns, including null.
		setResult(IoUtils.readString(inputStream, encoding));
	}
}
