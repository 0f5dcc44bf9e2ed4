/*
 * Exposes Android device, clipboard, storage and UI helpers to a Unity game through one instance,
 * which the constructor stores in sInstance. Init must run first: it records the Unity game object
 * name used for UnitySendMessage callbacks. On the UI thread it then either borrows a layout and
 * fade view from the host activity by reflection or builds its own full-screen overlay. FadeOn and
 * FadeOff share the static fadeView, alphaAnime and visibility fields. Dialog and progress calls
 * forward by reflection to same-named methods on the current activity. Outside such an activity,
 * progress calls answer Unity directly with a "_ProgressFinished" message.
 */
package jp.belmeria.unityplatformutil;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.belmeria.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlatformUtilPlugin {

	public static final String APP_NAME_SUPERUSER = "com.noshufou.android.su";
	public String mGameObject;
	public float batteryLevel;
	public int batteryPlug;

	/**
	 * Each construction overwrites this, so getInstance returns the most recently built plugin, or
	 * null before any has been built.
	 */
	public static PlatformUtilPlugin sInstance;
	public static PlatformUtilPlugin getInstance() {
		return sInstance;
	}
	
	public PlatformUtilPlugin() {
		sInstance = this;
	}

	public static FrameLayout layout;
	public static View fadeView;
	/**
	 * Only Init sets this, and nothing resets it to false; the progress methods use it to choose
	 * between reflection and a direct Unity reply.
	 */
	public boolean isUnityActivity = false;
	public static AlphaAnimation alphaAnime;

	/**
	 * Written by the UI-thread runnable in ClipboardGet and read by the calling thread once the
	 * latch opens.
	 */
	public String clip = null;
	public String ClipboardGet() {
		final Activity activity = UnityPlayer.currentActivity;		
		// A latch with count 1 makes the caller wait for the UI-thread read; the runnable counts
		// down even when the clipboard is empty or holds no text.
		final CountDownLatch count = new CountDownLatch(1); 
		// Reset first, so an empty clipboard or a non-text first item yields null rather than the
		// previous call's text.
		clip = null;
		activity.runOnUiThread( new Runnable() {
			public void run() {
				ClipboardManager cmg = (ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE); 
				ClipData clipData = cmg.getPrimaryClip();
				if (clipData != null) {
					// Only the first item of a multi-item clip is read.
					ClipData.Item item = clipData.getItemAt(0);
					CharSequence text = item.getText();
					if (text != null) {
						clip = text.toString();  
					}
				}
				count.countDown();
			}
		});
		try {
			count.await();	 // 処理終了まで待ち
		} catch (Exception e) {
			Log.e(TAG, e.getMessage().toString());
		}
		return clip;
	}

	public void ClipboardSet(final String clip) {
		final Activity activity = UnityPlayer.currentActivity;
		// The write is posted to the UI thread and not awaited, so this method returns before the
		// clipboard changes.
		activity.runOnUiThread( new Runnable() {
			public void run() {
				ClipboardManager cmg = (ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
				ClipData clipData;
				// "simple text" is only the clip's label; the content is stored as plain text.
				clipData = ClipData.newPlainText("simple text", clip);
				cmg.setPrimaryClip(clipData);
			}
		});
	}
    
    public void OpenBrowser(String url) {
        Activity activity = UnityPlayer.currentActivity;
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(i);
    }

	/**
	 * Joins the build fingerprint and product name with one space, e.g. "fp prod", and leaves any
	 * emulator decision to the caller.
	 */
	public String GetEmulator() {
		StringBuilder sb = new StringBuilder();
		sb.append(Build.FINGERPRINT);
		sb.append(" ");
		sb.append(Build.PRODUCT);
		return sb.toString();
	}

	public String GetAppVersion() {
		// Stays empty when the package lookup fails.
		String ret = "";
		Activity activity = UnityPlayer.currentActivity;
		PackageManager packageManager = activity.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(activity
					.getPackageName(), PackageManager.GET_META_DATA);
			ret = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns true if the package named by APP_NAME_SUPERUSER is installed, or if an "su" process
	 * can be started, which is destroyed at once; false only when both checks fail.
	 */
	public boolean IsRooted() {
		Activity activity = UnityPlayer.currentActivity;
		try {
			activity.getPackageManager().getApplicationInfo(APP_NAME_SUPERUSER, 0);
			return true;
		} catch (NameNotFoundException er) {
		} catch (Exception e) {
			Log.d(TAG, e.getMessage().toString());
		}
		// A NameNotFoundException from the package check falls through to this second check
		// without logging.
		try {
			Runtime.getRuntime().exec("su").destroy();
			return true;
		} catch (IOException e) {
			Log.d(TAG, e.getMessage().toString());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage().toString());
		}
		return false;
	}

	/**
	 * Android may delete files in the cache directory when storage runs low.
	 */
	public String GetLocalTemporaryPath() {
		Activity activity = UnityPlayer.currentActivity;
		return activity.getCacheDir().getAbsolutePath();
	}

	// オフラインで保持したいもの
	public String GetLocalStragePath() {
		Activity activity = UnityPlayer.currentActivity;
		return activity.getFilesDir().getAbsolutePath();
	}

	public void CloseDialog() {
		try {
			Activity activity = UnityPlayer.currentActivity;
			// getMethod finds only public methods; if the activity has none by this name, the
			// exception is logged and nothing happens.
			final Method method = activity.getClass().getMethod("CloseDialog");
			method.invoke(activity);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage().toString());
		}
	}

	public int GetDialogStatus() {
		// Stays 0 when the activity lacks the method or the call throws.
		int ret = 0;
		try {
			Activity activity = UnityPlayer.currentActivity;
			final Method method = activity.getClass().getMethod("GetDialogStatus");
			ret = (Integer) method.invoke(activity);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage().toString());
		}
		return ret;
	}

	public void FadeOff() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.FROYO)
			public void run() {
				// The view is hidden whether its fade still runs or has ended at the target alpha.
				if (fadeView != null && fadeView.getVisibility() == View.VISIBLE) {
					if (alphaAnime != null) {
						alphaAnime.cancel();
					}
					fadeView.setVisibility(View.GONE);
					// Clearing the flag lets the next FadeOn start a new fade.
					visibility = false;
				}
			}
		});
	}

	public static boolean visibility;
	public void FadeOn(final int r, final int g, final int b, final int fa, final int ta, final int duration) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// While a fade is running, visibility is true, so further FadeOn calls are
				// dropped, not queued.
				if (visibility == false) {
					fadeView.setVisibility(View.VISIBLE);
					fadeView.bringToFront();
					layout.requestFocus();
					fadeView.requestFocus();
					Log.d(TAG, "Fade: " + fa + " " + ta + " " + duration);
  					// The background is fully opaque; the visible transparency comes only from the
  					// animation.
  					fadeView.setBackgroundColor(Color.argb(255, r, g, b));
					visibility = true;
					AlphaAnimation anim;
					// fa and ta are on a 0–255 scale and are divided into 0–1; e.g. fa 0, ta 255
					// fades from transparent to opaque.
					anim = new AlphaAnimation((float) fa / 255, (float) ta / 255);
					alphaAnime = anim;
					anim.setAnimationListener(new AlphaAnimation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}
						public void onAnimationEnd(Animation animation) {
							// The target alpha is sent back as a decimal string, e.g. "255", to
							// the game object's "_FadeCallback".
							String data = "" + ta;
							visibility = false;
							UnityPlayer.UnitySendMessage(mGameObject, "_FadeCallback", data);
						}
						public void onAnimationRepeat(Animation animation) {
						}
					});
					anim.setDuration(duration);
					// Fill-after keeps the view at the target alpha after the animation ends,
					// until FadeOff hides it.
					anim.setFillAfter(true);
					fadeView.startAnimation(anim);
				}
			}
		});
	}

	public String GetMacAddress() {
		Activity activity = UnityPlayer.currentActivity;
		WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public long GetAvailableStorage(String path) {
		// Returns bytes available to the app: available blocks times block size, e.g. 1000 blocks
		// of 4096 bytes give 4,096,000.
		StatFs stat =  new StatFs(path);
		long free ;
		long size ;
		// The long getters exist from API 18; older devices use the int versions, whose results
		// are widened before multiplying.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			free = stat.getAvailableBlocksLong();
			size = stat.getBlockSizeLong();
		} else {
			free = stat.getAvailableBlocks();
			size = stat.getBlockSize();
		}
		return free*size;
	}

	public void Destroy() {
	}
	
	public static final String TAG = "PlatformUtilPlugin";
		
	//レイアウトを取得
	public void Init(String gameObject) {
		mGameObject = gameObject;	
		final Activity activity = UnityPlayer.currentActivity;
		// Matches when the fully qualified class name contains "UnityActivity" at any position
		// after the first character.
		if(activity.getClass().getName().indexOf("UnityActivity")>0)
		{
			isUnityActivity=true;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// layout is static, so a later Init keeps the first overlay and only updates the
				// game object name and the activity flag.
				if (layout == null) {
					if(isUnityActivity){
						try {
						 		// Each reflective step depends on the earlier ones; if any throws,
						 		// the fields after it stay unset, e.g. a missing GetFadeView
						 		// leaves fadeView null.
						 		final Method method = activity.getClass().getMethod("SetPlatformUtilName", String.class);
            					method.invoke(activity, mGameObject);
							final Method getLayout = activity.getClass().getMethod("GetLayout");
							layout = (FrameLayout) getLayout.invoke(activity);
							final Method getFadeView = activity.getClass().getMethod("GetFadeView");
							fadeView = (View) getFadeView.invoke(activity);
     				   } catch (Exception e) {
         				   Log.e(TAG, e.getMessage().toString());
        				}
					}else{
						layout = new FrameLayout(activity);
						// The overlay covers the whole screen.
						activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						// Making the layout focusable lets the requestFocus calls in FadeOn take
						// effect.
						layout.setFocusable(true);
						layout.setFocusableInTouchMode(true);
						fadeView = new View(activity);
						// Index 0 puts the fade view beneath any views added to the layout later;
						// it fills the whole layout.
						layout.addView(fadeView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
					}
				}
			}
		});
	}

	public void OpenDialog(final String title, final String message,
			final String button1, final String button2) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					final Method method = activity.getClass().getMethod("OpenDialog",
						String.class, String.class, String.class, String.class, String.class);
					// The game object name is passed ahead of the title, message and two button
					// labels.
					method.invoke(activity, mGameObject, title, message, button1, button2);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage().toString());
				}
			}
		});
	}


	public String  GetAndroidId() {
		Activity activity = UnityPlayer.currentActivity;
		return  Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Each call makes a new random UUID, which is not stored, so values differ from call to call.
	 */
	public String GetUniqID() {
        return UUID.randomUUID().toString();
	}

	public float GetBatteryLevel() {
		Activity activity = UnityPlayer.currentActivity;
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the last sticky battery intent and registers
		// nothing.
		Intent batteryStatus = activity.getApplicationContext().registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Cached for GetBatteryPlug, which returns 0 until this method has run.
		batteryPlug = batteryStatus.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1);
		// level 45 and scale 100 give 0.45.
		batteryLevel = ( level / (float) scale );
		return batteryLevel;
	}

	public int GetBatteryPlug() {
		return batteryPlug;
	}

	//ロード画面ＯＦＦ
	public void LoadBgOff(boolean lowerCameraFlag) {
		Log.d(TAG, "LoadBgOff: ");
		// The first argument, isWebView, is always true on this path.
		HideProgress(true,lowerCameraFlag);
	}
	
	//ロード画面ＯＮ
	public void LoadBgOn(String func,boolean doWebViewCaptureFlag) {
		Log.d(TAG, "LoadBgOn: " + func);
		ShowProgress(true,doWebViewCaptureFlag);
	}
	
	public String getGameObjectName(){
		return mGameObject;
	}
	/**
	 * Defaults to isWebView false and capture true.
	 */
	public void ShowProgress(){
		ShowProgress(false,true);
	}
	
	public void ShowProgress(final boolean isWebView, final boolean doWebViewCaptureFlag) {
		Log.d(TAG, "ShowProgress:" + isUnityActivity);
		if(isUnityActivity){
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						final Method method = activity.getClass().getMethod("ShowProgress",boolean.class,boolean.class);
						method.invoke(activity, isWebView, doWebViewCaptureFlag);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage().toString());
					}
				}
			});
		}else{
			// Outside a matching activity, no progress view is shown; Unity gets "show" at once,
			// from the calling thread.
			UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "show");
		}
	}
	
	public void HideProgress(){
		// Defaults to isWebView false and lowerCameraFlag false.
		HideProgress(false,false);
	}
	public void HideProgress(final boolean isWebView, final boolean lowerCameraFlag) {
		Log.d(TAG, "HideProgress:" + isUnityActivity);
		if(isUnityActivity){
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						final Method method = activity.getClass().getMethod("HideProgress",boolean.class,boolean.class);
						method.invoke(activity, isWebView, lowerCameraFlag);
					} catch (Exception e) {
						Log.e(TAG, "-----");
						Log.e(TAG, e.getMessage().toString());
					}
				}
			});
		}else{
			UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "hide");
		}
	}
	
	private int toColor(int r, int g, int b, int alpha){
		// Pure black is changed to blue 1: toColor(0,0,0,255) gives argb(255,0,0,1), while any
		// other colour is left as given.
		if(r==0&&g==0&&b==0) b = 1;
		return Color.argb(alpha, r, g, b);
	}
	
	public void OpenMenu(String plistPath) {
		// plistPath is only logged; the call just opens the activity's options menu on the UI
		// thread.
		Log.d(TAG, "OpenMenu: " + plistPath);
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.openOptionsMenu();
			}
		});
	}

}
