/*
 * Decodes a response stream into a Bitmap for ContentLoader.
 */
package jp.synotia.sdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader extends ContentLoader<Bitmap> {
	
	/**
	 * 標準的な Bitmap の読み込み処理
	 */
	@Override
	public void parse(InputStream inputStream) throws IOException {
		
		if (inputStream == null) {
			throw new NullPointerException("stream is null");
		}
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		// BitmapFactory returns null for data it cannot decode. This is turned into an IOException
		// so Request's task reports it as an error.
		if (bitmap == null) {
			throw new IOException("Failed to load/create bitmap from stream.");
		}
		setResult(bitmap);
	}
	
}
