/*
 * Subclass of UnityPlayerActivity that adds nothing beyond calling the parent onCreate.
 */
package com.calvotor.popolocrois;

import android.os.Bundle;

public class UnityPlayerNativeActivity extends UnityPlayerActivity
{
	@Override public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
