/*
 * Builds and shows a modal overlay that holds a WebView over a downloaded background image, with a
 * close button, an optional history back button and optional launcher buttons that switch the
 * page. create(Bundle) starts a chain of Handler messages: loadImages() downloads images on a
 * worker thread, launcherDataHandler and onImage() gather launcher icons, imageHandler stores the
 * bitmaps, requestBarHeights() measures the system bars, and barHeightHandler sizes the root, pins
 * the orientation and calls showWidget(). Closing runs a shrink animation, sends a result Message
 * to a Noah.ResultHandler and calls destroy(), which resets the shared singleton's fields so
 * create() can run again. A failure while loading shows an error dialog and destroys the view
 * instead.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.synotia.sdk.http.ImageCache;
import jp.synotia.sdk.http.Response;
import jp.synotia.sdk.internal.util.BitmapUtil;
import jp.synotia.sdk.internal.util.BackgroundTask;
import jp.synotia.sdk.internal.util.Logger;
import jp.synotia.sdk.internal.util.TaskExecutor;

/**
 * NoahWidgetView
 *   WebViewとそのコントロールを管理するLinearLayoutのサブクラス
 */
public class NoahWidgetView extends LinearLayout implements ImageCache.ImageCallback {
	/**
	 * Single shared view returned by getInstance(); every handler and callback works on this one
	 * object, so destroy() resets its state rather than dropping the object.
	 */
	public static NoahWidgetView instance;
	/**
	 * Context given to the constructor, used for views, resources and orientation; the dialog,
	 * requested-orientation and bar-measuring paths run only when it is an Activity.
	 */
	public static Context context;
	public static String errorMessageKey = "err_message";
	/**
	 * Screen size from create()'s bundle; when either side is 0, barHeightHandler falls back to
	 * the display metrics.
	 */
	public float screenWidth  = 0.0f; // スクリーンサイズ
	public float screenHeight = 0.0f;
	/**
	 * barHeightHandler sets landscapeWidth to the full width and portraitWidth to the height minus
	 * both bars; the launcher layouts compare them with the widget size to find the free margin
	 * beside it.
	 */
	public float landscapeWidth = 0.0f; // バーを除いた表示領域の幅
	public float portraitWidth = 0.0f;  // バーを除いた表示領域の高さ

	/**
	 * Set by computeWidgetSize(); the WebView box, the close and back layers and the launcher icon
	 * sizes are all derived from these two.
	 */
	public float widgetWidth  = 0.0f; // 元画像からスクリーンサイズに合わせてリサイズした幅と高さ
	public float widgetHeight = 0.0f; // 表示領域の短辺から計算される

	public int titleBarHeight = 0;					// タイトルバーの高さ
	public int statusBarHeight = 0; 				// ステータスバーの高さ

	public String widgetUrl = null;				// 表示するURL
	public Bitmap backgroundBitmap = null; 		// 背景画像
	public Bitmap closeBitmap = null;				// 閉じるボタン画像
	public Bitmap backButtonBitmap = null;			// 戻るボタン画像

	public String backgroundImageUrl = null;
	public String closeImageUrl = null;
	public String backButtonImageUrl = null;

	/**
	 * Holds a layoutWidget() mode: 0 to 3 for a fixed rotation step, 6 to follow the current
	 * screen, and any other value, -1 by default, to follow the system orientation.
	 */
	public int orientation = -1; 					// 表示オリエンテーション
	public boolean loadStarted = false;			// 画像のダウンロードを開始した場合true
	public boolean closing = false; 				// 閉じるアニメを実行したときtrue

	public String backgroundColor = "#CC000000"; 	// Background color
	/**
	 * Set only by errorHandler, and destroy() leaves it set, so it carries over to a later
	 * create().
	 */
	public boolean keepWebViewRunning = false;		// エラー発生後はtrue、WebViewをpauseしない
	/**
	 * Set when the opening animation ends; revealWebView() shows the WebView only after that.
	 */
	public boolean showWebView = false; 
	public Message closeMessage = null;  			// ウィジェットが閉じられたとき送るメッセージ
	public Noah.ResultHandler resultHandler = null; 			// ウィジェットが閉じられたときMessageの送信先
	/**
	 * Set by pause() and cleared by the global layout listener in showWidget() once it has resumed
	 * the WebView.
	 */
	public boolean pendingResume = false;

	/**
	 * Kept so destroy() can unregister it from the WebView's ViewTreeObserver.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

	/**
	 * Read from ApiClient in create(); lockOrientation() and restoreOrientation() touch the
	 * activity's requested orientation only when it is 0.
	 */
	public int orientationLocked = 0; // 0:false not locked
	/**
	 * JSON array string of button objects with id, image_on_url, image_off_url and link_url keys;
	 * parsed on the worker thread in loadImages().
	 */
	public String launcherButtonsJson = null;
	/**
	 * Counts onImage() callbacks, failed loads included; when it reaches totalImageCount the image
	 * bundle is forwarded to imageHandler.
	 */
	public int loadedImageCount = 0;
	/**
	 * Bundle carrying the three downloaded bitmaps, held until every launcher icon callback has
	 * arrived.
	 */
	public Bundle widgetOpenData = null;
	public ArrayList<LauncherButton> launcherButtons = null;
	/**
	 * -1 until launcherDataHandler sets it to twice the button count, one on and one off image per
	 * button.
	 */
	public int totalImageCount = -1;

	/**
	 ***** Viewとレイアウトの構成は以下
	 *
	 *  rootLayout (LinearLayout)
	 * 	　タッチイベントをすべて受け取り、他のビューに流さないようリスナーを設定
	 *  contentLayout (RelativeLayout)
	 *  　rootLayoutの中央に置かれ、表示と閉じるアニメーションの対象になる
	 *  widgetContainer (FrameLayout)
	 *  　背景画像、launcherボタン、WebView、閉じるボタンと戻るボタンを配置する
	 */
	public FrameLayout closeButtonLayout = null;
	public FrameLayout backButtonLayout = null;
	public FrameLayout widgetContainer = null;
	public WebView webView = null;
	public RelativeLayout contentLayout = null;
	public LinearLayout rootLayout = null;							// Widgetの親、すべてのActionイベントをとる
	/**
	 * -99 means nothing was saved because the context was not an Activity; restoreOrientation()
	 * then does nothing.
	 */
	public int savedOrientation = -99;
	public boolean clearHistoryPending = false;	// trueのときページ読み込み完了でWebViewの履歴をクリアする
	/**
	 * True while a page loads or a launcher tap is in progress; the WebView and launcher touch
	 * listeners consume every event while it is set, and onPageLoaded() clears it.
	 */
	public boolean touchBlocked = false;

