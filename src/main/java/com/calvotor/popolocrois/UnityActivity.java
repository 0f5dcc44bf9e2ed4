/*
 * Hosts the Unity player as this activity's content and adds an overlay FrameLayout above it. On
 * screens taller than 2:1 it also adds a mask layout, and it re-lays out the content view so the
 * game area keeps a 720:1280 width-to-height ratio, centred vertically. The Unity side calls the
 * public Get/Set methods to read fixed configuration strings and the launch URL taken from VIEW
 * intents, and to open and close a modal alert dialog and a full-screen progress dialog. Dialog
 * state lives in static fields shared by OpenDialog, CloseDialog and the lifecycle callbacks, and
 * each change is reported back through UnitySendMessage. ShowProgress starts a worker thread that
 * blocks on a latch until HideProgress counts it down, then the handler dismisses the dialog on
 * the main thread.
 */
package com.calvotor.popolocrois;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.multidex.MultiDex;

import com.adcolony.sdk.AdColony;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;

import jp.belmeria.Log;
import jp.belmeria.legion;
import jp.belmeria.networkstatus.NetworkStatusActivity;

@SuppressLint("NewApi")
public class UnityActivity extends NetworkStatusActivity implements DialogInterface.OnClickListener, Runnable
{
	public static final String TAG	= "UnityActivity";
	
	/**
	 * These fixed strings are only read back through the matching Get methods below.
	 */
	public final static String FCM_ID = "__FCM_ID__";
	public final static String APPSFLYER_ID = "__APPSFLYER_ID__";

	public final static String NOAH_SECRET_KEY = "__NOAH_SECRET_KEY__";
	public final static String NOAH_CONSUMER_KEY = "__NOAH_CONSUMER_KEY__";
	public final static String NOAH_ACTION_ID = "__NOAH_ACTION_ID__";

	public final static String NOAH_GLOSSOM_USER_ID = "";
	public final static String NOAH_GLOSSOM_APP_ID = "";
	public final static String NOAH_GLOSSOM_ZONES = "";
	/**
	 * Unlike the final strings above, this is mutable and static, so a value set through SetNoahId
	 * is shared by every instance in the process.
	 */
	public static String NOAH_ID = "";

	public final static String LOCALE = "ja_JP";

	/**
	 * Holds the data URI of the latest ACTION_VIEW intent seen by onCreate or onNewIntent, and
	 * keeps it until ClearLaunchURL sets it back to null.
	 */
	public static String _launchURL = null;

	public UnityPlayer mUnityPlayer;

	public static View fadeView;
	public static FrameLayout layout;
	public static AlertDialog alertDialog;
	/**
	 * Name of the Unity GameObject that receives the _ProgressFinished and MemoryPurge messages;
	 * it must be set through SetPlatformUtilName before those messages are sent.
	 */
	public static String mProgressObject;
	public static Dialog progressDialog;
	public Thread thread;
	/**
	 * A new latch with a count of one is created on each ShowProgress, and HideProgress counts it
	 * down, so HideProgress needs at least one earlier ShowProgress.
	 */
	public CountDownLatch latch;
	/**
	 * When true, the worker thread waits an extra 500 ms after the latch opens before it hides the
	 * progress dialog.
	 */
	public static boolean mDialogHide;
	/**
	 * Filled in by the content layout listener in onCreate; ShowProgress uses it as the snapshot
	 * size when the web view has no size yet.
	 */
	public Point unityViewSize = new Point();
	public	boolean	addMasklayout = false;
	
	
	/**
	 * Status cycle: INIT means no dialog, OPEN means one is shown, and BUTTON1 or BUTTON2 records
	 * which button was pressed; each value is also sent to Unity as a string, for example "2" for
	 * the first button.
	 */
	public final static int DIALOG_STAT_INIT = 0;
	public final static int DIALOG_STAT_OPEN = 1;
	public final static int DIALOG_BUTTON1 = 2;
	public final static int DIALOG_BUTTON2 = 3;
	public static int dialog_status = DIALOG_STAT_INIT;

