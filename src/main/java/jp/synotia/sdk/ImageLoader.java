package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The SDK's own images, shipped by the app as drawables named jp_synotia_sdk_image_N.
 */
public class ImageLoader {
	private static ImageLoader instance;
	private final Context context;

	private ImageLoader(Context context) {
		this.context = context;
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	/** 1 close, 20 pause mark, 29 / 30 full screen on / off, 31 / 32 sound off / on. */
	public Bitmap getBitmap(int number) {
		Resources res = context.getResources();
		int id = res.getIdentifier("jp_synotia_sdk_image_" + number, "drawable", context.getPackageName());
		return BitmapFactory.decodeResource(res, id);
	}
}
