/*
 * Hosts the app's main screen, a WebView showing the daily-reflection site. onCreate picks the
 * first page from an optional loadUrl extra: the home page carries the alarm switches and device
 * id as query parameters, while the alarm pages load fixed URLs. A custom WebViewClient links page
 * loads to a spinner dialog and to the home/back button visibility, keeps links on the site's own
 * host inside the WebView and hands any other link to the system. The bottom buttons reload home,
 * go back, or open SettingActivity, with an asset click sound. WebView history is kept across
 * recreation through the saved-state bundle.
 */
package com.dorrelix.jesuit.prayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.IOException;
import java.util.Locale;

public class HomeActivity extends Activity {
	private WebView webView;
	private Button button_back,
				   button_home,
				   button_refresh,
				   button_set;
	
	AudioManager audioManager = null;
	MediaPlayer mp = null;
	
	private WebViewClient webViewClient;
	private ProgressDialog progDialog = null;
	
	/**
	 * Home_URL ends in "&" so the query parameters built in loadHomeSite can be appended directly,
	 * while Main_URL is a bare host name that isSiteUrl matches against.
	 */
	private String Home_URL = "http://daily-reflection.example?appcall&";
	private String Exam_URL = "http://daily-reflection.example?appcall=examen";
	private String Main_URL = "daily-reflection.example";
	private boolean firstLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		
		setContentView(R.layout.activity_home);
		
		initComponent();
		
