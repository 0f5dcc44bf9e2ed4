/*
 * Activity that makes a UnityPlayer its only content and passes lifecycle, input, memory,
 * configuration and focus events on to it.
 */
package com.calvotor.popolocrois;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
    public UnityPlayer mUnityPlayer;

    @Override public void onCreate (Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Requests a 32-bit RGBX_8888 surface format.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    // Quit Unity
    @Override public void onDestroy ()
    {
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override public void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override public void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    /**
     * super is not called; setIntent makes getIntent return the latest intent and not the one that
     * launched the activity.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Keep the most recent intent as the activity's intent.
        setIntent(intent);
    }

    // Pass multiple-key events straight to UnityPlayer
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// Only ACTION_MULTIPLE events go straight to the player; others take the normal route,
    	// which reaches onKeyDown and onKeyUp, and those inject them too.
    	if( event.getAction() == KeyEvent.ACTION_MULTIPLE )
    	{
            return mUnityPlayer.injectEvent(event);
    	}
    	
        return super.dispatchKeyEvent(event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)         { return mUnityPlayer.injectEvent(event); } 
    /*API 12*/ public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); } 

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// Only TRIM_MEMORY_RUNNING_CRITICAL is passed on as lowMemory; lower trim levels go no
		// further than super.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pass any configuration change to the unity player
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
}