	@Override
	public void onNewIntent(Intent intent) {
		
		// Hands the new intent's extras to Firebase's MessageForwardingService as a RECEIVE action
		// before the activity handles the intent itself.
		Intent messagingEvent = new Intent(this, com.google.firebase.messaging.MessageForwardingService.class);
		messagingEvent.setAction("com.google.android.c2dm.intent.RECEIVE");
		messagingEvent.putExtras(intent);
		startService(messagingEvent);
		
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent() : " + intent.getExtras());
		// If the extras carry a "mid" value, it is passed on to sendMessageCounter.
		retrieveIntent(intent);

		String action = intent.getAction();
		// Only VIEW intents that carry data replace _launchURL; other intents leave the stored URL
		// as it was.
		if (action == Intent.ACTION_VIEW)
		{
			Uri url = intent.getData();
			if (url != null) {
				_launchURL = url.toString();
				Log.d(TAG, _launchURL);
			}
		}
		
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext, so the base context is already set when MultiDex
		// installs.
		MultiDex.install(this);
	}
	
	private void retrieveIntent(Intent intent) {
		Bundle data = intent.getExtras();
		if (data != null) {
			final String launchExtra = data.getString("launch");
			Log.d(TAG, "Launch Option: " + launchExtra);

			String mid = data.getString("mid");

			Log.d(TAG, "mid : " + mid);
			
			if (mid != null) {
				sendMessageCounter(getApplicationContext(), mid);

			}

		}
	}

	private void sendMessageCounter(final Context context, final String mid) {
	}


	private void registerInBackground() {

	}

	// Setup activity layout
	@Override public void onCreate (Bundle savedInstanceState)
	{
		// Set before the first Log.d call, so every log call below follows the DEBUG_LOG flag.
		Log.LOG = BuildConfig.DEBUG_LOG;
		Log.d(TAG, "onCreate");

		// Release a previous player instance
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}		

		// Window features have to be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		mUnityPlayer = new UnityPlayer(this);

