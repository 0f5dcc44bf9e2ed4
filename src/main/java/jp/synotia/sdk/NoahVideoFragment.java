/*
 * Plays one video from a URL on a TextureView inside a fragment that slides up from the bottom,
 * with its own strip of controls, and reports the outcome through the fragment listener as the
 * fragment slides back down. onCreateView reads the arguments, locks the screen orientation and
 * builds the views. The first layout pass starts the entrance animation, and the texture's arrival
 * prepares the MediaPlayer and sizes every view. Playback begins once both the animation and
 * preparation are done. Reaching the end sends a completion request on an executor thread, while
 * closing early sends a progress report; two Handlers bring results back to either finish the
 * fragment or show an error dialog. Flags such as paused, closing, completed and finishOnResume
 * order these steps across lifecycle callbacks, so a close that ends while paused completes on the
 * next resume.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.synotia.sdk.http.Response;
import jp.synotia.sdk.http.StringLoader;
import jp.synotia.sdk.internal.util.BitmapUtil;
import jp.synotia.sdk.internal.util.Logger;
import jp.synotia.sdk.internal.util.TaskExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the player and texture callbacks itself, but preparation goes through an anonymous
 * listener set in prepareMediaPlayer, so onPrepared, onBufferingUpdate, onVideoSizeChanged and
 * onInfo here do nothing.
 */
