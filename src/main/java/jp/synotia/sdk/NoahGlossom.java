package jp.synotia.sdk;

import android.app.Activity;

import java.util.List;

import jp.synotia.sdk.internal.util.Logger;

/**
 * クライアントが直接触れるようにしてもいいクラス
 *
 */
public class NoahGlossom {
	
	/** 動画広告の再生結果を通知するリスナー */
	public static interface AdListener {
		void onAdStarted(String videoId);
		void onAttemptFinished(String videoId, boolean aborted);
	}
	
	/** 動画広告の準備状態を通知するリスナー */
	public static interface AdAvailableListener {
		/**
		 * Both the video zone ID and the new availability state are passed with each change.
		 */
		void onAdAvailabilityChange(String videoId, boolean available);		
	}
	
	/** 広告再生の報酬の結果 */
	public static class NoahGlossomAdReward {
		
		/**
		 * Defaults to false, so a reward built with the no-argument constructor reads as a
		 * failure.
		 */
		public boolean success = false;
		public NoahGlossomAdReward() {
		}
		
		public NoahGlossomAdReward(boolean success) {
			this.success = success;
		}
		
		/**
		 * インセンティブの付与に成功したかどうかを返します。
		 * @return 成功した場合 true
		 */
		public boolean isSuccess() {
			return success;
		}
	}
	
	/**
	 * 動画広告の再生報酬を受け取るリスナー
	 */
	public interface AdRewardListener {
		void onReward(NoahGlossomAdReward result);
	}
	
	/**
	 * SDK を利用できるかどうかを返します。
	 * 
	 * @return 常に true
	 */
	public static boolean isSdkSupported() {
		// The log branch can never run, so this method always returns true and none of the guards
		// below ever return early.
		if (1 == 0) {
			Logger.warn("Video ads is not supported before API Level 16.");
		}
		
		return true;
	}
	
	/** 広告ロード状態の変化を通知するリスナーを登録します。
	 * 
	 * @param listener 登録するリスナー
	 */
	public static void addAdAvailabilityListener(AdAvailableListener listener) {
		if (! isSdkSupported()) return;
		AdManager.addAdAvailabilityListener(listener);
	}
	
	/** SDK にテストデバイス ID を追加します。
	 * 
	 * @param device 追加するデバイスID
	 */
	public static void addTestDevice(String device) {
		if (! isSdkSupported()) return;
		AdManager.addTestDevice(device);
	}
	
	/**
	 * SDKをセットアップします。
	 * 
	 * @param activity セットアップを実行中の Activity
	 * @param appUid アプリのUID
	 * @param zoneIds ネットワークのゾーンID
	 */
	public static void configure(final Activity activity, String appUid, List<String> zoneIds) {
		if (! isSdkSupported()) return;
		AdManager.configure(activity, appUid, zoneIds);
	}
	
	/**
	 * 識別ID を返します。
	 * 
	 * @return 識別ID
	 */
	public static String getUserIdentifier() {
		// Returns the AdManager value in every case, because isSdkSupported is always true.
		return isSdkSupported() ? AdManager.getUserIdentifier() : null;
	}

	/** 広告の準備状態を取得します。
	 * 
	 * @param videoId 動画ゾーンID
	 * @return 広告が再生可能な場合 true
	 */
	public static boolean isReady(String videoId) {
		// Reports only what AdManager says, because the support check always passes.
		return isSdkSupported() && AdManager.isReady(videoId);
	}

	/**
	 * インセンティブリスナーを登録します。
	 * 
	 * インセンティブの付与結果を受け取るリスナーを登録します。
	 * @param listener 登録するリスナー
	 */
	public static void setRewardListener(AdRewardListener listener) {
		if (! isSdkSupported()) return;
		AdManager.setRewardListener(listener);
	}

	/**
	 * 識別ID を設定します。
	 * 
	 * @param id 設定する ID
	 */
	public static void setUserIdentifier(String id) {
		if (! isSdkSupported()) return;
		AdManager.setUserIdentifier(id);
	}


	/**
	 * インタースティシャル広告を表示します。
	 * 
	 * 動画ゾーンIDを指定してインタースティシャル広告を再生します。
	 * @param videoId 動画ゾーンID
	 * @param listener 動画広告の再生結果を受け取るリスナー
	 */
	public static void showInterstitialVideo(String videoId, AdListener listener) {
		if (! isSdkSupported()) return;
		AdManager.showInterstitialVideo(videoId, listener);
	}


	/**
	 * リワード広告を再生します。
	 * 
	 * 動画ゾーンIDを指定し、リワード広告を再生します。
	 * @param videoId 動画ゾーンID
	 * @param listener 動画広告の再生結果を受け取るリスナー
	 */
	public static void showRewardVideo(String videoId, AdListener listener) {
		if (! isSdkSupported()) return;
		AdManager.showRewardVideo(videoId, listener);
	}
}
