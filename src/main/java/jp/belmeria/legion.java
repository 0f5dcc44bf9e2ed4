package jp.belmeria;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;

import app.config.EnvConfig;
import app.webload.WebUtils;

/**
 * The game's base activity: loads the build environment and keeps the game's web view, whose pages
 * WebPageLoader loads.
 */
public class legion extends Activity {

	/** Extra headers sent with every page request. */
	public static HashMap<String, String> exHeader = new HashMap<String, String>();
	public static String UserToken = "";

	private static WebView webView;
	/** The page now shown. */
	public String currentLocation = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EnvConfig.loadBuildEnv(this);
		webView = new WebView(this);
	}

	public static WebView getWebViewP() {
		return webView;
	}

	/** The web view's size as WIDTHxHEIGHT. */
	public static String getViewSize() {
		return webView.getWidth() + "x" + webView.getHeight();
	}

	public int getDpi() {
		return WebUtils.computeScaleDpi(this);
	}

	public void setCurrentLocation(String url) {
		currentLocation = url;
	}

	public void onNetworkError(int code) {
		onNetworkError(false, code);
	}

	/** Tells the player that the page could not be loaded, with the code. */
	public void onNetworkError(boolean httpError, int code) {
		new AlertDialog.Builder(this)
				.setTitle(httpError ? "Server error" : "Network error")
				.setMessage("The page could not be loaded. (" + code + ")")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