public class NoahVideoFragment extends BaseFragment implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {
    /**
     * Argument keys read in onCreateView; KEY_VIDEO_ID and KEY_VIDEO_COM_RESULT also name the
     * extras of the result intent built in finishWithResult.
     */
    public static final String KEY_GAME_ORIENTATION = "game_orientation";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_PROMOTION_TEXT = "notice";
    public static final String KEY_TITLE_TEXT = "title";
    public static final String KEY_VIDEO_COM_RESULT = "video_comp_result";
    public static final String KEY_VIDEO_ID = "video_id";
    public static final String KEY_VIDEO_URL = "video_url";
    /**
     * Used only while a button width is still zero; a 1080 px wide video then gets a 756 px bar.
     */
    private static final float PROGRESS_BAR_WIDTH_RATIO = 0.7f;
    /**
     * Set by the first close() call so the slide-out animation, progress report and release run
     * only once.
     */
    public boolean closing;
    public Configuration configuration;
    public ImageButton fullscreenButton;
    /**
     * Half the pixel width of the fullscreen bitmap, zero until layoutFullscreenButton first runs;
     * layoutProgressBar multiplies it by density.
     */
    public int fullscreenButtonWidth;
    /**
     * True while fullscreen; toggleFullscreen picks its branch from it and flips it as its last
     * step.
     */
    public boolean fullscreenFlag;
    public View fullscreenBackground;
    public ProgressBar loadingBar;
    /**
     * Set only by the prepared listener and never cleared in this class; it gates start, pause,
     * progress sampling and completion reporting.
     */
    public boolean mediaPrepared;
    /**
     * Last positive playback position in milliseconds, sampled on each texture frame; close()
     * sends it as progress and onCompletion reports only when it is above zero.
     */
    public int playPosition;
    public ProgressBar progressBar;
    /**
     * A value of 0 selects layoutFullWidth and the rotated portrait fullscreen; any other value
     * selects layoutFixedAspect.
     */
    public int requestedOrientation;
    public View rootView;
    public RelativeLayout rootLayout;
    public RelativeLayout surfaceLayout;
    public Surface surface;
    public TextureView textureView;
    public ImageButton volumeButton;
    /**
     * Starts at the float default 0, so the player is prepared silent until toggleVolume sets it
     * to 1.
     */
    public float volume;
    public int volumeButtonWidth;
    public RelativeLayout videoViewLayout;
    public View divider;
    /**
     * Zero until the first layout, then the root view's height; it both blocks the entrance
     * animation from running again and sets how far close() slides the view down.
     */
    public int layoutState;
    /**
     * Root view size taken at the first layout; all layout arithmetic sizes from these, not from
     * the texture's own size.
     */
    public int viewWidth;
    public int viewHeight;
    public DisplayMetrics displayMetrics;
    /**
     * Created in onCreateView and nulled by close() or releasePlayer; every use checks for null
     * first.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Set only after the completion response parses as JSON; it decides between the success result
     * and an early-close progress report.
     */
    public boolean completed = false;
    /**
     * Set when the entrance animation ends; playback cannot start before then.
     */
    public boolean layoutReady = false;
    public ImageView pauseIcon = null;
    public String videoId = "";
    public String videoUrl = "";
    public String userId = null;
    public String noticeText = "";
    public String titleText = "";
    public JSONObject resultJson = null;
    public ImageButton closeButton = null;
    public Context context = null;
    /**
     * Set when the close animation ends so that a finish blocked by onPause is retried in
     * onResume.
     */
    public boolean finishOnResume = false;
    /**
     * savedWidth and savedHeight hold the fullscreen size; savedVideoWidth, savedVideoHeight and
     * the saved margins hold the normal video frame that toggleFullscreen restores.
     */
    public int savedWidth = 0;
    public int savedHeight = 0;
    public int savedVideoWidth = 0;
    public int savedVideoHeight = 0;
    public int savedMarginLeft = 0;
    public int savedMarginTop = 0;
    /**
     * Set in onStop and never cleared here; a later texture arrival then only reattaches the
     * surface instead of preparing the player again.
     */
    public boolean stopped = false;
    /**
     * True from onPause until onResume; it blocks both starting playback and finishing the
     * fragment.
     */
    public boolean paused = false;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the fragment; executor tasks post here to reach the UI. The message text is
     * only logged, the dialog shows fixed string resources.
     */
    public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("video_err_message");
            Logger.error(message);
            NoahVideoFragment.this.showErrorDialog();
        }
    };
    public Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            try {
                // If the body is not a JSON object the fragment still closes, but completed stays
                // false, so close() sends a progress report and the result says not completed.
                JSONObject json = new JSONObject(data.getString("video_finish"));
                // completed must be set before close() so that close skips the progress report and
                // finishWithResult builds the success intent.
                NoahVideoFragment.this.completed = true;
                NoahVideoFragment.this.resultJson = json;
                NoahVideoFragment.this.close();
            } catch (JSONException e) {
                NoahVideoFragment.this.close();
            }
        }
    };

    /**
     * Releases the player and hands the listener a result intent: a completed view with a parsed
     * response gives KEY_VIDEO_COM_RESULT true, an unfinished view gives false, and completed
     * without a response passes a null intent.
     */
    private void finishWithResult() {
        // While paused the fragment is not removed; onResume calls this again because close() has
        // set finishOnResume by then.
        if (this.paused) {
            return;
        }
        releasePlayer();
        Intent result = null;
        if (this.completed) {
            if (this.resultJson != null) {
                result = new Intent();
                result.putExtra(KEY_VIDEO_ID, this.videoId);
                result.putExtra(KEY_VIDEO_COM_RESULT, true);
            }
        } else {
            result = new Intent();
            result.putExtra(KEY_VIDEO_ID, this.videoId);
            result.putExtra(KEY_VIDEO_COM_RESULT, false);
        }
        getListener().requestCloseFragment(fragment(), result);
    }

    private void showErrorDialog() {
        // A fragment already detached (context null) has no screen left to show the dialog on.
        if (this.context == null) {
            return;
        }
        // Resource ids are looked up by name in the host package, so these strings must exist
        // there; getIdentifier gives 0 for a name it cannot find.
        int titleResourceId = getResources().getIdentifier("jp_synotia_sdk_video_err_title", "string", this.context.getPackageName());
        int messageResourceId = getResources().getIdentifier("jp_synotia_sdk_video_err_message", "string", this.context.getPackageName());
        int okResourceId = getResources().getIdentifier("jp_synotia_sdk_video_err_ok_button", "string", this.context.getPackageName());
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Pressing OK closes the fragment, which then reports progress since completed is still
        // false on every error path.
        builder.setTitle(titleResourceId).setMessage(messageResourceId).setPositiveButton(okResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NoahVideoFragment.this.close();
            }
        }).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 on onAttach(Context) has already stored the context; earlier releases call
        // only this variant, so it is taken here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        // getArguments() must be non-null and context must already be set by onAttach; a missing
        // string key leaves its field null.
        this.videoId = getArguments().getString(KEY_VIDEO_ID);
        this.videoUrl = getArguments().getString(KEY_VIDEO_URL);
        this.noticeText = getArguments().getString(KEY_PROMOTION_TEXT);
        this.titleText = getArguments().getString(KEY_TITLE_TEXT);
        // The user id comes from the literal key uid rather than one of the KEY_ constants.
        this.userId = getArguments().getString("uid");
        this.requestedOrientation = getArguments().getInt(KEY_ORIENTATION);
        this.configuration = res.getConfiguration();
        // A portrait request (1) made while the configuration is landscape forces portrait and skips
        // the game orientation.
        if (this.requestedOrientation == 1 && this.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Otherwise the game orientation argument alone decides the lock, as mapped in
            // applyOrientation.
            applyOrientation(getArguments().getInt(KEY_GAME_ORIENTATION));
        }
        // The layout is found by name at run time in the host package, like every view id below.
        int layoutResourceId = getResources().getIdentifier("jp_synotia_sdk_fragment_video", "layout", this.context.getPackageName());
        View layoutView = inflater.inflate(layoutResourceId, container, false);
        this.displayMetrics = res.getDisplayMetrics();
        this.rootLayout = (RelativeLayout) layoutView.findViewById(getResources().getIdentifier("jp_synotia_sdk_video_layout", "id", this.context.getPackageName()));
        this.videoViewLayout = (RelativeLayout) layoutView.findViewById(getResources().getIdentifier("jp_synotia_sdk_video_view_layout", "id", this.context.getPackageName()));
        this.fullscreenBackground = layoutView.findViewById(getResources().getIdentifier("jp_synotia_sdk_video_fullscreen_backcolor_layout", "id", this.context.getPackageName()));
        layoutView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Slide the view in from the bottom on the first layout only.
                if (NoahVideoFragment.this.layoutState != 0) {
                    return;
                }
                // right and bottom are stored as width and height, which matches when the view's
                // left and top are 0.
                NoahVideoFragment.this.viewWidth = right;
                NoahVideoFragment.this.viewHeight = bottom;
                // Starts one view height below its place and slides up to 0; bottom 1920 moves the
                // view 1920 px over the 500 ms set below.
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, bottom, 0.0f);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation anim) {
                        // The video area becomes visible only now, and playback starts here if
                        // preparation finished during the animation.
                        NoahVideoFragment.this.layoutReady = true;
                        NoahVideoFragment.this.surfaceLayout.setVisibility(View.VISIBLE);
                        NoahVideoFragment.this.startPlaybackIfReady();
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationStart(Animation anim) {
                    }
                });
                animation.setStartOffset(0L);
                animation.setDuration(500L);
                animation.setInterpolator(new DecelerateInterpolator());
                // Keeps the end position after the animation finishes.
                animation.setFillAfter(true);
                v.startAnimation(animation);
                // Storing the height makes later layout passes skip this block; a first pass with
                // bottom 0 would leave the state at 0 and animate again.
                NoahVideoFragment.this.layoutState = bottom;
            }
        });
        this.closeButton = (ImageButton) layoutView.findViewById(getResources().getIdentifier("jp_synotia_sdk_close_button", "id", this.context.getPackageName()));
        Bitmap closeBitmap = ImageLoader.getInstance(this.context).getBitmap(1);
        // 44 dp in pixels, so density 3 gives a 132 px square close button.
        int size = (int) (44.0f * this.displayMetrics.density);
        this.closeButton.setImageBitmap(BitmapUtil.resize(closeBitmap, size, size));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoahVideoFragment.this.close();
            }
        });
        this.surfaceLayout = (RelativeLayout) layoutView.findViewById(getResources().getIdentifier("jp_synotia_sdk_video_surface_layout", "id", this.context.getPackageName()));
        this.surfaceLayout.setBackgroundColor(Color.BLACK);
        // The TextureView is added in code; its surface callbacks drive player preparation and the
        // whole layout.
        this.textureView = new TextureView(this.context);
        this.textureView.setSurfaceTextureListener(this);
        // Tapping the video pauses a playing player, or asks to start, which still needs
        // preparation, layout and no pause.
        this.textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NoahVideoFragment.this.mediaPlayer == null) {
                    return;
                }
                if (NoahVideoFragment.this.mediaPlayer.isPlaying()) {
                    NoahVideoFragment.this.pausePlayback();
                } else {
                    NoahVideoFragment.this.startPlaybackIfReady();
                }
            }
        });
        this.surfaceLayout.addView(this.textureView);
        this.rootView = layoutView;
        this.completed = false;
        // A fresh player exists before the texture arrives; prepareMediaPlayer resets it and
        // creates a new one only if it has been nulled.
        this.mediaPlayer = new MediaPlayer();
        return layoutView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the context gone, showErrorDialog returns at once for any error that arrives later.
        this.context = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player, views and surface unless finishWithResult has already done so; the
        // null checks make a second call do nothing.
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing comes first because pausePlayback does not look at paused; the flag then blocks
        // restarts and finishing until onResume.
        pausePlayback();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preparation may have finished while paused without startPlaybackIfReady hiding the
        // spinner, so it is hidden here.
        if (this.loadingBar != null && this.mediaPrepared) {
            this.loadingBar.setVisibility(View.INVISIBLE);
        }
        this.paused = false;
        // A close whose animation ended while paused finishes now.
        if (this.finishOnResume) {
            finishWithResult();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.stopped = true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports completion only when the player was prepared, still exists and at least one
        // positive position was sampled.
        if (this.mediaPrepared) {
            if (this.mediaPlayer == null) {
                return;
            }
            // Zero means no frame ever gave a position, so nothing is sent and the fragment stays
            // open.
            int position = this.playPosition;
            if (position <= 0) {
                return;
            }
            // Fields are copied into finals because the task runs on an executor thread while the
            // fragment can detach or change them meanwhile.
            final Context context = this.context;
            final Handler successHandler = this.finishHandler;
            final Handler failureHandler = this.errorHandler;
            final String id = this.videoId;
            final String uid = this.userId;
            TaskExecutor.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    Response res = null;
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    try {
                        try {
                            // The request carries the game user id, the video id and the uid
                            // argument.
                            res = ApiClient.getInstance(context).sendVideoCompletion(Noah.getGameUserId(), id, uid);
                            // Status 200 passes the raw body to finishHandler; any other status
                            // sends an empty error message, which still opens the error dialog.
                            if (res.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                String body = res.load(new StringLoader());
                                Logger.debug("HTTP BODY:" + body);
                                data.putString("video_finish", body);
                                msg.setData(data);
                                successHandler.sendMessage(msg);
                            } else {
                                Logger.error("HTTP REQUEST FAILED: " + res.getStatusCode());
                                data.putString("video_err_message", "");
                                msg.setData(data);
                                failureHandler.sendMessage(msg);
                            }
                        } catch (InvalidKeyException | NoSuchAlgorithmException | IOException e) {
                            data.putString("video_err_message", e.getMessage());
                            msg.setData(data);
                            failureHandler.sendMessage(msg);
                        }
                    } catch (Throwable th) {
                        if (res != null) {
                            res.close();
                        }
                        throw th;
                    }
                    // res stays null when sendVideoCompletion threw, leaving nothing to close.
                    if (res == null) {
                        return;
                    }
                    res.close();
                }
            });
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Builds a log text from the two codes, e.g. what 1 and extra -1004 give "what:1
        // extra:-1004", and hands it to the error dialog path.
        Message msg = new Message();
        Bundle data = new Bundle();
        StringBuilder sb = new StringBuilder();
        sb.append("what:");
        sb.append(String.valueOf(what));
        sb.append(" extra:");
        sb.append(String.valueOf(extra));
        data.putString("video_err_message", sb.toString());
        msg.setData(data);
        this.errorHandler.sendMessage(msg);
        // Returning true keeps MediaPlayer from calling onCompletion after the error, so a video
        // cut short is not reported as watched to the end.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The wrapper Surface is kept so that prepareMediaPlayer, onSurfaceTextureDestroyed and
        // releasePlayer can use and release it.
        Surface drawSurface = new Surface(surfaceTexture);
        this.surface = drawSurface;
        // After onStop, if the player survives and a layout was already computed (savedVideoWidth
        // non-zero), only the new surface is attached, with no reset or new layout.
        if (this.stopped) {
            if (this.mediaPlayer != null && this.savedVideoWidth != 0) {
                this.mediaPlayer.setSurface(drawSurface);
                return;
            }
        }
        // Otherwise the player is reset and prepared again and the layout recomputed; the
        // texture's width and height are passed on but the layout methods size from viewWidth and
        // viewHeight.
        prepareMediaPlayer();
        if (this.requestedOrientation == 0) {
            layoutFullWidth(width, height);
        } else {
            layoutFixedAspect(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // true lets the TextureView release the SurfaceTexture; a new one comes when it returns.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Runs for each new frame; a position is sampled only once the player is prepared and the
        // progress bar exists.
        if (this.progressBar != null && this.mediaPlayer != null && this.mediaPrepared) {
            int position = this.mediaPlayer.getCurrentPosition();
            // Zero or negative readings are skipped so playPosition keeps the last real position.
            if (position <= 0) {
                return;
            }
            this.playPosition = position;
            // updateProgress set the bar's max to the duration, both in milliseconds, so the
            // position maps directly.
            this.progressBar.setProgress(position);
        }
    }

    private void toggleVolume() {
        int res;
        if (this.mediaPlayer == null || this.volumeButton == null) {
            return;
        }
        // Volume flips between exactly 0 and 1; bitmap 32 pairs with 1 and bitmap 31 with 0,
        // matching the 31 shown when the button is created while volume is still 0.
        if (this.volume == 0.0f) {
            this.volume = 1.0f;
            res = 32;
        } else {
            this.volume = 0.0f;
            res = 31;
        }
        Bitmap volumeBitmap = ImageLoader.getInstance(this.context).getBitmap(res);
        // Both bitmap dimensions are halved before going through dpToPx, the same sizing the
        // layout methods use.
        Bitmap scaledBitmap = BitmapUtil.resize(volumeBitmap, BitmapUtil.dpToPx(this.displayMetrics, volumeBitmap.getWidth() / 2), BitmapUtil.dpToPx(this.displayMetrics, volumeBitmap.getHeight() / 2));
        this.volumeButton.setImageBitmap(scaledBitmap);
        this.mediaPlayer.setVolume(this.volume, this.volume);
    }

    /**
     * Creates the button once, then on each call places it at left 0, centred vertically on the
     * divider; layoutDivider must have run first.
     */
    private void layoutVolumeButton(int width, int height) {
        if (this.volumeButton == null) {
            this.volumeButton = new ImageButton(this.context);
            this.volumeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
            Bitmap volumeBitmap = ImageLoader.getInstance(this.context).getBitmap(31);
            this.volumeButtonWidth = volumeBitmap.getWidth() / 2;
            this.volumeButton.setImageBitmap(BitmapUtil.resize(volumeBitmap, BitmapUtil.dpToPx(this.displayMetrics, this.volumeButtonWidth), BitmapUtil.dpToPx(this.displayMetrics, volumeBitmap.getHeight() / 2)));
            this.surfaceLayout.addView(this.volumeButton);
        }
        // The cast holds because children added to a RelativeLayout without params get
        // RelativeLayout.LayoutParams, which extend MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.volumeButton.getLayoutParams();
        ViewGroup.LayoutParams dividerParams = this.divider.getLayoutParams();
        BitmapDrawable drawable = (BitmapDrawable) this.volumeButton.getDrawable();
        Bitmap buttonBitmap = drawable.getBitmap();
        // The divider's centre is height minus half its height; height 608, divider 120 and a 96
        // px bitmap give a top margin of 608 − 60 − 48 = 500.
        params.setMargins(0, height - (dividerParams.height / 2) - (buttonBitmap.getHeight() / 2), 0, 0);
        this.volumeButton.setLayoutParams(params);
    }

    /**
     * Lays out a 40 dp strip across the full width at the bottom of the video area, in
     * half-transparent grey, as the base for the controls.
     */
    private void layoutDivider(int width, int height) {
        if (this.divider == null) {
            this.divider = new View(this.context);
            this.divider.setBackgroundColor(Color.argb(127, 171, 171, 171));
            this.surfaceLayout.addView(this.divider);
        }
        // Density 3 gives a 120 px strip, placed at a top margin of height − 120.
        int dividerHeight = (int) (this.displayMetrics.density * 40.0f);
        ViewGroup.LayoutParams params = this.divider.getLayoutParams();
        params.width = width;
        params.height = dividerHeight;
        this.divider.setLayoutParams(params);
        // The same params object is read again as margins to push the strip to the bottom edge.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.divider.getLayoutParams();
        layoutParams.setMargins(0, height - dividerHeight, 0, 0);
        this.divider.setLayoutParams(layoutParams);
    }

    /**
     * Creates the button once from bitmap 30, then on each call aligns it near the right end of
     * the divider and centres it on the divider vertically.
     */
    private void layoutFullscreenButton(int width, int height) {
        if (this.fullscreenButton == null) {
            this.fullscreenButton = new ImageButton(this.context);
            this.fullscreenButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
            Bitmap fullscreenBitmap = ImageLoader.getInstance(this.context).getBitmap(30);
            this.fullscreenButtonWidth = fullscreenBitmap.getWidth() / 2;
            this.fullscreenButton.setImageBitmap(BitmapUtil.resize(fullscreenBitmap, BitmapUtil.dpToPx(this.displayMetrics, this.fullscreenButtonWidth), BitmapUtil.dpToPx(this.displayMetrics, fullscreenBitmap.getHeight() / 2)));
            this.surfaceLayout.addView(this.fullscreenButton);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.fullscreenButton.getLayoutParams();
        ViewGroup.LayoutParams dividerParams = this.divider.getLayoutParams();
        BitmapDrawable drawable = (BitmapDrawable) this.fullscreenButton.getDrawable();
        Bitmap buttonBitmap = drawable.getBitmap();
        double dividerWidth = dividerParams.width;
        double buttonWidth = buttonBitmap.getWidth();
        // Left margin is divider width minus 1.5 button widths; 1080 and a 96 px button give 936,
        // leaving 48 px between the button and the right edge.
        params.setMargins((int) (dividerWidth - (1.5d * buttonWidth)), height - (dividerParams.height / 2) - (buttonBitmap.getHeight() / 2), 0, 0);
        this.fullscreenButton.setLayoutParams(params);
    }

    private void pausePlayback() {
        // Only a prepared, playing player is paused; the icon below is shown even when nothing was
        // playing.
        if (this.mediaPrepared && this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
        if (this.pauseIcon != null) {
            this.pauseIcon.setVisibility(View.VISIBLE);
        }
    }

    private void updateProgress() {
        if (this.mediaPlayer != null && this.progressBar != null) {
            // The max is the duration in milliseconds, so it is set each time playback starts.
            this.progressBar.setMax(this.mediaPlayer.getDuration());
            this.progressBar.setProgress(this.playPosition);
        }
    }

    private void layoutLoading(int width, int height) {
        if (this.loadingBar == null) {
            this.loadingBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleInverse);
            this.surfaceLayout.addView(this.loadingBar);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.loadingBar.getLayoutParams();
        // Fixed 70 px offsets, not scaled by density, put the spinner's top-left corner up and
        // left of the centre.
        params.setMargins((width / 2) - 70, (height / 2) - 70, 0, 0);
        this.loadingBar.setLayoutParams(params);
    }

    private void layoutProgressBar(int width, int height) {
        // Starts at 70% of the width as a fallback.
        int progressWidth = (int) (width * PROGRESS_BAR_WIDTH_RATIO);
        if (this.progressBar == null) {
            this.progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);
            this.surfaceLayout.addView(this.progressBar);
        }
        // Both widths are set by the button layouts that layoutViews runs just before this, so the
        // fallback only stays when a bitmap half-width is zero.
        if (this.fullscreenButtonWidth != 0 && this.volumeButtonWidth != 0) {
            // Shrink the bar by one and a half times the combined button widths.
            double buttonsWidth = this.fullscreenButtonWidth + this.volumeButtonWidth;
            // Button half-widths 48 and 48 give 96 + 48 = 144, times density 2 is 288, so a 1080
            // px video gets a 792 px bar.
            progressWidth = (int) (width - ((buttonsWidth * 0.5d) + buttonsWidth) * this.displayMetrics.density);
        }
        ViewGroup.LayoutParams params = this.progressBar.getLayoutParams();
        params.width = progressWidth;
        // Two pixels tall at any density.
        params.height = 2;
        this.progressBar.setLayoutParams(params);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.progressBar.getLayoutParams();
        ViewGroup.LayoutParams dividerParams = this.divider.getLayoutParams();
        // Centred horizontally and set 1 px below the divider's middle line; a 1080 px video with
        // a 792 px bar gets left 144.
        margins.setMargins((width - progressWidth) / 2, height - (dividerParams.height / 2) + 1, 0, 0);
        this.progressBar.setLayoutParams(margins);
    }

    private void layoutPauseIcon(int width, int height) {
        int size = (int) (this.displayMetrics.density * 64.0f);
        double iconSize = size;
        // 64 dp wide and 0.93 of that tall; density 2 gives 128 by 119 px, centred in the video
        // area.
        int iconHeight = (int) (iconSize * 0.93d);
        if (this.pauseIcon == null) {
            this.pauseIcon = new ImageView(this.context);
            Bitmap bitmap = ImageLoader.getInstance(this.context).getBitmap(20);
            Bitmap calculatedBitmap = BitmapUtil.resize(bitmap, size, iconHeight);
            this.pauseIcon.setImageBitmap(calculatedBitmap);
            this.surfaceLayout.addView(this.pauseIcon);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.pauseIcon.getLayoutParams();
        params.setMargins((width / 2) - (size / 2), (height / 2) - (iconHeight / 2), 0, 0);
        this.pauseIcon.setLayoutParams(params);
    }

    /**
     * Sizes a tall video frame between a 44 dp header and a 60 dp footer over a black background,
     * and stores both that frame and the full-height fullscreen size.
     */
    private void layoutFixedAspect(int width, int height) {
        this.rootLayout.setBackgroundColor(Color.BLACK);
        int saveWidth = 0;
        int saveHeight = 0;
        int surfaceHeight = 0;
        int surfaceWidth = 0;
        int marginLeft = 0;
        int marginTop = 0;
        switch (this.configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                saveHeight = this.viewHeight;
                // With a 1080 by 1920 view at density 3, height is 1920 − 312 = 1608, width 905,
                // left margin 540 − 452 = 88 and fullscreen width 1080.
                surfaceHeight = (int) (saveHeight - (this.displayMetrics.density * 104.0f));
                surfaceWidth = (int) (surfaceHeight * 0.563f);
                marginLeft = (this.viewWidth / 2) - (surfaceWidth / 2);
                saveWidth = (int) (saveHeight * 0.563f);
                marginTop = (int) (this.displayMetrics.density * 44.0f);
                break;
            // Landscape uses the same formulas as portrait.
            case Configuration.ORIENTATION_LANDSCAPE:
                saveHeight = this.viewHeight;
                surfaceHeight = (int) (saveHeight - (this.displayMetrics.density * 104.0f));
                surfaceWidth = (int) (surfaceHeight * 0.563f);
                marginLeft = (this.viewWidth / 2) - (surfaceWidth / 2);
                saveWidth = (int) (saveHeight * 0.563f);
                marginTop = (int) (this.displayMetrics.density * 44.0f);
                break;
        }
        this.savedWidth = saveWidth;
        this.savedHeight = saveHeight;
        this.savedVideoWidth = surfaceWidth;
        this.savedVideoHeight = surfaceHeight;
        this.savedMarginLeft = marginLeft;
        this.savedMarginTop = marginTop;
        // Header and footer span the full view width here.
        layoutControls(this.displayMetrics, surfaceWidth, surfaceHeight, true);
    }

    /**
     * Sizes a wide video frame for the current orientation and device class, stores it with the
     * fullscreen size, and may push the video container down by 60 dp.
     */
    private void layoutFullWidth(int width, int height) {
        int saveWidth = 0;
        int surfaceWidth = 0;
        int surfaceHeight = 0;
        int marginLeft = 0;
        int marginTop = 0;
        boolean offsetVideoView = false;
        switch (this.configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait the video takes the full width; 1080 wide gives 1080 by 608.
                surfaceWidth = this.viewWidth;
                surfaceHeight = (int) (surfaceWidth * 0.563f);
                marginTop = (int) (this.displayMetrics.density * 44.0f);
                // Both halves are equal, so the margin is 0 and the video starts at the left edge.
                marginLeft = (surfaceWidth / 2) - (surfaceWidth / 2);
                // Portrait fullscreen later turns the video by 90°, so its saved width is the view
                // height, e.g. 1920 giving 1920 by 1080.
                saveWidth = this.viewHeight;
                offsetVideoView = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (!DeviceUtils.isTablet(this.context)) {
                    // A 1920 by 1080 view at density 3 gives height 1080 − 312 = 768, width 1365
                    // and left margin 960 − 682 = 278.
                    surfaceHeight = (int) (this.viewHeight - (this.displayMetrics.density * 104.0f));
                    surfaceWidth = (int) (surfaceHeight * 1.778d);
                    marginTop = (int) (this.displayMetrics.density * 44.0f);
                    saveWidth = this.viewWidth;
                    marginLeft = (saveWidth / 2) - (surfaceWidth / 2);
                    break;
                } else {
                    saveWidth = this.viewWidth;
                    // Tablets use 60% of the width; 2560 gives 1536 by 864 with left margin 512.
                    surfaceWidth = (int) (saveWidth * 0.6d);
                    surfaceHeight = (int) (surfaceWidth * 0.563f);
                    marginTop = (int) (this.displayMetrics.density * 44.0f);
                    marginLeft = (saveWidth / 2) - (surfaceWidth / 2);
                    offsetVideoView = true;
                    break;
                }
        }
        // The fullscreen height always follows from the saved width, e.g. 1920 gives 1080.
        int saveHeight = (int) (saveWidth * 0.563f);
        if (offsetVideoView) {
            // The 60 dp offset applies in portrait and on tablets in landscape; toggleFullscreen
            // clears and restores it.
            int videoViewTop = (int) (this.displayMetrics.density * 60.0f);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.videoViewLayout.getLayoutParams();
            params.setMargins(0, videoViewTop, 0, 0);
            this.videoViewLayout.setLayoutParams(params);
        }
        this.savedWidth = saveWidth;
        this.savedHeight = saveHeight;
        this.savedVideoWidth = surfaceWidth;
        this.savedVideoHeight = surfaceHeight;
        this.savedMarginLeft = marginLeft;
        this.savedMarginTop = marginTop;
        // Header and footer match the video width and its left margin here.
        layoutControls(this.displayMetrics, surfaceWidth, surfaceHeight, false);
    }

    /**
     * With fullWidthBars true, the header and footer bars span the full view width from left 0.
     * Otherwise they match the video width and follow its left margin. The footer starts right under the
     * video, at header height plus video height.
     */
    private void layoutControls(DisplayMetrics metrics, int surfaceWidth, int surfaceHeight, boolean fullWidthBars) {
        // Reads the saved margins, so callers must store them before calling.
        int marginTop = this.savedMarginTop;
        int marginLeft = this.savedMarginLeft;
        int frameMarginLeft;
        if (fullWidthBars) {
            frameMarginLeft = 0;
        } else {
            frameMarginLeft = marginLeft;
        }
        int bgResId = getResources().getIdentifier("jp_synotia_sdk_bg_frame_layout", "id", this.context.getPackageName());
        View bgFrame = this.rootView.findViewById(bgResId);
        ViewGroup.LayoutParams bgParams = bgFrame.getLayoutParams();
        if (fullWidthBars) {
            bgParams.width = this.viewWidth;
        } else {
            bgParams.width = surfaceWidth;
        }
        // The 44 dp header height equals the top margin the callers give the video, so the video
        // sits right below it.
        bgParams.height = (int) (metrics.density * 44.0f);
        bgFrame.setLayoutParams(bgParams);
        ViewGroup.MarginLayoutParams bgMargins = (ViewGroup.MarginLayoutParams) bgFrame.getLayoutParams();
        bgMargins.setMargins(frameMarginLeft, 0, 0, 0);
        bgFrame.setLayoutParams(bgMargins);
        int bgUnderResId = getResources().getIdentifier("jp_synotia_sdk_bg_frame_layout_under", "id", this.context.getPackageName());
        View bgFrameUnder = this.rootView.findViewById(bgUnderResId);
        ViewGroup.LayoutParams bgParamsUnder = bgFrameUnder.getLayoutParams();
        if (fullWidthBars) {
            bgParamsUnder.width = this.viewWidth;
        } else {
            bgParamsUnder.width = surfaceWidth;
        }
        // The footer is 60 dp; with the 44 dp header that makes the 104 dp the callers subtract
        // from the view height.
        bgParamsUnder.height = (int) (metrics.density * 60.0f);
        bgFrameUnder.setLayoutParams(bgParamsUnder);
        ViewGroup.MarginLayoutParams bgMarginsUnder = (ViewGroup.MarginLayoutParams) bgFrameUnder.getLayoutParams();
        // With a 132 px header and a 1608 px video the footer starts at 1740.
        bgMarginsUnder.setMargins(frameMarginLeft, bgParams.height + surfaceHeight, 0, 0);
        bgFrameUnder.setLayoutParams(bgMarginsUnder);
        int textResId = getResources().getIdentifier("jp_synotia_sdk_text_header", "id", this.context.getPackageName());
        TextView tv = (TextView) this.rootView.findViewById(textResId);
        tv.setText(this.titleText);
        int textUnderResId = getResources().getIdentifier("jp_synotia_sdk_text_under", "id", this.context.getPackageName());
        TextView tvUnder = (TextView) this.rootView.findViewById(textUnderResId);
        tvUnder.setText(this.noticeText);
        ViewGroup.MarginLayoutParams tvParams = (ViewGroup.MarginLayoutParams) tvUnder.getLayoutParams();
        // Right margin is half the gap between view and footer widths; 1080 against 905 gives 87
        // px, and it is 0 when the bars span the full width.
        tvParams.setMargins(tvParams.leftMargin, tvParams.topMargin, (this.viewWidth - bgParamsUnder.width) / 2, tvParams.bottomMargin);
        tvUnder.setLayoutParams(tvParams);
        // New params replace any rules the layout resource gave the video area; only the size and
        // margins below place it.
        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
        this.surfaceLayout.setLayoutParams(surfaceParams);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.surfaceLayout.getLayoutParams();
        margins.setMargins(marginLeft, marginTop, 0, 0);
        this.surfaceLayout.setLayoutParams(margins);
        // The controls are created here, so the pause icon and buttons used below exist only after
        // this call.
        layoutViews(surfaceWidth, surfaceHeight);
        // The icon stays hidden until playback is paused.
        this.pauseIcon.setVisibility(View.INVISIBLE);
        // The click listeners are attached only now, after the buttons exist.
        this.volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoahVideoFragment.this.toggleVolume();
            }
        });
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoahVideoFragment.this.toggleFullscreen();
            }
        });
    }

    /**
     * Order matters: the divider goes first because the others read its params, and both buttons
     * precede the progress bar, which needs their widths.
     */
    private void layoutViews(int width, int height) {
        layoutDivider(width, height);
        layoutPauseIcon(width, height);
        layoutVolumeButton(width, height);
        layoutFullscreenButton(width, height);
        layoutProgressBar(width, height);
        layoutLoading(width, height);
    }

    /**
     * Maps the current display rotation to a fixed ActivityInfo orientation, locking the screen
     * where it is. 90° gives landscape, 180° reverse portrait, 270° reverse landscape, and anything
     * else portrait.
     */
    private int getTargetOrientation() {
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
    }

    @SuppressLint({"InlinedApi"})
    private void applyOrientation(int orientation) {
        int target;
        // Values 0 to 3 lock a fixed orientation, 4 to 6 lock the screen in its current rotation,
        // and anything else follows the current configuration.
        switch (orientation) {
            case 0:
                target = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                target = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 2:
                target = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 3:
                target = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 4:
            case 5:
            case 6:
                target = getTargetOrientation();
                break;
            default:
                switch (this.configuration.orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        target = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        target = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    default:
                        // With the configuration neither portrait nor landscape, the raw argument
                        // goes to setRequestedOrientation as is.
                        target = orientation;
                        break;
                }
        }
        getActivity().setRequestedOrientation(target);
    }

    private void prepareMediaPlayer() {
        try {
            // The spinner shows only after the first layout has created it; the first preparation
            // happens before that layout.
            if (this.loadingBar != null) {
                this.loadingBar.setVisibility(View.VISIBLE);
            }
            if (this.mediaPlayer == null) {
                this.mediaPlayer = new MediaPlayer();
            }
            // Resetting returns a used player to its idle state, where setDataSource is allowed;
            // re-preparing after a new surface relies on this.
            this.mediaPlayer.reset();
            this.mediaPlayer.setSurface(this.surface);
            this.mediaPlayer.setLooping(false);
            this.mediaPlayer.setDataSource(this.videoUrl);
            // Preparation goes through this listener, not the class's own empty onPrepared, to
            // mark the player ready and try to start.
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    NoahVideoFragment.this.mediaPrepared = true;
                    NoahVideoFragment.this.startPlaybackIfReady();
                }
            });
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setVolume(this.volume, this.volume);
            // Asynchronous: the call returns at once and the prepared listener fires later, or
            // onError on failure.
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("video_err_message", e.getMessage());
            msg.setData(data);
            this.errorHandler.sendMessage(msg);
        }
    }

    /**
     * Called from the animation end, the prepared listener and a tap; whichever of preparation and
     * layout finishes last actually starts playback.
     */
    private void startPlaybackIfReady() {
        if (this.mediaPrepared && this.layoutReady && !this.paused && this.mediaPlayer != null) {
            this.mediaPlayer.start();
            updateProgress();
            if (this.loadingBar != null) {
                this.loadingBar.setVisibility(View.INVISIBLE);
            }
            if (this.pauseIcon != null) {
                this.pauseIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Switches between the stored normal frame and the stored fullscreen size, hides the close
     * button while fullscreen, and swaps the button image between bitmaps 29 and 30.
     */
    private void toggleFullscreen() {
        if (this.mediaPlayer == null) {
            return;
        }
        Bitmap fullscreenBitmap;
        if (this.fullscreenFlag) {
            this.fullscreenBackground.setVisibility(View.INVISIBLE);
            fullscreenBitmap = ImageLoader.getInstance(this.context).getBitmap(30);
            this.closeButton.setVisibility(View.VISIBLE);
            // Restores the frame saved by layoutFullWidth or layoutFixedAspect and rebuilds the
            // controls at that size.
            int surfaceWidth = this.savedVideoWidth;
            int surfaceHeight = this.savedVideoHeight;
            RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
            this.surfaceLayout.setLayoutParams(surfaceParams);
            int marginLeft = this.savedMarginLeft;
            int marginTop = this.savedMarginTop;
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.surfaceLayout.getLayoutParams();
            margins.setMargins(marginLeft, marginTop, 0, 0);
            this.surfaceLayout.setLayoutParams(margins);
            layoutViews(surfaceWidth, surfaceHeight);
            boolean offsetVideoView = false;
            // Restores the 60dp offset where layoutFullWidth applied it (requestedOrientation 0):
            // portrait, and landscape on tablets.
            switch (this.configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // Undoes the 90° turn used for portrait fullscreen.
                    this.surfaceLayout.setRotation(0.0f);
                    offsetVideoView = this.requestedOrientation == 0;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    offsetVideoView = this.requestedOrientation == 0 && DeviceUtils.isTablet(this.context);
                    break;
            }
            if (offsetVideoView) {
                ViewGroup.MarginLayoutParams videoViewParams = (ViewGroup.MarginLayoutParams) this.videoViewLayout.getLayoutParams();
                videoViewParams.setMargins(0, (int) (this.displayMetrics.density * 60.0f), 0, 0);
                this.videoViewLayout.setLayoutParams(videoViewParams);
            }
        } else {
            // Entering fullscreen shows the backdrop and sizes the video to savedWidth by
            // savedHeight.
            this.fullscreenBackground.setVisibility(View.VISIBLE);
            fullscreenBitmap = ImageLoader.getInstance(this.context).getBitmap(29);
            this.closeButton.setVisibility(View.INVISIBLE);
            switch (this.configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // The wide video in portrait is laid out landscape-sized and turned sideways.
                    if (this.requestedOrientation == 0) {
                        ViewGroup.MarginLayoutParams videoViewParams = (ViewGroup.MarginLayoutParams) this.videoViewLayout.getLayoutParams();
                        videoViewParams.setMargins(0, 0, 0, 0);
                        this.videoViewLayout.setLayoutParams(videoViewParams);
                        int surfaceWidth = this.savedWidth;
                        int surfaceHeight = this.savedHeight;
                        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
                        this.surfaceLayout.setLayoutParams(surfaceParams);
                        layoutViews(surfaceWidth, surfaceHeight);
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.surfaceLayout.getLayoutParams();
                        int halfWidth = surfaceWidth / 2;
                        int halfHeight = surfaceHeight / 2;
                        // Rotation turns the box about its centre, so margins shift it first; 1920
                        // by 1080 on a 1080 wide screen gives left −420 and top 420, which after
                        // turning covers x 0 to 1080 and y 0 to 1920.
                        double rotationOffset = -halfWidth + halfHeight;
                        double freeSpace = this.viewWidth - surfaceHeight;
                        double leftMargin = (0.5d * freeSpace) + rotationOffset;
                        margins.setMargins((int) leftMargin, halfWidth - halfHeight, surfaceWidth * 2, 0);
                        this.surfaceLayout.setLayoutParams(margins);
                        // Turn the video sideways to fill the portrait screen.
                        this.surfaceLayout.setRotation(90.0f);
                    } else {
                        // A tall video keeps its orientation; 1080 by 1920 on a 1080 wide screen
                        // gets left margin 0 at the top.
                        int surfaceWidth = this.savedWidth;
                        int surfaceHeight = this.savedHeight;
                        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
                        this.surfaceLayout.setLayoutParams(surfaceParams);
                        layoutViews(surfaceWidth, surfaceHeight);
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.surfaceLayout.getLayoutParams();
                        margins.setMargins((this.viewWidth / 2) - (this.savedWidth / 2), 0, 0, 0);
                        this.surfaceLayout.setLayoutParams(margins);
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    ViewGroup.MarginLayoutParams videoViewParams = (ViewGroup.MarginLayoutParams) this.videoViewLayout.getLayoutParams();
                    videoViewParams.setMargins(0, 0, 0, 0);
                    this.videoViewLayout.setLayoutParams(videoViewParams);
                    RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(this.savedWidth, this.savedHeight);
                    this.surfaceLayout.setLayoutParams(surfaceParams);
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) this.surfaceLayout.getLayoutParams();
                    // Centred both ways; 1920 by 1080 on a 1920 by 1080 screen gives margins 0 and
                    // 0.
                    margins.setMargins((this.viewWidth / 2) - (this.savedWidth / 2), (this.viewHeight / 2) - (this.savedHeight / 2), 0, 0);
                    this.surfaceLayout.setLayoutParams(margins);
                    layoutViews(this.savedWidth, this.savedHeight);
                    break;
            }
        }
        // Bitmap 29 is shown while fullscreen and 30 otherwise, sized the same way as at creation.
        this.fullscreenButton.setImageBitmap(BitmapUtil.resize(fullscreenBitmap, BitmapUtil.dpToPx(this.displayMetrics, fullscreenBitmap.getWidth() / 2), BitmapUtil.dpToPx(this.displayMetrics, fullscreenBitmap.getHeight() / 2)));
        this.fullscreenFlag = !this.fullscreenFlag;
    }

    /**
     * Releases the player, clears all views from the video area and releases the surface; each
     * part is nulled so a repeat call does nothing.
     */
    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.surfaceLayout != null) {
            this.surfaceLayout.removeAllViews();
            this.surfaceLayout = null;
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    public void close() {
        if (this.closing) {
            return;
        }
        // Later calls return at once, so the progress report and animation run once.
        this.closing = true;
        // Slides the view down by its own height, the reverse of the entrance animation.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, this.layoutState);
        // An early close reports the last sampled position and the duration in the background.
        if (!this.completed) {
            final Context context = this.context;
            final int position = this.playPosition;
            // The duration is read before the player is released below, and is 0 if the player is
            // already gone.
            final int duration = this.mediaPlayer == null ? 0 : this.mediaPlayer.getDuration();
            final String id = this.videoId;
            final String uid = this.userId;
            TaskExecutor.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    Response res;
                    try {
                        res = ApiClient.getInstance(context).sendVideoProgress(Noah.getGameUserId(), id, String.valueOf(position), String.valueOf(duration), uid);
                        // A null response means nothing to close.
                        if (res == null) {
                            return;
                        }
                    } catch (InvalidKeyException | IOException | NoSuchAlgorithmException e) {
                        return;
                    }
                    res.close();
                }
            });
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                // Set before finishing so that, if paused, onResume can retry the finish.
                NoahVideoFragment.this.finishOnResume = true;
                NoahVideoFragment.this.finishWithResult();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationStart(Animation anim) {
            }
        });
        animation.setStartOffset(0L);
        animation.setDuration(500L);
        animation.setInterpolator(new DecelerateInterpolator());
        this.rootView.startAnimation(animation);
        // Playback stops right away while the view slides out; finishWithResult later finds the
        // player already null.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
}
