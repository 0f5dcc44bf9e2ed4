/*
 * Exercises PlatformUtilPlugin's device and app queries against Robolectric shadows. Each test
 * first builds a fresh UnityActivity. Tests then set up a shadow (clipboard, settings, Wi-Fi,
 * package manager, StatFs, a battery broadcast) and compare the plugin's answer. The clipboard is
 * read from a separate thread to match how the game calls it.
 */
package jp.belmeria.unityplatformutil;

import static com.calvotor.popolocrois.Game.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.calvotor.popolocrois.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilPluginTest {
	private UnityActivity activity;
	private final PlatformUtilPlugin plugin = new PlatformUtilPlugin();

	@Before
	public void start() {
		activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
	}

	/** ClipboardGet as the game calls it, from its own thread. */
	private String clipboardFromTheGameThread() throws Exception {
		// The value "unset" tells a get that never completed apart from one that returned null.
		final AtomicReference<String> clip = new AtomicReference<String>("unset");
		Thread game = new Thread(() -> clip.set(plugin.ClipboardGet()));
		game.start();
		// Waits, through idleUntil, until the game thread has ended, so clip holds the value that
		// thread stored.
		idleUntil(() -> !game.isAlive());
		return clip.get();
	}

	@Test
	public void clipboardSetThenGetFromTheGameThread() throws Exception {
		// An empty clipboard reads as null.
		assertNull(clipboardFromTheGameThread());
		plugin.ClipboardSet("invite code 123");
		assertEquals("invite code 123", clipboardFromTheGameThread());
	}

	@Test
	public void openBrowserStartsAViewIntent() {
		plugin.OpenBrowser("https://example.com/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/news"), started.getData());
	}

	@Test
	public void deviceAndAppFacts() {
		// The emulator string is the build fingerprint and product joined by one space.
		assertEquals(Build.FINGERPRINT + " " + Build.PRODUCT, plugin.GetEmulator());
		assertEquals("1.0.0", plugin.GetAppVersion());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", plugin.GetAndroidId());
		// Two calls return different values, so GetUniqID is not a stored id.
		assertNotEquals(plugin.GetUniqID(), plugin.GetUniqID());
		shadowOf(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
		assertEquals("02:11:22:33:44:55", plugin.GetMacAddress());

		// Installing only a package with the superuser name is enough for IsRooted to return true.
		PackageInfo superuser = new PackageInfo();
		superuser.packageName = PlatformUtilPlugin.APP_NAME_SUPERUSER;
		shadowOf(activity.getPackageManager()).installPackage(superuser);
		assertTrue(plugin.IsRooted());
	}

	@Test
	public void storagePathsAndFreeSpace() {
		assertEquals(activity.getCacheDir().getAbsolutePath(), plugin.GetLocalTemporaryPath());
		assertEquals(activity.getFilesDir().getAbsolutePath(), plugin.GetLocalStragePath());
		// The stats are 1000 blocks in total, 300 free and 250 available. The expected 250 × 4096
		// = 1024000 bytes shows the plugin uses available blocks, not free ones, at the shadow's
		// 4096-byte block size.
		ShadowStatFs.registerStats(plugin.GetLocalStragePath(), 1000, 300, 250);
		assertEquals(250L * 4096, plugin.GetAvailableStorage(plugin.GetLocalStragePath()));
	}

	@Test
	public void batteryLevelAndPlugFromTheBatteryBroadcast() {
		// The broadcast is sticky, so it is still there when the plugin reads battery state
		// afterwards. The level is 40 over a scale of 50, which gives 0.8.
		activity.getApplicationContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		assertEquals(0.8f, plugin.GetBatteryLevel(), 0.0001f);
		assertEquals(BatteryManager.BATTERY_PLUGGED_USB, plugin.GetBatteryPlug());
	}
}
