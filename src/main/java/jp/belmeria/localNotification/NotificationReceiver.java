/*
 * Runs when an alarm set by the plugin fires: it reads the extras, builds a notification with the
 * app icon, posts it under primary_key and, if a sound path was given, plays that asset on the
 * alarm stream. Tapping the notification opens the activity whose class name arrived in
 * CLASS_NAME. While the sound plays, goAsync keeps the broadcast open until the completion
 * listener releases the player. Each exit after the player is created releases it.
 */
package jp.belmeria.localNotification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

import jp.belmeria.Log;

@TargetApi(9)
public class NotificationReceiver extends BroadcastReceiver {
	public static final String TAG = "NotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Falls back to 0 when the extra is missing.
		int primary_key = intent.getIntExtra("PRIMARY_KEY", 0);
		String  ticker = intent.getStringExtra("TICKER");
		String  contentTitle = intent.getStringExtra("CONTENT_TITLE");
		String  contentText = intent.getStringExtra("CONTENT_TEXT");
		String  soundPath = intent.getStringExtra("SOUND_PATH");
        String  cname = intent.getStringExtra("CLASS_NAME");
    	NotificationCompat.Builder builder = null;
    	NotificationManager notificationMgr = null;
		// ---PendingIntent to launch activity if the user selects
		// this notification---
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		PackageManager pMng = context.getPackageManager();
		ApplicationInfo appInfo;
		int iconId;
		try {
			// The app's own icon serves as the small icon; if the lookup fails, no notification is
			// shown.
			appInfo = pMng.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			iconId = appInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// --decode the app icon as a Bitmap
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),iconId);
		
		// --show notification
		builder = new NotificationCompat.Builder(context);
		
		builder.setContentIntent(contentIntent);
		builder.setTicker(ticker);
		builder.setSmallIcon(iconId);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setLargeIcon(icon);
		builder.setWhen(System.currentTimeMillis());
		// Only vibration and lights come from the defaults; sound is played separately below.
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		// The notification is removed once tapped.
		builder.setAutoCancel(true);
		
		//Intent fire when notification tap
        Intent launchIntent = new Intent();
        launchIntent.setClassName(context, cname);
        launchIntent.putExtra("event","alerm");

        // Request code 0 and no flags: the launch intent is the same for every alarm, so all
        // notifications share one PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0));
        notificationMgr= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using primary_key as the id means a second alarm with the same key replaces the
        // notification already shown.
        notificationMgr.notify(primary_key, builder.build());
		
        // An empty path means the notification is shown silently.
        if (soundPath.isEmpty()) {
        	return;
        }
        
		AssetFileDescriptor fd;
		try {
			fd = context.getAssets().openFd(soundPath);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
    	MediaPlayer mp = new MediaPlayer();
    	try {
			mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			mp.release();
			return;
		} catch (SecurityException e1) {
			e1.printStackTrace();
			mp.release();
			return;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			mp.release();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			mp.release();
			return;
		} finally {
			// The player keeps its own copy of the descriptor.
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	// Checks the alarm stream, not the music stream that the plugin's play uses.
    	int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    	if (volumeLevel != 0){        	
        	mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        	mp.setLooping(false);
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mp.release();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				mp.release();
				return;
			}
    	    // getDuration is in milliseconds.
    	    int duration = mp.getDuration();
    	    Log.d(TAG, "play start:" + duration);
			// The broadcast stays open until the sound has finished playing, without blocking the
			// main thread; the player is released then.
			final PendingResult pending = goAsync();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// The player is local to this call, so it is released here, and finish ends
					// the broadcast that goAsync held open.
					player.release();
					Log.d(TAG, "play end");
					pending.finish();
				}
			});
			mp.start();
    	} else {
    		// With the alarm stream muted, the player is released unplayed and the broadcast ends
    		// normally on return.
    		mp.release();
    	}		
	}
}