		// Settings 
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// ****************************** [Android9対応] ******************************
		// ******************************  ノッチ対応      ******************************
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// On API 28 and later, the window may draw into the display cutout along the short
			// edges.
			lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;		 
		}

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// dialog_status is static and can outlive an earlier instance; resetting it here keeps
		// OpenDialog from being blocked by an old state.
		dialog_status = DIALOG_STAT_INIT;

		//-----------URL_SCHEME(特定のメッセージ)-----------
		//URL文字列を チェックして使う
		Intent intent = getIntent();
		String action = intent.getAction();
		if(action == Intent.ACTION_VIEW){
			Uri url = intent.getData();
			if(url != null) {
				_launchURL = url.toString();
				Log.d(TAG, _launchURL);
			}
		}
		Bundle data = intent.getExtras();
		if(data != null){
			String mid = data.getString("mid");
			Log.d(TAG, "mid : " + mid);
			if(mid != null){
				sendMessageCounter(getApplicationContext(), mid);
			}
		}

		// Overlay layer above the player. fadeView sits at index 0 and starts as GONE.
		layout = new FrameLayout(this);
		// addContentView puts the overlay above the player; the static reference is what GetLayout
		// returns.
		addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);

		fadeView = new View(this);
		layout.addView(fadeView, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
		
		fadeView.setVisibility(View.GONE);

		//**************** iPhoneX対応 ****************
		//Android時にはいる
		//Display
		final Point display = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(display);
		// This is the height the content would have at 720:1280 for the display width; for
		// example, a display 1080 wide gives 1080/720*1280 = 1920.
		final int real_h = (int)((float)display.x/720.f*1280);
		// Top offset that centres a real_h-tall area; a 1080x2340 display gives (2340-1920)/2 =
		// 210. The value is negative on displays shorter than real_h, but it is used only in the
		// branch where the ratio exceeds 2, which guarantees display.y > real_h.
		final int contentViewOffset = (display.y - real_h) / 2;

		LayoutInflater inflater = LayoutInflater.from(this);
		final FrameLayout maskLayout =
				(FrameLayout) inflater.inflate(R.layout.iphonex_mask, null);

		// NotchView
		final View contentView = findViewById(android.R.id.content);
		final float ScreenRate = (float)display.y/display.x;
		// For example, 2340/1080 is about 2.17, so the mask is attached; 2160/1080 is exactly 2.0,
		// so it is not.
		if(ScreenRate > 2.0f){
			((ViewGroup) contentView.getRootView()).addView(maskLayout);
		}

		maskLayout.bringToFront();

		// mask
		maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override public void onGlobalLayout() {
						// iphone
						View	topView = findViewById(R.id.iphonex_top);

						View	underView = findViewById(R.id.iphonex_under);

						// The mask spans the game area plus the top and bottom bars and is centred
						// on the display; with bars of 100 and 100 and a real_h of 1920 on a 2340
						// display, mask_h is 2120 and the top is 110.
						int		mask_h = topView.getHeight()+underView.getHeight()+real_h;
						resizeView(maskLayout, (display.y - mask_h) / 2, 0, mask_h, topView.getWidth());
					}
				});


		// contentView
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The layout params are changed in place and then applied again through
						// setLayoutParams.
						ViewGroup.LayoutParams lp = contentView.getLayoutParams();

						Log.d(TAG,"=== display " + display.y + " " + display.x);


						unityViewSize.x = display.x;
						unityViewSize.y = display.y;
						if( ScreenRate > 2.0f ){

							unityViewSize.x = contentView.getWidth();
							unityViewSize.y = contentView.getHeight();


							// Caps the content height at the 720:1280 height, so the game never
							// gets taller than that ratio.
							if( unityViewSize.y > real_h ){
								unityViewSize.y = real_h;
								lp.height = real_h;
								contentView.setLayoutParams(lp);
							}

							// The listener runs after every layout pass, and the parent's layout
							// puts the view back, so the offset is applied again whenever top has
							// drifted.
							if(contentViewOffset != contentView.getTop()){
								moveView(contentView, contentViewOffset, 0);
							}

						}else{


							unityViewSize.x = contentView.getWidth();
							unityViewSize.y = contentView.getHeight();

							// Here the ratio is at most 2, and only displays taller than 16:9 are
							// changed; for example, 1080x2160 gives real_h 1920 and an offset of
							// 120.
							if( display.y > real_h ){
								int contentViewOffset2 = (display.y - real_h) / 2;
								if( unityViewSize.y > real_h ){
									unityViewSize.y = real_h;
									lp.height = real_h;
									contentView.setLayoutParams(lp);
								}
								if(contentViewOffset2 != contentView.getTop()){
									moveView(contentView, contentViewOffset2, 0 );
								}
							}
						}
					}
				});




		// Clear the notification center
		NotificationManager notificationMgr = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
		// Clears every notification this app has posted; onStart does the same whenever the
		// activity becomes visible.
		notificationMgr.cancelAll();

		// AdColony SDKのバージョンを取得
		AdColony.getSDKVersion();
	}
	
	/**
	 * Sets the target object for progress and memory messages, so the Unity side should call this
	 * before ShowProgress or any memory callback.
	 */
	public void SetPlatformUtilName(String name)
	{
		UnityActivity.mProgressObject = name;
	}

	public String GetLocale()
	{
		return LOCALE;
	}

	public String GetFcmId()
	{
		return FCM_ID;
	}

	public String GetNoahActionId()
	{
		return NOAH_ACTION_ID;
	}

	public String GetNoahSecretKey()
	{
		return NOAH_SECRET_KEY;
	}

	public String GetNoahConsumerKey()
	{
		return NOAH_CONSUMER_KEY;
	}

	public String GetNoahGlossomUserId()
	{
		return NOAH_GLOSSOM_USER_ID;
	}

	public String GetNoahGlossomAppId()
	{
		return NOAH_GLOSSOM_APP_ID;
	}

	public String GetNoahGlossomZones()
	{
		return NOAH_GLOSSOM_ZONES;
	}
	
	public void SetNoahId(String id)
	{
		NOAH_ID = id;
	}

	public String GetNoahId()
	{
		return NOAH_ID;
	}

	public static String NOAH_APP_NAME = "ポポロクロイス物語";

	public String GetNoahAppName()
	{
		return NOAH_APP_NAME;
	}

	/**
	 * Reading the URL does not clear it; the caller must call ClearLaunchURL, or the same URL is
	 * returned again.
	 */
	public String GetLaunchURL()
	{
		if (_launchURL != null)
		{
			Log.d(TAG, "get:" + _launchURL);
		}
		
		return _launchURL;
	}

	public void ClearLaunchURL()
	{
		_launchURL = null;
	}

	public View GetFadeView()
	{
		return fadeView;
	}

	public FrameLayout GetLayout()
	{
		return layout;
	}

	public int GetDialogStatus()
	{
		return dialog_status;
	}

	/**
	 * Does nothing while an alertDialog exists or the status is not INIT. A button press moves the
	 * status to BUTTON1 or BUTTON2 and leaves alertDialog set, so CloseDialog must run before the
	 * next OpenDialog.
	 */
	public void	OpenDialog(final String gameObject, String title, String message, String btnMsg1, String btnMsg2){
		if(alertDialog != null){ return; }
		if(dialog_status != DIALOG_STAT_INIT){ return; }
		Log.d(TAG, "OpenDialog:" + dialog_status + " " + alertDialog);
		dialog_status = DIALOG_STAT_OPEN;
		setTheme(R.style.DialogFullscreen);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);	//タイトル
		builder.setMessage(message);	//メッセージ
		builder.setPositiveButton(btnMsg1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "" + DIALOG_BUTTON1);
				dialog_status = DIALOG_BUTTON1;
				Log.d(TAG, "OpenDialog:" + dialog_status);
			}
		});

		// The negative button is added only for a non-null, non-empty label, so a null or ""
		// btnMsg2 gives a one-button dialog.
		if (btnMsg2 != null && btnMsg2.length() > 0)
		{
			builder.setNegativeButton(btnMsg2, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "" + DIALOG_BUTTON2);
					dialog_status = DIALOG_BUTTON2;
					Log.d(TAG, "OpenDialog:" + dialog_status);
				}
			});
		}
			        
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		// Back reports BUTTON2 to Unity without changing dialog_status and returns false, so
		// normal back handling goes on; the search key is consumed.
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				Log.d(TAG, "onKey:" + keyCode);
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					// 戻るボタンを白でタップ	
					UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "" + DIALOG_BUTTON2);
					return false;
				}
				else if (keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					return true;
				}
				return false;
			}
		});
		alertDialog.show();
		
		// Sent after show(), so Unity receives "1" once the dialog is on screen.
		UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "" + DIALOG_STAT_OPEN);
	}

	public void CloseDialog(){
		Log.d(TAG, "CloseDialog " + dialog_status);
		// alertDialog is assigned right after the status leaves INIT in OpenDialog, so a non-INIT
		// status means a dialog exists to dismiss.
		if(dialog_status != DIALOG_STAT_INIT){
			alertDialog.dismiss();
			alertDialog = null;
			dialog_status = DIALOG_STAT_INIT;
		}
	}
	
	// スレッド
	@Override
	public void run()
	{
		try {
			latch.await();
			if (mDialogHide) {
				Thread.sleep(500);
			}
		}
		catch(InterruptedException e) {
			// An interrupt is only logged; the hide message below is still sent.
			Log.e(TAG, e.getMessage().toString());
		}
		handler.sendEmptyMessage(0);
	}


	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is where handleMessage runs.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			_HideProgress();
		}
	};

	/**
	 * Calling this twice is harmless: the null check makes the second call do nothing, and "hide"
	 * is sent only when a dialog was really dismissed.
	 */
	private void _HideProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished", "hide");
		}
	}

	public void ShowProgress(boolean tap, boolean storeScreen)
	{
		Log.d(TAG, "== ShowProgress");
		// プログレスダイアログ
		if(progressDialog != null) {
			Log.d(TAG, "== ShowProgress already exist");
			return;
		}

		progressDialog = new Dialog(this, R.style.DialogFullscreen) {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
			}
		};

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// The back key is passed back to the activity, which forwards key presses to
				// Unity, so the game still sees back while the progress dialog covers it.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					// 戻るボタンを白でタップ
					dispatchKeyEvent(event);
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					return true;
				}
				return false;
			}
		});
		
		progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Draws the current web view into a bitmap and uses it as the dialog background; if the
		// view has not been laid out (width or height 0), the Unity view size is used instead.
		if( storeScreen ) {

			WebView webView = legion.getWebViewP();

			int w = webView.getWidth();
			int h = webView.getHeight();

			if( w == 0 || h == 0 ) {
				w = unityViewSize.x;
				h = unityViewSize.y;
			}

			Bitmap webBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(webBmp);

			ImageView view = new ImageView(this);
			webView.draw(canvas);

			view.setImageBitmap(webBmp);

			progressDialog.setContentView(view);

		}


		//UnityPlayer用 ペラ
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.gravity = Gravity.CENTER;

		View view = new View(this);
		// An alpha of 125 out of 255 gives a black shade of roughly 49% over the content.
		view.setBackgroundColor(Color.argb(125, 0, 0, 0));
		progressDialog.addContentView(view, layoutParams);

		ImageView imgView = new ImageView(this);

		imgView.setBackgroundResource(R.drawable.loader);

		//ImageViewにAnimationDrawableを貼り付けたので
		//AnimationDrawableを取り出してアニメーション開始
		AnimationDrawable loader = (AnimationDrawable)imgView.getBackground();
		loader.start();


		progressDialog.addContentView(imgView, layoutParams);

		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		//*************** iPhoneX対応 ***************
		//Android時にはいる
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The window stays non-focusable while it is shown and the immersive flags are
			// applied, then the flag is cleared so the dialog can take focus and receive key
			// events for its key listener.
			progressDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		progressDialog.show();

		//*************** iPhoneX対応 ***************
		//Android時にはいる
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = progressDialog.getWindow().getDecorView();
			int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOption);
		}

		//**************** iPhoneX対応 ****************
		//対応機種の場合はいる
		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		// Each show gets a fresh latch and worker thread, and mDialogHide is reset so a delay from
		// an earlier hide does not carry over.
		mDialogHide = false;
		latch = new CountDownLatch(1);
		thread = new Thread(this);
		thread.start();

		UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished", "show");
	}
	
	public void HideProgress(boolean b, boolean dialogHide)
	{
		// mDialogHide is written before countDown, so the worker reads the new value once the
		// latch opens.
		mDialogHide = dialogHide;
		latch.countDown();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult - " + resultCode);
	}
	
	// Quit Unity
	@Override
	public void onDestroy ()
	{
		// Shuts the player down before the activity's own teardown.
		mUnityPlayer.quit();
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	// Pause Unity
	@Override
	public void onPause()
	{
	    super.onPause();
	    mUnityPlayer.pause();
	    Log.d(TAG, "onPause");
	}

	// Resume Unity
	@Override
	public void onResume()
	{
	    super.onResume();
	    mUnityPlayer.resume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Log.d(TAG, "onSaveInstanceState");
	}
	

	@Override
	public void onStart()
	{
		super.onStart();
		// Shows again any dialog that onStop hid, so open dialogs survive a stop and start.
		if(alertDialog != null) { alertDialog.show(); }
		if(progressDialog != null){	progressDialog.show(); }

		// Clear the notification center
		NotificationManager notificationMgr = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
		notificationMgr.cancelAll();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if(alertDialog != null) { alertDialog.hide(); }
		if(progressDialog != null){ progressDialog.hide(); }
		Log.d(TAG, "onStop");
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Asks the Unity object to free memory; onTrimMemory sends the same message for every trim
		// level.
		UnityPlayer.UnitySendMessage(mProgressObject, "MemoryPurge", "");
		Log.d(TAG, "onLowMemory");
	}

	@Override
	public void onTrimMemory(int level)
	{
		UnityPlayer.UnitySendMessage(mProgressObject, "MemoryPurge", "");
		Log.d(TAG, "onTrimMemory:" + level);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key, touch and generic motion events go straight to the player, and its result tells
		// whether the event was handled.
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	//----------ポップアップ用の-----------
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.d(TAG, "onClick: " + which);
	}
	
    // move view to new position using vertical or horizontal
    private void moveView(View view, int top, int left) {
        int width = view.getWidth();
        int height = view.getHeight();
        view.layout(left, top, left + width, top + height);
    }
    
    // resize view using vertical or horizontal
    private void resizeView(View view, int top, int left, int height, int width) {
		// Sets size and position in one call, with width and height given directly and not read
		// from the view.
		view.layout(left, top, left + width, top + height);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.d(TAG, "onCreateOptionsMenu");
        // Adds a single item with id Menu.FIRST, the id that onOptionsItemSelected checks for.
        menu.add(0, Menu.FIRST, Menu.NONE, "終了").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	super.onCreateOptionsMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
        case Menu.FIRST:
            // The quit request goes to the fixed object name "PlatormUtil", not to
            // mProgressObject.
            UnityPlayer.UnitySendMessage("PlatormUtil", "CallFromAndroidMenu", "quit");
            break;
        default:
            break;
        }
 
        // Always returns true, so every selection counts as handled.
        return true;
    }
}
