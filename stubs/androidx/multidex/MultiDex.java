/*
 * Stand-in for androidx.multidex.MultiDex (an AAR no registry here serves as a jar). From API 21 on the
 * platform loads every dex file itself, so there is nothing to install.
 */
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
	private MultiDex() {
	}

	public static void install(Context context) {
	}
}
