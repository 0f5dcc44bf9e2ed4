/*
 * Reads the BUILD_ENV manifest meta-data into shared static fields and derives the debug flag from
 * it.
 */
package app.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class EnvConfig {
	public static String buildEnv;
	public static String baseUrl;
	/**
	 * Stays true until loadBuildEnv runs; an empty BUILD_ENV clears it.
	 */
	public static boolean debugEnabled = true;

	public static void loadBuildEnv(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			buildEnv = app.metaData.getString("BUILD_ENV");
			if (buildEnv.length() == 0)  {
				debugEnabled = false;
			} else {
				debugEnabled = true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, buildEnv and debugEnabled keep their earlier values.
			e.printStackTrace();
		}
	}
}