		// A loadUrl of "palarm" or "ealarm" picks the alarm page, and no extras at all picks the
		// parameterised home page. Extras holding any other loadUrl value match neither branch and
		// load no page.
		Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	    	String alarm_message = getIntent().getStringExtra("loadUrl");
	    	Log.e("Alarm Type", alarm_message);
	    	if(alarm_message.equals("palarm")) {
	    		loadPSite();
	    	} else if (alarm_message.equals("ealarm")){
	    		loadESite();
	    	}
	    }
	    else {
	               loadHomeSite();
	    }	    
			
		initAudioManager();
		AppRater.app_launched(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(firstLoad){
			firstLoad = false;
		}
		
		if(firstLoad) {
			initComponent();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// saveState writes the WebView's back/forward list into the bundle, so recreation restores
		// its pages and history.
		webView.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate has already started loading a page, so the restored history
		// takes over from that load.
		webView.restoreState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		// This reads the intent that launched the activity, not data, so it reloads the same page
		// onCreate chose.
		Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	    	String alarm_message = getIntent().getStringExtra("loadUrl");
	    	Log.e("Alarm Type", alarm_message);
	    	if(alarm_message.equals("palarm")) {
	    		loadPSite();
	    	} else if (alarm_message.equals("ealarm")){
	    		loadESite();
	    	}
	    }
	    else {
	               loadHomeSite();
	    }	 
		
		initAudioManager();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
		
		// Must run after setContentView, since every view is looked up by id in the inflated
		// layout.
		webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelloWebViewClient());
        
        webView.getSettings().setBuiltInZoomControls(true);
        
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // The callbacks use button_home and button_back, which are only assigned further down.
        // That works because pages begin loading only after initComponent returns.
        webViewClient = new WebViewClient() {
		
        	@Override
        	public void onPageFinished(WebView view, String url){	
        		// Closes the spinner that onPageStarted opened, so each page load shows and hides
        		// it exactly once.
        		HomeActivity.this.hideProgress();
        	}
        	
        	@Override
        	public void onPageStarted (WebView view, String url, Bitmap favicon) {
        		// Matches against the full URL string, so a home URL carrying query parameters is
        		// not equal to Home_URL and falls to the last branch.
        		Log.d("URL_TAG", url);
        		if (url.equals(Home_URL)) {
        			button_home.setVisibility(View.INVISIBLE);
        			button_back.setVisibility(View.INVISIBLE);
        		} else if (url.equals(Main_URL)){
        			button_home.setVisibility(View.INVISIBLE);
        			button_back.setVisibility(View.INVISIBLE);
        		} else if (url.equals(Exam_URL)) {
        			button_home.setVisibility(View.VISIBLE);
        		} else {
        			button_home.setVisibility(View.VISIBLE);
        			button_back.setVisibility(View.VISIBLE);
        		}
        		button_home.setVisibility(View.INVISIBLE);
    			button_back.setVisibility(View.INVISIBLE);
        		HomeActivity.this.showProgress();
        	}
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
            	// On-site links load inside the WebView, and every other link goes out as an
            	// ACTION_VIEW intent to whatever app handles it. Returning true tells the WebView
            	// this method has handled the navigation either way.
            	if (isSiteUrl(url)) {
            		view.loadUrl(url);
            	} else {
	                Context context = view.getContext();
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	
	                context.startActivity(intent);
            	}

                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
		
		button_home = (Button)findViewById(R.id.button_home);
		button_back = (Button)findViewById(R.id.button_back);
		button_refresh = (Button)findViewById(R.id.button_refresh);
		button_set = (Button)findViewById(R.id.button_set);
		
		button_home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadHomeSite();
			}
		});
		
		button_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		button_refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		button_set.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click sound starts before SettingActivity opens. overridePendingTransition
				// has to follow startActivity directly to replace the default transition with the
				// slide animations.
				playTap();
				Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			}
		});
		
		// The dialog is built here so showProgress and hideProgress always have an instance once
		// loads begin.
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
		
		// Both navigation buttons start hidden until a page load changes their visibility.
		button_home.setVisibility(View.INVISIBLE);
		button_back.setVisibility(View.INVISIBLE);
		
	}

	private boolean isSiteUrl(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals(Main_URL) || host.endsWith("." + Main_URL);
	}

	private class HelloWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return true;
        }
	}
	
	/**
	 * Builds the home URL from the current switches. With prayer on and examen off it gives
	 * Home_URL followed by "prayerreq=on&examen=off&deviceid=" and the device's ANDROID_ID.
	 */
	private void loadHomeSite() {
		SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        boolean P_isOn = preferences.getBoolean("P_isOn", false);
        boolean E_isOn = preferences.getBoolean("E_isOn", false);
		
		StringBuilder fullURL = new StringBuilder();
		String prayerParam;
		String examenParam;
		String currentDeviceid = Secure.getString(getContentResolver(), Secure.ANDROID_ID); 

		if(P_isOn){
			prayerParam = "prayerreq=on";
		} else {
			prayerParam = "prayerreq=off";
		}
		if(E_isOn){
			examenParam = "&examen=on";
		} else {
			examenParam = "&examen=off";
		}
		fullURL.append(Home_URL);
		fullURL.append(prayerParam);
		fullURL.append(examenParam);
		fullURL.append("&deviceid=");
		fullURL.append(currentDeviceid);
        
        Log.d("Init Load URL", fullURL.toString());
        webView.loadUrl(fullURL.toString());
		
	}
	
	/**
	 * Loads Home_URL exactly as stored, without the switch and device parameters that loadHomeSite
	 * adds.
	 */
	private void loadPSite() {
		SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        boolean P_isOn = preferences.getBoolean("P_isOn", false);
        boolean E_isOn = preferences.getBoolean("E_isOn", false);
        
		StringBuilder fullURL = new StringBuilder();
		fullURL.append(Home_URL);
        
        Log.d("Init Load URL", fullURL.toString());
        webView.loadUrl(fullURL.toString());
		
	}
	
	/**
	 * Loads the fixed examen page with no extra parameters.
	 */
	private void loadESite() {
		StringBuilder fullURL = new StringBuilder();
		fullURL.append(Exam_URL);
        
        Log.d("Init Load URL", fullURL.toString());
        webView.loadUrl(fullURL.toString());
		
	}
	
	/**
	 * Steps back through the WebView's own history, which survives recreation through
	 * onSaveInstanceState.
	 */
	private void back() {
		webView.goBack();
	}
	
	/**
	 * Rebuilds the home URL instead of reloading the current page, so it always returns home with
	 * the latest switch values.
	 */
	private void refresh() {
		playTap();
		loadHomeSite();
	}
	
	/**
	 * Called on every page start, and the same dialog is reused each time with its message reset.
	 */
	private void showProgress(){
        try{
        	progDialog.setMessage("Loading...");
        	progDialog.show();
        }catch(Exception err){
        } 
	}
	
	private void hideProgress(){
		progDialog.hide();
	}
	
	private void initAudioManager() {
		// get the AudioManager
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}
	
	/**
	 * Plays the tock.wav click with the same descriptor-range pattern as the chime. A fresh player
	 * is made per tap and frees itself on completion.
	 */
	private void playTap() {
		
		AssetFileDescriptor afd = null;
		try {
			afd = getAssets().openFd("tock.wav");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try{          
			mp = new MediaPlayer();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) { player.release(); }
			});
			long start =  afd.getStartOffset();
			long length =  afd.getLength();
			mp.setDataSource(afd.getFileDescriptor(), start, length);
			afd.close();
            mp.prepare();
            
            mp.start();
		}
		catch (IllegalArgumentException e){e.printStackTrace();}
		catch (IllegalStateException e){e.printStackTrace();}
		catch (IOException e){e.printStackTrace();}
	}
	

}
