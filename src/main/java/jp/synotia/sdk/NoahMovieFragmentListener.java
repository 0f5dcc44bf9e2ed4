/*
 * Callback a hosted fragment uses to ask its Activity to remove it.
 */
package jp.synotia.sdk;

import android.app.Fragment;
import android.content.Intent;

public interface NoahMovieFragmentListener
{

	void requestCloseFragment(Fragment targetFragment, Intent callbackParameter);

}
