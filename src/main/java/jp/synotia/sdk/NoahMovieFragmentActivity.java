/*
 * Hosts the video ad screen as a full-screen Activity holding one fragment in a frame container.
 * onCreate builds a NoahVideoFragment from the launching Intent's extras and places it under the
 * VIDEO tag. The fragment later calls requestCloseFragment through NoahMovieFragmentListener,
 * which stores any result Intent, removes the fragment and finishes the Activity. The back button
 * is sent to the video fragment's close() instead of the default back-stack handling.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class NoahMovieFragmentActivity extends Activity implements NoahMovieFragmentListener
{

	/**
	 * Tags under which fragments are registered with the FragmentManager, so findFragmentByTag can
	 * find them again.
	 */
	public enum FragmentTag
	{
		VIDEO("NoahVideoFragment"),
		VIDEO_RESULT("NoahVideoResultFragment");
		
		public final String value;
		
		FragmentTag(final String value) {
			this.value = value;
		}
		
		public String getString() {
			return value;
		}
	}
	
	
	// =============================================================================
    //
    // constants
    //
	// =============================================================================

    private static final int REQUEST_CODE_FINISH = 1001;

	// =============================================================================
    //
    // methods
    //
	// =============================================================================
    
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed() is never called, so back never pops the back stack or finishes
		// directly. It only asks a video fragment found under the VIDEO tag to close, and does
		// nothing when there is none.
		Fragment fragment = getFragmentManager().findFragmentByTag(FragmentTag.VIDEO.getString());
		if (fragment != null && fragment instanceof NoahVideoFragment) {
			((NoahVideoFragment)fragment).close();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The content layout is looked up by resource name in the host package, so the host app
        // must contain a layout with that name.
        super.onCreate(savedInstanceState);

        // コンテントビューセット
        setContentView(getResources().getIdentifier("jp_synotia_sdk_fragment_movie_frame", "layout", getPackageName()));

        // フラグを設定
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Recreated from saved state, the fragment manager has restored the video fragment already.
		if (savedInstanceState != null) {
			return;
		}
		
		Fragment videoFragment = new NoahVideoFragment().fragment();
		
        Bundle arg = new Bundle();
        Intent intent = getIntent();
		
        // Each extra is copied into the fragment's arguments under the same key. Missing string
        // extras become null and missing int extras default to 0.
        arg.putString("video_id", intent.getStringExtra("video_id"));
        arg.putString("title", intent.getStringExtra("title"));
        arg.putString("video_url", intent.getStringExtra("video_url"));
        arg.putString("notice", intent.getStringExtra("notice"));
        arg.putInt("orientation", intent.getIntExtra("orientation", 0));
        arg.putString("uid", intent.getStringExtra("uid"));
        arg.putInt("game_orientation", intent.getIntExtra("game_orientation", 0));
		
		videoFragment.setArguments(arg);

		// トランザクションを開始
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		// fragment を置き換え
		transaction.replace(getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", getPackageName()), videoFragment, FragmentTag.VIDEO.getString());
		// トランザクション実行
		transaction.commit();
    }

	public void requestChangeScene(Fragment sourceFragment, Bundle args) {
		
		// トランザクションを開始
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		
		// Only a NoahVideoFragment is placed in the frame. For any other fragment the transaction
		// is still added to the back stack and committed, but it changes nothing.
		if (sourceFragment instanceof NoahVideoFragment) {
			
			// fragment を置き換え
			transaction.replace(getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", getPackageName()), sourceFragment, FragmentTag.VIDEO.getString());
			
		}
		
		// トランザクション実行
		transaction.commit();
	}
	
	@Override
	public void requestCloseFragment(Fragment targetFragment, Intent callbackParameter) {
		
		if (targetFragment instanceof NoahVideoFragment) {
			
			// 結果を設定する
			if (callbackParameter != null) {
				// The constant is passed as the result code, so the caller's onActivityResult sees
				// 1001 together with this Intent. With a null Intent no result is set.
				setResult(REQUEST_CODE_FINISH, callbackParameter);
			}
		}
		
		// トランザクションを開始
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(targetFragment);
		// トランザクション実行
		transaction.commit();
		// finish() runs right after the removal is committed, so the Activity closes whatever kind
		// of fragment asked to close.
		finish();
	}

}