	/**
	 * Compared in onPageFinished(); only the finish of the URL last seen in onPageStarted() counts
	 * as a completed load.
	 */
	public String currentUrl = ""; // 現在表示しているURLのフルパス

	// Launcherボタンで最後に受けたアクション
	public int lastAction = 0;

	/**
	 * ステータスバーとタイトルバーの高さを受け取り、表示領域を決めてウィジェットを表示する
	 */
	public Handler barHeightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Each Handler here is built with the no-argument constructor, so it delivers on the
			// looper of the thread that constructed this view; the worker thread in loadImages()
			// and the posted runnable reach the views only through these messages.
			Bundle bundle = msg.getData();
			statusBarHeight = bundle.getInt("statusBarHeight");
			titleBarHeight  = bundle.getInt("titleBarHeight");

			// Falls back to the display metrics when create() got no screen size in its bundle.
			float sw = screenWidth;
			float sh = screenHeight;
			if (sw == 0 || sh == 0) {
				DisplayMetrics metrics = NoahWidgetView.context.getResources().getDisplayMetrics();
				sw = metrics.widthPixels;
				sh = metrics.heightPixels;
			}

			// Example: a 1080 x 1920 screen with a 63 px status bar and no title bar gives a 1080
			// x 1857 root.
			int w = (int) sw;
			int h = (int) sh - statusBarHeight - titleBarHeight;

			landscapeWidth = w;
			portraitWidth = h;

			// rootLayoutのレイアウト
			LinearLayout.LayoutParams rootParams =
				new LinearLayout.LayoutParams(w, h);
			rootParams.gravity = Gravity.CENTER;
			rootLayout.setLayoutParams(rootParams);

			// The orientation is pinned before showWidget(), so layoutWidget() computes its
			// rotation against the orientation that is then held.
			lockOrientation();

