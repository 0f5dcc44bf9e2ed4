/*
 * Screen and link helpers. shouldOpenExternally is true for any scheme but http or https, and also
 * for a URL with no scheme, since equalsIgnoreCase(null) is false. The Context form of openUrl
 * adds FLAG_ACTIVITY_NEW_TASK, which a start from outside an activity needs.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DeviceUtils {

	/** A smallest width of 600dp or more. */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The widget's web view shows only http and https pages. */
	public static boolean shouldOpenExternally(String url) {
		String scheme = Uri.parse(url).getScheme();
		return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
	}

	public static void openUrl(String url, Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openUrl(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
