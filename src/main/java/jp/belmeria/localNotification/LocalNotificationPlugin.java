/*
 * Schedules alarm broadcasts to NotificationReceiver through AlarmManager, cancels them again by
 * the same request code, and plays short sound files from the app's assets. sendNotification packs
 * the texts, sound path and launch activity class name into intent extras and sets a wake-up
 * alarm; clearNotification builds a matching PendingIntent from the same primary_key to remove it.
 * play and stop share one static MediaPlayer, so a play whose asset opens first stops and releases
 * the player left by the previous one. Every method takes its Context from
 * UnityPlayer.currentActivity, so an activity must be current when they run.
 */
package jp.belmeria.localNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Calendar;

import jp.belmeria.Log;

public class LocalNotificationPlugin {
	/**
	 * Shared by all instances; null while nothing is held, and set back to null by stop.
	 */
	public static MediaPlayer mMediaPlayer;
	
	public static int reachability;
	
	public static final String TAG = "LocalNotificationPlugin";
	
	//Unity GameObject name passed from script
	public String mGameObject;
	
	//Initialize,call only once in script
	public void Init(String gamecontrollername) {
		mGameObject = gamecontrollername;
	}
		
	//Call in OnDestroy
	public void Destroy() {
	}
	
	/**
	 * Cancelling works because this PendingIntent matches the one sendNotification registered:
	 * same receiver class and same request code. Extras are not compared when intents are matched,
	 * so an intent without them is enough.
	 */
	public void clearNotification(int primary_key){
		Log.i("Unity", "ClearNotificationStart");
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent intent = new Intent(context, NotificationReceiver.class);
		
		//Call defined onReceive method in class which build with extends BroadcastReceiver when from Pending Intent Notification generated
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		//Delete Pending Intent
		alarmManager.cancel(contentIntent);	
		// Besides removing the alarm, this cancels the PendingIntent itself so it no longer stays
		// registered.
		contentIntent.cancel();
	}
	
	public void play(String path) {
		Log.d(TAG, "play: " + path);
    	Context context = UnityPlayer.currentActivity.getApplicationContext();
        AssetFileDescriptor fd;
		try {
			// If the asset can't be opened, the method returns before stop, so a sound already
			// playing keeps going.
			fd = context.getAssets().openFd(path);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
        // Releases the previous player before the field is overwritten.
        stop();
    	mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			return;
		} catch (SecurityException e1) {
			e1.printStackTrace();
			return;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		} finally {
			// The player keeps its own copy of the descriptor.
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// play only when the music stream is not muted
    	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	// With the music stream at zero, the new player keeps its data source but is never
    	// prepared or started; it stays in mMediaPlayer until the next stop.
    	int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	
    	if (volumeLevel != 0){        	
        	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	mMediaPlayer.setLooping(false);
			try {
				// prepare is synchronous and blocks the calling thread until the player is ready.
				mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mMediaPlayer.start();			
    	}
	}

    public void sendNotification(long alarmTime, int primary_key, String  ticker) {
    	// The ticker doubles as the title, and the content text is empty.
    	sendNotification(alarmTime,primary_key,ticker, ticker, "");
    }
    public void sendNotification(long alarmTime, int primary_key, String  ticker, String contentText) {
    	sendNotification(alarmTime,primary_key,ticker, ticker, contentText);
    }
    public void sendNotification(long alarmTime, int primary_key, String  ticker, String contentTitle, String contentText){
    	// "Default" is passed on as an asset name, which the receiver tries to open like any other
    	// sound path.
    	sendNotification(alarmTime, primary_key, ticker, contentTitle, contentText, "Default");
    }
    public void sendNotification(long alarmTime, int primary_key, String  ticker, String contentTitle, String contentText, String soundPath ){
		Log.i(TAG, "SendNotificationStart");
		Context context = UnityPlayer.currentActivity.getApplicationContext();
    	Intent intent = new Intent(context, NotificationReceiver.class);
		// The receiver uses this class name to build the intent that opens the app when the
		// notification is tapped.
		String cname = context.getPackageName()+".UnityActivity";		
        // Null becomes empty, which the receiver treats as "no sound".
        if (soundPath == null){
        	soundPath = "";
        }

    	intent.putExtra("PRIMARY_KEY",primary_key);
    	intent.putExtra("TICKER",ticker);
    	intent.putExtra("CONTENT_TITLE",contentTitle);
    	intent.putExtra("CONTENT_TEXT",contentText);
    	intent.putExtra("SOUND_PATH",soundPath);
        intent.putExtra("CLASS_NAME",cname);
    	
    	Calendar calendar = Calendar.getInstance();
    	Log.d(TAG, "set:" + alarmTime);
    			
    	// alarmTime is in seconds since the epoch; for example 1700000000 becomes 1700000000000
    	// ms, the value the alarm is set to.
    	calendar.setTimeInMillis(alarmTime * 1000);
    	// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same key,
    	// and set on a matching PendingIntent replaces the earlier alarm, so each primary_key has
    	// at most one pending alarm.
    	PendingIntent contentIntent = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
    	alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), contentIntent);
    }
	public void stop() {
		// Does nothing when no player is held, so it can be called at any time.
		if (mMediaPlayer != null) {
			Log.d(TAG, "stop:");
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}    
}
