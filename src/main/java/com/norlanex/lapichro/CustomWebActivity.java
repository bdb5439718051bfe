/*
 * Shows a WebView that loads the URL given in the launching intent and reports back to Unity. When
 * a navigated URL has a fragment containing the intent's receive marker, that fragment goes to the
 * target object and method, and the activity finishes. Pressing back sends an empty string to the
 * same target and method. The static pid is set in onCreate and reset to 0 when the window
 * detaches.
 */
package com.norlanex.lapichro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.net.URI;

@SuppressLint("JavascriptInterface")
public class CustomWebActivity extends Activity {

	 /**
	  * Holds the process id while the activity is attached and is reset to 0 on detach, so a value
	  * of 0 means no web activity is attached.
	  */
	 public static int g_pid = 0;
	
	private WebView m_WebView;

	/**
	 * Unity object name, method name and fragment marker are overwritten from intent extras in
	 * onCreate, and a missing extra leaves them null.
	 */
	private String m_Target = "";
	private String m_Method = "";
	private String m_Receive = "";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		g_pid = android.os.Process.myPid();
		
		super.onCreate(savedInstanceState);
		
		// Lifts the StrictMode thread checks so disk or network work on the main thread is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Requested before setContentView, which the window requires for feature requests.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		m_WebView = new WebView(this);
		setContentView(m_WebView);
		
		CookieSyncManager.createInstance(this);    
    	CookieSyncManager.getInstance().startSync();
    	CookieSyncManager.getInstance().sync();
    	// Starts each page session without cookies, and the cache settings below also keep out
    	// cached pages.
    	CookieManager.getInstance().removeAllCookie();
    	
		m_WebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		m_WebView.setWebChromeClient(new WebChromeClient());
		m_WebView.setWebViewClient(new SmartictWebViewClient());
		m_WebView.clearCache(true);
		m_WebView.getSettings().setJavaScriptEnabled(true);
		
		m_Target = getIntent().getStringExtra("target");
		m_Method = getIntent().getStringExtra("method");
		m_Receive = getIntent().getStringExtra("receive");
		
		m_WebView.loadUrl(getIntent().getStringExtra("url"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onPause() {
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (m_WebView != null) {
			m_WebView.clearCache(true);
			m_WebView.destroyDrawingCache();
			m_WebView.removeAllViews();
			m_WebView.destroy();
		}

        g_pid = 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		  // Tells Unity with an empty message before the default back handling runs.
		  UnityPlayer.UnitySendMessage(m_Target, m_Method, "");
	  }
	  return super.onKeyDown(keyCode, event);
	}

	private final class SmartictWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Loads every URL in this WebView itself and returns true, so no outside app handles
			// the navigation.
			view.loadUrl(url);
			
			URI uri = URI.create(url);

			String encode_str = uri.getFragment();
			// Example: with receive "done", a URL ending "#done=1" sends "done=1" to Unity. An
			// empty marker matches any non-null fragment, because indexOf("") is 0.
			if (encode_str != null && !"".equals(m_Target) && !"".equals(m_Method) && encode_str.indexOf(m_Receive) >= 0) {
				UnityPlayer.UnitySendMessage(m_Target, m_Method, encode_str);
				finish();
				Log.d("shouldOverrideUrlLoading", encode_str);
			}
			
			return true;
		}
	}
}
