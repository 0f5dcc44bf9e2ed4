package jp.synotia.sdk.internal.util;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class BitmapUtil {

	/** A copy of the bitmap scaled to width x height pixels. */
	public static Bitmap resize(Bitmap bitmap, float width, float height) {
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	}

	public static int dpToPx(DisplayMetrics metrics, int dp) {
		return Math.round(dp * metrics.density);
	}
}
