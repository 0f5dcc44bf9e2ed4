package jp.synotia.sdk;

import android.app.Fragment;

/**
 * A fragment of the SDK's screens, hosted by an activity that is its NoahMovieFragmentListener.
 */
public class BaseFragment extends Fragment {

	public Fragment fragment() {
		return this;
	}

	public NoahMovieFragmentListener getListener() {
		return (NoahMovieFragmentListener) getActivity();
	}
}