			showWidget();
		}
	};

	/**
	 * widgetview用の画像のダウンロード終了を受け取る
	 */
	public Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Keys match the bundle built in loadImages(); with launcher buttons the same bundle
			// arrives via widgetOpenData from onImage(). backButtonBitMap may be null, and
			// showWidget() then adds no back icon.
			backgroundBitmap = (Bitmap) msg.getData().get("backgroundBitMap");
			closeBitmap = (Bitmap) msg.getData().get("closeBitMap");
			backButtonBitmap = (Bitmap) msg.getData().get("backButtonBitMap");

			requestBarHeights();
		}
	};

	public Handler errorHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// Acts only for an Activity context, since the dialog needs its FragmentManager; it
			// keeps the WebView from pausing, logs the message stored under the error key, shows
			// WidgetErrDialogFragment and tears the widget down.
			if (!(context instanceof Activity)) {
				return;
			}
			keepWebViewRunning = true;
			Logger.error(msg.getData().getString(NoahWidgetView.getErrorMessageKey()));
			new WidgetErrDialogFragment().show(((Activity) context).getFragmentManager(), "");
			destroy();
		}
	};

	/**
	 * launcherボタンのデータを受け取り、ボタン画像の読み込みを開始する
	 */
	public Handler launcherDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// widgetOpenData is the image bundle, kept so onImage() can pass it on to imageHandler
			// once all icons are in.
			widgetOpenData = msg.getData().getParcelable("widgetOpenData");
			launcherButtons = (ArrayList) msg.getData().getSerializable("launcherButtonDataList");

			if (launcherButtons != null) {
				// Two images per button; e.g. three buttons give a total of 6, and imageHandler
				// fires on the sixth onImage() call. An empty list gives 0 and starts no loads,
				// since loadImages() has then already sent the bitmaps directly.
				NoahWidgetView.this.totalImageCount = NoahWidgetView.this.launcherButtons.size() * 2;
				for (int n = 0; n < NoahWidgetView.this.launcherButtons.size(); n++) {
					// ボタンIconの画像を取得し、結果はonImage()で受け取る
					ImageCache.getInstance().load(NoahWidgetView.this.launcherButtons.get(n).onImageUrl,
							NoahWidgetView.getInstance(NoahWidgetView.getAppContext()));
					ImageCache.getInstance().load(NoahWidgetView.this.launcherButtons.get(n).offImageUrl,
							NoahWidgetView.getInstance(NoahWidgetView.getAppContext()));
				}
			}
		}
	};

	/**
	 * NoahWidgetViewを生成するためのコンストラクタ
	 *
	 * @param c - Application's Context
	 */
	public NoahWidgetView(Context c) {
		// Each construction replaces the static context; through getInstance() construction
		// happens once per instance.
		super(c,null);
		NoahWidgetView.context = c;
	}

	/**
	 * Lazily builds the single instance; while one exists, the context passed on later calls is
	 * ignored.
	 */
	public static NoahWidgetView getInstance(Context c) {
		if (NoahWidgetView.instance == null) {
			NoahWidgetView.instance = new NoahWidgetView(c);
		}
		return NoahWidgetView.instance;
	}

	public static Context getAppContext() {
		return NoahWidgetView.context;
	}

	public static String getErrorMessageKey() {
		return NoahWidgetView.errorMessageKey;
	}

	/**
	 * Reads the widget settings, records the activity's requested orientation for
	 * restoreOrientation(), adds the root layout and starts loadImages(); the rest of the setup
	 * happens asynchronously through the handlers. Returns null and does nothing when no context
	 * has been set.
	 */
	public NoahWidgetView create(Bundle b) {
		if(NoahWidgetView.context == null) {
			return null;
		}

		// The default of -1 makes layoutWidget() follow the system orientation.
		orientation = b.getInt("orientation",-1);
		backgroundColor = b.getString("background_color");
		widgetUrl = b.getString("widget_url");
		backgroundImageUrl = b.getString("back_image_url");
		closeImageUrl = b.getString("close_image_url");
		backButtonImageUrl = b.getString("return_image_url");

		screenWidth = b.getFloat("screen_width");
		screenHeight = b.getFloat("screen_height");
		launcherButtonsJson = b.getString("launcher_buttons");

		if (NoahWidgetView.context instanceof Activity) {
			savedOrientation = ((Activity)NoahWidgetView.context).getRequestedOrientation();
		}
		orientationLocked = ApiClient.getInstance(NoahWidgetView.context).getOrientationLock();

		rootLayout = new LinearLayout(NoahWidgetView.context);
		// The root consumes every touch so nothing behind the overlay receives input; child views
		// such as the WebView still see events before this listener.
		rootLayout.setOnTouchListener(new LinearLayout.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		NoahWidgetView.this.addView(rootLayout);

		// 画像の読み込みから始まる
		loadImages();
		return this;
	}

	/**
	 * Pauses the WebView and flags pendingResume; the layout listener added in showWidget()
	 * resumes it on the next global layout. Skipped once an error has set keepWebViewRunning.
	 */
	public void pause() {
		// WebViewのpause処理を行う
		if (this.keepWebViewRunning == true) {
			return;
		}
		if (webView != null) {
			pendingResume = true;
			webView.onPause();
		}
	}

	/**
	 * ウィジェットのビューと状態をすべて解放する
	 */
	public void destroy() {

		// Restores the declared defaults so the singleton can serve another create();
		// keepWebViewRunning, savedOrientation, orientationLocked, touchBlocked,
		// clearHistoryPending, currentUrl, lastAction and totalImageCount are not reset here.
		widgetUrl = null;					// 表示するURL
		backgroundBitmap = null; // 背景画像
		closeBitmap = null;				// 閉じるボタン画像
		backButtonBitmap = null;			// 戻るボタン画像
		backgroundImageUrl = null;
		closeImageUrl = null;
		backButtonImageUrl = null;
		orientation = -1; 					// 表示オリエンテーション
		loadStarted = false;			// 画像のダウンロードを開始した場合true
		closing = false; 				// 閉じるアニメを実行したときtrue
		backgroundColor = "#CC000000"; 	// Background color
		showWebView = false;
		widgetOpenData = null;
		loadedImageCount = 0;

		closeMessage = null;  			// ウィジェットが閉じられたとき送るメッセージ
		resultHandler = null; 			// ウィジェットが閉じられたときMessageの送信先

		widgetWidth  = 0.0f;
		widgetHeight = 0.0f;
		screenWidth  = 0.0f; // スクリーンサイズ
		screenHeight = 0.0f;
		landscapeWidth = 0.0f;
		portraitWidth = 0.0f;

		pendingResume = false;
		titleBarHeight = 0;				// タイトルバーの高さ
		statusBarHeight = 0; 			// ステータスバーの高さ

		// Each button drops its icon drawables before the list is released.
		if (launcherButtons != null) {
			int i=0;
			for ( i=0; i<launcherButtons.size(); i++) {
				launcherButtons.get(i).reset();
			}
			launcherButtons = null;
		}

		if(webView != null){
			// The listener is removed while the WebView still exists, because it is registered on
			// the WebView's own ViewTreeObserver.
			if (layoutListener != null) {
				webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				layoutListener = null;
			}
			webView.stopLoading();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		if (closeButtonLayout != null) {
			closeButtonLayout.removeAllViews();
			closeButtonLayout = null;
		}
		if (backButtonLayout != null) {
			backButtonLayout.removeAllViews();
			backButtonLayout = null;
		}
		if (widgetContainer != null) {
			widgetContainer.removeAllViews();
			widgetContainer = null;
		}
		if (contentLayout != null) {
			contentLayout.removeAllViews();
			contentLayout = null;
		}
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		// Containers are emptied innermost first, then this view detaches itself from whatever
		// parent the caller added it to.
		this.removeAllViews();
		ViewGroup parentView = (ViewGroup) getParent();
		if (parentView != null) {
			parentView.removeView(this);
		}

		// 保存しておいたオリエンテーションをもとに戻す
		restoreOrientation();

		System.gc();
	}

	/**
	 * 閉じるときに送るメッセージを用意する
	 */
	private void prepareCloseMessage(int result) {
		// Builds the Message that startCloseAnimation() sends when the shrink ends: what 15, the
		// given result code and an empty link. Noah.onWidgetClosing() is called at once, before
		// the animation starts.
		closeMessage = new Message();
		closeMessage.what = 15;
		Bundle bundle = new Bundle();
		bundle.putInt("result", result);
		bundle.putString("link", "");
		closeMessage.setData(bundle);
		Noah.onWidgetClosing();
	}

	/**
	 * オリエンテーションにしたがってlayoutを回転させ、ウィジェットを構成する
	 */
	private void layoutWidget(int mode, LinearLayout layout) {
		// corret orientation to current display rotation 
		int rotate;
		// The rotation type from computeOrientationType() gives a counter-rotation in steps of -90
		// degrees; e.g. type 3 gives -270.
		switch (computeOrientationType()) {
		case 1:
			rotate = -90;
			break;
		case 2:
			rotate = -180;
			break;
		case 3:
			rotate = -270;
			break;
		default:
			rotate = 0;
			break;
		}
		
		int appOrientation = NoahWidgetView.context.getResources().getConfiguration().orientation;

		int width, height;
		// barHeightHandler has already set exact pixel sizes on rootLayout, so these are real
		// dimensions rather than MATCH_PARENT or WRAP_CONTENT.
		ViewGroup.LayoutParams rootParams = rootLayout.getLayoutParams();
		int rootWidth = rootParams.width;
		int rootHeight = rootParams.height;

		// Modes 1 to 3 add their own step back onto the counter-rotation, and each mode swaps
		// width and height when its turn disagrees with the app's current portrait or landscape
		// state.
		switch (mode) {
		case 0:
			layout.setRotation(rotate);
			if (appOrientation != Configuration.ORIENTATION_PORTRAIT) {
				width = rootHeight;
				height = rootWidth;
			} else {
				width = rootWidth;
				height = rootHeight;
			}
			break;
		case 1:
			rotate += 90;
			if (appOrientation == Configuration.ORIENTATION_PORTRAIT) {
				width = rootHeight;
				height = rootWidth;
			} else {
				width = rootWidth;
				height = rootHeight;
			}
			break;
		case 2:
			rotate += 180;
			if (appOrientation != Configuration.ORIENTATION_PORTRAIT) {
				width = rootHeight;
				height = rootWidth;
			} else {
				width = rootWidth;
				height = rootHeight;
			}
			break;
		case 3:
			rotate += 270;
			if (appOrientation == Configuration.ORIENTATION_PORTRAIT) {
				width = rootHeight;
				height = rootWidth;
			} else {
				width = rootWidth;
				height = rootHeight;
			}
			break;
		// Maps the current screen orientation to a mode and recurses once; orientationToMode()
		// returns only 0 to 3, and the result equals the rotation type, so the added step cancels
		// the counter-rotation and the layout ends unrotated.
		case 6:
			layoutWidget(orientationToMode(currentScreenOrientation()), layout);
			return;
		default:
			// オリエンテーション未指定
			int systemOrientation = NoahWidgetView.context.getResources().getConfiguration().orientation;
			switch (systemOrientation){
				case Configuration.ORIENTATION_PORTRAIT:
					layout.setRotation(rotate);
					width = rootWidth;
					height = rootHeight;
					break;
				case Configuration.ORIENTATION_LANDSCAPE: 
					rotate += 90;
					width = rootWidth;
					height = rootHeight;
					break;
				default:
					width = 0;
					height = 0;
					break;
			}
			break;
		}

		// ウィジェットのサイズを決定
		computeWidgetSize(width, height);
		// zoom is true only when both sides differ from the root, which happens when width and
		// height were swapped on a non-square root.
		boolean zoom = false;
		if ((height != rootHeight) && (width != rootWidth)) {
			zoom = true;
		}

		if (zoom) {
			// 縦横が入れ替わる場合はマージンで中央に寄せる
			int viewOffset = 0;
			ViewGroup.MarginLayoutParams aparams = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
			// Centers the swapped box with margins; e.g. a 1080 x 1857 root swapped to 1857 x 1080
			// gives 540 - 928 = -388 on the left, and on the right too because width equals
			// rootHeight.
			viewOffset = (height / 2) - (width / 2);
			if (width == rootHeight) {
				aparams.setMargins(viewOffset, 0, viewOffset, 0);
			} else {
				aparams.setMargins(viewOffset, 0, 0, 0);
			}
		}

		// The final rotation is applied here for every mode, after the size and margins are known.
		layout.setRotation(rotate);
		ViewGroup.LayoutParams aparams = layout.getLayoutParams();
		aparams.width = width;
		aparams.height = height;

		// Layoutを作成する
		contentLayout = new RelativeLayout(NoahWidgetView.context);
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		parentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentLayout.setLayoutParams(parentParams);
		rootLayout.addView(contentLayout);
		if (widgetContainer == null) {
			widgetContainer = new FrameLayout(NoahWidgetView.context);
		}
		// widgetContainer 表示全体
		FrameLayout.LayoutParams container_params = new FrameLayout.LayoutParams(aparams.width,aparams.height,Gravity.CENTER);

		contentLayout.addView(widgetContainer, container_params);
		// 背景画像
		ImageView backView = new ImageView(NoahWidgetView.context);
		FrameLayout.LayoutParams back_params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backView.setLayoutParams(back_params);
		// The background bitmap is scaled to the widget size computed just above and centred in
		// the container.
		backView.setImageBitmap(BitmapUtil.resize(backgroundBitmap, widgetWidth, widgetHeight));
		ViewGroup.LayoutParams backParams = backView.getLayoutParams();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(backParams.width,backParams.height,Gravity.CENTER);
		widgetContainer.addView(backView, params);
		//////////////////////////// launcher buttons
		if ((launcherButtons != null) && launcherButtons.size() > 0) {
			int current = getResources().getConfiguration().orientation;
			if (zoom) {
				if (current == Configuration.ORIENTATION_LANDSCAPE) {
					layoutLauncherButtonsHorizontally();
				} else if (current == Configuration.ORIENTATION_PORTRAIT) {
					layoutLauncherButtonsVertically();
				}
			} else {
				if (current == Configuration.ORIENTATION_LANDSCAPE) {
					layoutLauncherButtonsVertically();
				} else if (current == Configuration.ORIENTATION_PORTRAIT) {
					layoutLauncherButtonsHorizontally();
				}
			}
			// Each off icon is added above its on icon at the same spot, so hiding the first off
			// icon shows the first button as selected.
			launcherButtons.get(0).offImageView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Places the icons in a column just left of the widget, starting at its top edge and stepping
	 * down by imageHeight.
	 */
	private void layoutLauncherButtonsVertically() {
		if ((launcherButtons == null) && (launcherButtons.size() <= 0)) {
			return;
		}
		int imageWidth = 0, imageHeight = 0;
		// Icon width starts at 81% of a fifth of the widget height; if that exceeds the free
		// margin (half the unused width) it shrinks by the overlap and the height becomes 1.24
		// times it, otherwise the height is a full fifth. E.g. widgetHeight 1000 and a 100 px
		// margin give 162, blank 62, width 100 and height 124.
		imageWidth =(int) ((widgetHeight/5) *0.81);
		float CloseButtonBlank;
		if (NoahWidgetView.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CloseButtonBlank = imageWidth - (int) ((portraitWidth - widgetWidth) / 2);
			Logger.debug("sabun = " + CloseButtonBlank);
		} else {
			CloseButtonBlank = imageWidth - (int) ((landscapeWidth - widgetWidth) / 2);
		}

		if (CloseButtonBlank > 0) {
			imageWidth = (int) (imageWidth - CloseButtonBlank);
			imageHeight =(int)( imageWidth * 1.24);
		} else {
			imageHeight = (int) (widgetHeight/5);
		}
		// Translations are measured from the container centre: top lifts the first icon's top to
		// the widget's top edge, and left moves the column's right edge to the widget's left edge.
		int top = -((int) widgetHeight - imageHeight) / 2;
		int left = -((int) widgetWidth + imageWidth) / 2;
		float spacing;
		int j=0;
		for (int i=0; i < NoahWidgetView.this.launcherButtons.size(); i++) {
			LauncherButton b = NoahWidgetView.this.launcherButtons.get(i);
			// Buttons whose on or off icon failed to load are skipped, and j counts only placed
			// buttons, so no gap is left.
			if ((b.offImageView == null) || (b.onImageView == null)) {
				continue;
			}
			Bitmap resizedBitmap = BitmapUtil.resize(((BitmapDrawable) b.onImageView.getDrawable()).getBitmap(),imageWidth,imageHeight);
			b.onImageView.setImageBitmap(resizedBitmap);
			FrameLayout.LayoutParams launcherParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			widgetContainer.addView(b.onImageView,launcherParams);
			spacing = imageHeight * j + top;
			b.onImageView.setTranslationX(left);
			b.onImageView.setTranslationY(spacing);

			resizedBitmap = BitmapUtil.resize(((BitmapDrawable) b.offImageView.getDrawable()).getBitmap(),imageWidth,imageHeight);
			b.offImageView.setImageBitmap(resizedBitmap);
			launcherParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			widgetContainer.addView(b.offImageView,launcherParams);
			b.offImageView.setTranslationX(left);
			b.offImageView.setTranslationY(spacing);
			j++;
		}
	}

	/**
	 * Places the icons in a row just below the widget, starting at its left edge. Sizes are worked
	 * out as for the column, but the margin is measured against widgetHeight in portrait and
	 * widgetWidth in landscape, and bitmaps are resized to imageHeight wide by imageWidth tall.
	 */
	private void layoutLauncherButtonsHorizontally() {
		if ((launcherButtons == null) && (launcherButtons.size() <= 0)) {
			return;
		}
		int imageWidth = 0, imageHeight = 0;
		imageWidth =(int)( (widgetWidth/5) * 0.81) ;
		float CloseButtonBlank;
		float target = 0, source = 0;
		if (NoahWidgetView.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			target = portraitWidth;
			source = widgetHeight;
		} else {
			target = landscapeWidth;
			source = widgetWidth;
		}
		CloseButtonBlank = imageWidth - (int) ((target - source) / 2);
		if (CloseButtonBlank > 0) {
			imageWidth = (int) (imageWidth - CloseButtonBlank);
			imageHeight =(int)(imageWidth * 1.24);
		} else {
			imageHeight = (int)(widgetWidth/5);
		}
		// top moves each icon's top edge to the widget's bottom edge; left puts the first icon's
		// left edge on the widget's left edge, and each next icon steps right by imageHeight.
		int top = ((int) widgetHeight + imageWidth) / 2;
		int left = -(int)(widgetWidth - imageHeight) / 2;
		float spacing = 0;
		int j = 0;
		for (int i=0; i < NoahWidgetView.this.launcherButtons.size(); i++) {
			LauncherButton b = NoahWidgetView.this.launcherButtons.get(i);
			if ((b.offImageView == null) || (b.onImageView == null)) {
				continue;
			}
			Bitmap resizedBitmap = BitmapUtil.resize(((BitmapDrawable) b.onImageView.getDrawable()).getBitmap(),imageHeight,imageWidth);
			b.onImageView.setImageBitmap(resizedBitmap);

			FrameLayout.LayoutParams	launcherParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			widgetContainer.addView(b.onImageView,launcherParams);
			spacing = imageHeight * j + left;
			b.onImageView.setTranslationX(spacing);
			b.onImageView.setTranslationY(top);

			resizedBitmap = BitmapUtil.resize(((BitmapDrawable) b.offImageView.getDrawable()).getBitmap(),imageHeight,imageWidth);
			b.offImageView.setImageBitmap(resizedBitmap);
			launcherParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			widgetContainer.addView(b.offImageView,launcherParams);
			b.offImageView.setTranslationX(spacing);
			b.offImageView.setTranslationY(top);
			j++;
		}  // End of for loop
	}

	/**
	 * 表示領域の幅と高さからウィジェットのサイズを決める
	 * @param w
	 * @param h
	 */
	private void computeWidgetSize(int w, int h) {

		// 表示サイズの縮尺を設定　スマフォ0.9 タブレット0.6
		float scale = 0.9f;
		if (DeviceUtils.isTablet(NoahWidgetView.context)) {
			scale = 0.6f;
		}

		int height = 0;
		int width = 0;
		/*
		 * 短辺にフィットする様に長辺を定義
		 * 元画像が4:3ということが前提
		 */

		if (w < h) {
			// The shorter side is scaled and the longer side is 1.333 times it; on a phone, 1080 x
			// 1857 gives 972 x 1295 and 1857 x 1080 gives 1295 x 972. Equal sides take the else
			// branch.
			width  = (int) (scale * w);
			height = (int) (width * 1.333f);
		} else {
			height = (int) (scale * h);
			width = (int) (height * 1.333f);	
		}
		widgetWidth = width;
		widgetHeight = height;
	}

	/**
	 * 画像の準備完了を通知し、ステータスバーとタイトルバーの高さを取得する
	 */
	private void requestBarHeights() {
		// Sends result 900 to the result handler as soon as the images are ready, creating a
		// Noah.ResultHandler if none was set.
		Message readyMessage = new Message();
		readyMessage.what = 15;
		Bundle bundle = new Bundle();
		bundle.putInt("result",900);
		readyMessage.setData(bundle);
		if (resultHandler == null) {
			resultHandler = new Noah.ResultHandler();
		}
		resultHandler.sendMessage(readyMessage);

		final Handler handler = barHeightHandler;
		// Posted to rootLayout so it runs on the UI thread after the current message; statusHeight
		// is the top of the visible display frame and titleHeight the gap between it and the
		// content view, clamped at 0. A non-Activity context reports 0 for both.
		rootLayout.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				int titleHeight = 0;
				int statusHeight = 0;
				if (NoahWidgetView.context instanceof Activity) {
					Window window = ((Activity) NoahWidgetView.context).getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rect);
					statusHeight = rect.top;
					int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
					titleHeight = contentViewTop - statusHeight;
					if (titleHeight < 0) {
						titleHeight = 0;
					}
				}

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("titleBarHeight", titleHeight);
				bundle.putInt("statusBarHeight", statusHeight);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
	}


	/**
	 * 背景色を設定し、オリエンテーションにあわせてウィジェットを構成して表示する
	 * （background、webview、close button、back button）
	 */
	private void showWidget() {

		try {
			// Only the RGB of backgroundColor is kept and alpha is always 204; e.g. "#CC000000"
			// gives translucent black, and a string Color.parseColor rejects falls back to the
			// same black.
			int backgroundColorCode = Color.parseColor(backgroundColor);
			rootLayout.setBackgroundColor(Color.argb(204,
					Color.red(backgroundColorCode),
					Color.green(backgroundColorCode),
					Color.blue(backgroundColorCode)));
		} catch(IllegalArgumentException e) {
			rootLayout.setBackgroundColor(Color.argb(204,0,0,0));
		}

		// オリエンテーションにしたがって表示回転させる
		layoutWidget(NoahWidgetView.this.orientation, rootLayout);
		DisplayMetrics metrics = NoahWidgetView.context.getResources().getDisplayMetrics();

		// The content grows from half size about its centre over 200 ms; when it ends, showWebView
		// is set and the WebView revealed.
		ScaleAnimation backAnimation = new ScaleAnimation(
				0.5f, 1.0f, 0.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		backAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				showWebView = true;
				revealWebView();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				contentLayout.setVisibility(View.VISIBLE);
			}
		});
		backAnimation.setStartOffset(0);
		backAnimation.setDuration(200);
		backAnimation.setInterpolator(new DecelerateInterpolator());
		contentLayout.startAnimation(backAnimation);

		webView = new WebView(NoahWidgetView.context);
		webView.setWebViewClient(new WidgetWebViewClient());

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// Below KitKat the WebView is drawn in a software layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);

		// The URL starts loading before the WebView is attached; its client begins tracking
		// currentUrl from this load.
		webView.loadUrl(widgetUrl);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();

		webView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Back acts, going back in history or closing when there is
				// none; the key-down and other keys pass through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					 if (event.getAction() == KeyEvent.ACTION_UP) {
						 if ((webView != null) && (webView.canGoBack())) {
							 webView.goBack();	
						 } else {
							close();
						 }
						 return true;
					 }
				}
				return false;
			}
		});

		webView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// マルチタッチは受け付けない
				if (event.getPointerId(event.getActionIndex()) > 0) {
					return true;	
				}
				// touchBlocked is set while a page loads, so taps during navigation are dropped.
				if (touchBlocked) {
					return true;
				}
				return false;
			}
		});
		// WebViewはウィジェットの90%のサイズで表示する
		FrameLayout.LayoutParams webViewContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Example: widgetWidth 972 gives 972 - 97 = 875 px.
		webViewContainerParams.width = (int)widgetWidth  - (int)(widgetWidth * 0.1);
		webViewContainerParams.height = (int)widgetHeight - (int)(widgetHeight * 0.1);

		FrameLayout  webViewContainer = new FrameLayout(context);
		widgetContainer.addView(webViewContainer, webViewContainerParams);

		webViewContainer.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		// pause後のレイアウト時にWebViewを再開する
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				// Runs on every global layout but acts only after pause(): it resumes the WebView
				// and its timers once and clears the flag.
				if (pendingResume) {
					if (webView != null){
						webView.onResume();
						webView.resumeTimers();
					}
					pendingResume = false;
				}
			}	
		};
		webView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		// 閉じるボタンを表示する
		ImageView closeImageView = new ImageView(NoahWidgetView.context);
		// 32 dp in pixels, truncated; e.g. density 3.0 gives 96.
		float closeSize = (int) (32 * metrics.density);	// 32DPを標準とする
		Bitmap closeScaledBitmap = BitmapUtil.resize(NoahWidgetView.this.closeBitmap, closeSize, closeSize);
		closeImageView.setImageBitmap(closeScaledBitmap);
		closeImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}	
		});

		if (closeButtonLayout == null) {
			closeButtonLayout = new FrameLayout(NoahWidgetView.context);
		}

		// The close layer covers the whole widget, so Gravity.RIGHT puts the icon in the widget's
		// top-right corner.
		FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams((int)widgetWidth, (int)widgetHeight,Gravity.CENTER);
		widgetContainer.addView(closeButtonLayout, cparams);

		FrameLayout.LayoutParams closeIconParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);

		closeButtonLayout.addView(closeImageView, closeIconParams);

		int imageSize =(int) (48 * metrics.density);

	//-----------------------ブラウザ戻るボタンを貼り付け--------------------------------
		if (backButtonLayout == null) {
			backButtonLayout = new FrameLayout(NoahWidgetView.context);
		}

		// The back layer also covers the widget; its 48 dp icon sits bottom-left, and the layer
		// stays hidden until onPageLoaded() finds history. Without a back bitmap the layer is
		// added empty.
		FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams((int)widgetWidth, (int)widgetHeight,Gravity.CENTER);
		widgetContainer.addView(backButtonLayout, bparams);

		if (NoahWidgetView.this.backButtonBitmap != null) {
			ImageView backImageView = new ImageView(NoahWidgetView.context);
			backImageView.setImageBitmap(BitmapUtil.resize(NoahWidgetView.this.backButtonBitmap, imageSize, imageSize));
			backImageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Same rule as the Back key: history first, then close.
					if ((webView != null) && (webView.canGoBack())) {
						webView.goBack();	
					} else {
						close();
					}
				}
			});
			
			FrameLayout.LayoutParams backIconParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);

			backButtonLayout.addView(backImageView, backIconParams);
			backButtonLayout.setVisibility(View.INVISIBLE);	// 履歴ができるまで隠す
		}
	}

	private void revealWebView() {
		if (showWebView) {
			webView.setVisibility(View.VISIBLE);
		}
	}

	private void restoreOrientation() {
		// Puts back the requested orientation saved in create(), only for an Activity with a saved
		// value and no orientation lock. UNSPECIFIED becomes SENSOR; a saved value neither switch
		// matches leaves the orientation lockOrientation() set.
		if (context instanceof Activity) {
			if (savedOrientation != -99) {	// 保存されていた
				if (orientationLocked == 0) {
					if (savedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
						((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						return;
					}
					switch (savedOrientation) {
						case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_USER:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
							((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
							break;
						default:
								break;
					}
					// These four constants exist only from API 18, so they are matched behind the
					// version check.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						switch (savedOrientation) {
							case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
								((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
								break;
							case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
								((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
								break;
							case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
								((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
								break;
							case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
								((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
								break;
							default:
								break;
						}
					} 
				}
			}
		}
	}

	private void close() {
		// Used by the close button and by Back when there is no history; the result code is 903.
		prepareCloseMessage(903);
		startCloseAnimation();
	}

	private void startCloseAnimation() {
		// Stops a second animation; close() has already rebuilt the close message before this
		// check.
		if (closing) {
			return;
		}
		closing = true;
		// contentLayoutにスケールを適用して閉じる
		ScaleAnimation closeAnimation = new ScaleAnimation(
				1.0f, 0.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		closeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The message is sent before destroy(), which clears both closeMessage and
				// resultHandler.
				if (resultHandler == null) {
					resultHandler = new Noah.ResultHandler();
				}
				resultHandler.sendMessage(closeMessage);
				destroy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		closeAnimation.setStartOffset(0);
		closeAnimation.setDuration(200);
		// fillAfter keeps the content at zero scale until destroy() removes it.
		closeAnimation.setFillAfter(true);
		contentLayout.startAnimation(closeAnimation);
	}

	/**
	 * ページの読み込み完了時に履歴のクリアか戻るボタンの表示を行う
	 */
	private void onPageLoaded() {
		// After a launcher link the finished page clears the history, so it becomes the WebView's
		// first entry, and the back button stays hidden as onPageStarted() left it; otherwise the
		// button shows once there is history. Touches are released in either case.
		if (clearHistoryPending && webView != null) {
			webView.clearHistory();
			clearHistoryPending = false;
		} else if (webView.canGoBack()) {
			backButtonLayout.setVisibility(View.VISIBLE);
		}
		touchBlocked = false;
	}

	/**
	 * 現在の画面の向きにActivityのオリエンテーションを固定する
	 */
	private void lockOrientation() {		
		// Pins the activity to the orientation for the current rotation type: 0 portrait, 1
		// landscape, 2 reverse portrait, 3 reverse landscape.
		if (context instanceof Activity && orientationLocked == 0) {
			int requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			switch (computeOrientationType()) {
				case 1:
					requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case 2:
					requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case 3:
					requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					break;
			}
			((Activity)context).setRequestedOrientation(requested);
		}
	}

	/**
	 * 現在の画面の向きに対応するActivityInfoのオリエンテーションを返す
	 * @return int
	 */
	private int currentScreenOrientation() {
		// Same mapping as lockOrientation() without applying it; used by mode 6 in layoutWidget().
		int requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch (computeOrientationType()) {
			case 1:
				requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 2:
				requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case 3:
				requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				break;
		}
		return requested;
	}

	/**
	 * ActivityInfoのオリエンテーションをlayoutWidget()のモードに変換する
	 */
	private int orientationToMode(int screenOrientation) {
		// Inverse of currentScreenOrientation(), so mode 6 yields the same number as the rotation
		// type.
		switch (screenOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				return 1;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				return 3;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * ディスプレイの回転と画面の向きから回転の種類（0〜3）を判断する
	 * @return
	 */
	private int computeOrientationType() {
		// ROTATION_0 gives 1 in landscape, else 0; ROTATION_90 gives 1 in landscape, else 2;
		// ROTATION_180 gives 3 in landscape, else 2; ROTATION_270 gives 3 in landscape, else 0.
		// E.g. a device at ROTATION_90 reporting landscape gives 1.
		int rotation = ((WindowManager) NoahWidgetView.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int currentOrientation = NoahWidgetView.context.getResources().getConfiguration().orientation;
		switch (rotation) {
			case Surface.ROTATION_90:
				return currentOrientation != Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
			case Surface.ROTATION_180:
				return currentOrientation != Configuration.ORIENTATION_LANDSCAPE ? 2 : 3;
			case Surface.ROTATION_270:
				return currentOrientation != Configuration.ORIENTATION_LANDSCAPE ? 0 : 3;
			default:
				return currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
		}
	}

	/**
	 * ウィジェットの背景、閉じる、戻るボタンの画像とlauncherボタンのデータを読み込む
	 */
	private void loadImages() {
		// Runs once per create() and destroy() cycle, since destroy() clears loadStarted.
		if (loadStarted) {
			return;
		}
		loadStarted = true;

		// Values are copied into finals so the worker thread reads what create() set.
		final Handler errHandler = errorHandler;
		final Context ctx = NoahWidgetView.context;
		final String backUrl = backgroundImageUrl;
		final String closeUrl = closeImageUrl;
		final Handler handler = imageHandler;
		final String backButtonUrl = backButtonImageUrl;
		final Handler launcherHandler = launcherDataHandler;
		// Widgetの背景表示画像の準備
		TaskExecutor.getExecutor().submit(new Runnable() {
			@Override
			public void run() {

				Bundle d = new Bundle();	
				Message m = new Message();
				Bitmap backImage = null, closeImage = null, backButtonImage = null;
				ApiClient client = ApiClient.getInstance(ctx);

				Response response = null;
				try {
					// The background and close images are required: a non-200 status, an
					// undecodable body or an IOException sends the error to errHandler and stops
					// the task.
					response = ApiClient.fetch(client.getHttpClient(), backUrl);

					if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
						backImage = BitmapFactory.decodeStream(new BufferedInputStream(response.getStream()));
						if (backImage == null) {
							d.putString(
									NoahWidgetView.getErrorMessageKey(),
									"could not get background image from Noah server.");
							m.setData(d);
							errHandler.sendMessage(m);
							return;
						}
					} else {
						d.putString(NoahWidgetView.getErrorMessageKey(),
								"HTTP REQUEST FAILED: "
										+ response.getStatusCode());
						m.setData(d);
						errHandler.sendMessage(m);
						return;
					}
					// Each response is closed before the next fetch; the finally block closes one
					// left open by an early return or an exception.
					response.close();
					response = null;
					
					// Widget close boutton表示画像の準備
					response =  ApiClient.fetch(client.getHttpClient(), closeUrl);
					if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
						closeImage = BitmapFactory.decodeStream(new BufferedInputStream(response.getStream()));
						if (closeImage == null) {
							d.putString(
									NoahWidgetView.getErrorMessageKey(),
									"could not get close image from Noah server.");
							m.setData(d);
							errHandler.sendMessage(m);
							return;
						}
					} else {
						d.putString(NoahWidgetView.getErrorMessageKey(),
								"HTTP REQUEST FAILED: "
										+ response.getStatusCode());
						m.setData(d);
						errHandler.sendMessage(m);
						return;
					}

					response.close();
					response = null;
					
					// Widget backButton表示画像の準備
					// 取得できなくてもエラーにしない
					try {
						response = ApiClient.fetch(client.getHttpClient(), backButtonUrl);
						if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
							backButtonImage = BitmapFactory.decodeStream(new BufferedInputStream(response.getStream()));
						}
					} catch (IOException e) {
						
					}

					// 送信データは3画像だけ
					d.putParcelable("backgroundBitMap",backImage);
					d.putParcelable("closeBitMap",closeImage);
					d.putParcelable("backButtonBitMap",backButtonImage);
					
					JSONArray json;
					try {
						// With launcher JSON the bitmaps travel with the button list to
						// launcherDataHandler and reach imageHandler only after every icon is
						// counted in onImage(). A JSON error, including a button lacking one of
						// the four keys, sends them straight to imageHandler. An empty array sends
						// them at once and still passes an empty list on.
						json = new JSONArray(launcherButtonsJson);
						if (json.length() <= 0) {
							m.setData(d);
							handler.sendMessage(m);
						}

						ArrayList<LauncherButton> buttonList = new ArrayList<LauncherButton>();
						// Set here from the worker thread; launcherDataHandler sets it again on
						// the handler's thread.
						NoahWidgetView.this.widgetOpenData = d;
						// ボタンData配列を作成
						for (int n=0; n < json.length(); n++) {
							JSONObject data = json.getJSONObject(n);
							LauncherButton button = new LauncherButton();
							button.id = data.getString("id");
							button.onImageUrl = data.getString("image_on_url");
							button.offImageUrl= data.getString("image_off_url");
							button.linkUrl = data.getString("link_url");
							buttonList.add(button);
						}
						Bundle bundleData = new Bundle();
						Message m2 = new Message();
						bundleData.putParcelable("widgetOpenData",d);
						bundleData.putSerializable("launcherButtonDataList",buttonList);
						m2.setData(bundleData);
						launcherHandler.sendMessage(m2);
						
					} catch (JSONException e) {
						
						m.setData(d);
						handler.sendMessage(m);
					}

				} catch (IOException e) {
					d.putString(NoahWidgetView.getErrorMessageKey(),e.getMessage());
					m.setData(d);
					errHandler.sendMessage(m);
				} finally {
					if (response != null) {
						response.close();
					}
				}
			}	
		});
	} //---------------------------------loadImages()

	//-----------------------------ImageCallback interface-----------------------------
	@Override
	public void onImage(String url, Bitmap image, BackgroundTask.ErrorResult error) {
		// Each callback fills the first button whose off or on URL equals url, the off URL checked
		// first; off icons get the tap listener and on icons none. A failed load creates no view
		// but is still counted, so the total is reached anyway.
		if (error == null) {
			for (int n=0; n<launcherButtons.size(); n++) {
				if (launcherButtons.get(n).offImageUrl.equals(url)) {
					ImageView view = new ImageView(context);
					view.setImageBitmap(image);
					final LauncherButton button = launcherButtons.get(n);
					final Context buttonContext = context;
					// launcherIconのOnOffの切替え
					view.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (touchBlocked) {
								return true;	
							}

							int actionMasked = event.getActionMasked();
							if (event.getPointerId(event.getActionIndex()) > 0) {
								return true;	
							}
							// ACTION_MOVE and ACTION_POINTER_DOWN leave lastAction alone, so a
							// drag still ends in a tap. ACTION_UP acts only when the last recorded
							// action was ACTION_DOWN. Every other action is recorded and consumed.
							if ((actionMasked != MotionEvent.ACTION_POINTER_DOWN) && (actionMasked != MotionEvent.ACTION_MOVE)) {
								// A tap loads the button's link, has onPageLoaded() clear the
								// history, blocks touches until the page finishes, shows only this
								// button as on and reports the tap on a worker thread, ignoring
								// its errors.
								if (actionMasked == MotionEvent.ACTION_UP && lastAction == MotionEvent.ACTION_DOWN) {
									lastAction = actionMasked;
									touchBlocked = true;
									if (webView != null) {
										webView.loadUrl(button.linkUrl);
										clearHistoryPending = true;
									}

									// 選択したアイコンだけをonにする
									for (int i=0; i<launcherButtons.size(); i++) {
										LauncherButton data = launcherButtons.get(i);
										if (data.id.equals(button.id)) {
											if (data.offImageView != null) {
												data.offImageView.setVisibility(View.INVISIBLE);
											}
											if (data.onImageView != null) {
												data.onImageView.setVisibility(View.VISIBLE);
											}
										} else {
											if (data.offImageView != null) {
												data.offImageView.setVisibility(View.VISIBLE);
											}
											if (data.onImageView != null) {
												data.onImageView.setVisibility(View.INVISIBLE);
											}
										}
									}
									TaskExecutor.getExecutor().submit(new Runnable() {
										@Override
										public void run() {
											try {
												ApiClient.getInstance(buttonContext).trackLauncherButton(button.id);
											} catch (IOException e) {
											} catch (NoSuchAlgorithmException e) {
											} catch (InvalidKeyException e) {						
											}
										}	
									});	
									return false;
								}
								lastAction = actionMasked;
							}
							return true;
						}
					});
					launcherButtons.get(n).offImageView = view;
					break;
				} else if (launcherButtons.get(n).onImageUrl.equals(url)) {
					ImageView view = new ImageView(context);
					view.setImageBitmap(image);
					launcherButtons.get(n).onImageView = view;
					break;
				}
			}	
		}
		NoahWidgetView.this.loadedImageCount ++;

		// At the total, the image bundle kept in widgetOpenData goes to imageHandler and the setup
		// continues with requestBarHeights().
		if (NoahWidgetView.this.loadedImageCount >= NoahWidgetView.this.totalImageCount) {
			Message m = new Message();
			m.setData(NoahWidgetView.this.widgetOpenData);
			imageHandler.sendMessage(m);
		}
	}

	/**
	 * Pairs a button id and link with the URLs and views of its selected (on) and unselected (off)
	 * icons; onImage() fills the views and the launcher layout methods place them.
	 */
	public class LauncherButton {
		public String id = null;
		public String linkUrl = null;
		// Onボタン
		public ImageView onImageView = null;
		public String onImageUrl = null;

		public ImageView offImageView = null;
		public String offImageUrl = null;

		private LauncherButton() {
		}

		/**
		 * Drops both icon drawables and clears every field; called for each button from destroy().
		 */
		public void reset(){
			id = null;
			linkUrl = null;
			if (onImageView != null) {
				onImageView.setImageDrawable(null);
				onImageView = null;
			}
			onImageUrl = null;
			if (offImageView != null) {
				offImageView.setImageDrawable(null);
				offImageView = null;
			}
			offImageUrl = null;
		}

	}

	/**
	 * Tracks page loads to block touches while loading and to drive the back button, and hands
	 * some URLs to DeviceUtils to open outside the WebView.
	 */
	public class WidgetWebViewClient extends WebViewClient {

		private WidgetWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the URL last recorded in onPageStarted() counts; finishes reported for any
			// other URL are ignored.
			if (currentUrl.equals(url)) {
				onPageLoaded();	// ページが終わって、WebViewの状態を変える
			}
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon ) {
			touchBlocked = true;
			if (clearHistoryPending || (webView != null && !webView.canGoBack())) {
				// 履歴をクリアするかまだ履歴がないためback Bottonは隠しておく
				backButtonLayout.setVisibility(View.INVISIBLE);
			}
			currentUrl = url;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.log(false, "WebView.shouldOverrideUrlLoading:" + url);

			// Touches are blocked as soon as navigation begins, and every navigation is cancelled
			// while closing. A URL DeviceUtils.shouldOpenExternally() accepts is opened by
			// DeviceUtils.openUrl(), unblocking touches, and cancelled here; any other URL loads
			// in the WebView.
			touchBlocked = true;
			if (closing) {
				return true;
			}

			// 外部で開くURLはActivityに処理させる
			if (DeviceUtils.shouldOpenExternally(url)) {
				touchBlocked = false;
				if (context instanceof Activity) {
					DeviceUtils.openUrl(url, (Activity) context);
				} else {
					DeviceUtils.openUrl(url, context);
				}
				return true;
			}
			return false;
		}
	}

	public static class WidgetErrDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Title, message and button label are string resources looked up by name in the host
			// app's package; OK sends a Message with what 15 and result 901 through a new
			// Noah.ResultHandler.
			int titleId = 0;
			int msgId = 0;
			int okButtonLabelId = 0;
			titleId = getResources().getIdentifier("jp_synotia_sdk_widget_err_title",
					"string", getActivity().getPackageName());
			msgId = getResources().getIdentifier("jp_synotia_sdk_widget_err_message",
					"string", getActivity().getPackageName());
			okButtonLabelId = getResources().getIdentifier("jp_synotia_sdk_widget_err_ok_button",
					"string", getActivity().getPackageName());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(titleId)
					.setMessage(msgId)
					.setPositiveButton(okButtonLabelId,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Message listenerCloseMessage = new Message();
									listenerCloseMessage.what = 15;
									Bundle bundle = new Bundle();
									bundle.putInt("result",901);
									bundle.putString("link","");
									listenerCloseMessage.setData(bundle);
									Noah.ResultHandler resultHandler = new Noah.ResultHandler();
									resultHandler.sendMessage(listenerCloseMessage);
								}
							});
			return builder.create();
		}
	}
}
