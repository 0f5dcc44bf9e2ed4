/*
 * Builds page URLs from the configured base and derives values sent to the server: a DPI scaled to
 * a 1280x720 reference screen and the app's version name.
 */
package app.webload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import app.config.EnvConfig;
import app.config.PageUrl;

@SuppressLint("SetJavaScriptEnabled")
public class WebUtils {
	public static String buildPageUrl(PageUrl page){
		return EnvConfig.baseUrl + page.path;
	};

	public static int computeScaleDpi(Activity activity) {

		final double originalWidth = 1280d;
		final double originalHeight = 720d;

	    // デバイスの画面サイズ(density=px)の取得
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

	    final int width = displayMetrics.widthPixels;
	    final int height = displayMetrics.heightPixels;
	    final int dpi = displayMetrics.densityDpi;

	    // 基準サイズとの比率を算出
		double heightRatio = originalHeight / height;
		double widthRatio = originalWidth / width;
		double scale;
		// The axis needing the larger shrink to fit the reference decides the scale. Example:
		// 2400x1080 at 420 dpi gives heightRatio 0.667 over widthRatio 0.533, so scale =
		// 420*720/1080 = 280.
		if (heightRatio > widthRatio) {
			scale = (dpi * originalHeight) / height;
		} else {
			scale = (dpi * originalWidth) / width;
		}

		// Rounds down rather than to the nearest value, so 279.9 becomes 279.
		int dpiRet = Double.valueOf(Math.floor(scale)).intValue();

		return dpiRet;
	}
	public static String appVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "android";
		}
	}
}
