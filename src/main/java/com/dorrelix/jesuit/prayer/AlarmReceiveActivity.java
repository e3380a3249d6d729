/*
 * Runs when a daily prayer ("palarm") or examen ("ealarm") alarm fires. It reads the alarm_type
 * extra and checks that alarm's on switch in the package-named SharedPreferences. If the alarm is
 * on, it re-arms it for tomorrow, plays the bundled chime and closes itself. When the matching
 * isUpon flag is also set, it opens HomeActivity with a loadUrl extra so that screen knows which
 * page to load. Each firing schedules the next one, so an alarm found switched off just finishes
 * and is never re-armed.
 */
package com.dorrelix.jesuit.prayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.io.IOException;
import java.util.Calendar;

public class AlarmReceiveActivity extends Activity{
	/** Called when the activity is first created. */
	
	AudioManager audioManager = null;
	/**
	 * Player for the chime, replaced on every playRingtone call and released only by its own
	 * completion listener.
	 */
	MediaPlayer mp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        String alarm_message = getIntent().getStringExtra("alarm_type");
		Log.e("Receiver Alarm Type", alarm_message);
        
        // All four switches default to false when missing, so an unset preference means no chime,
        // no re-arm and no follow-up screen.
        boolean P_isOn = preferences.getBoolean("P_isOn", false);
        boolean P_isUpon = preferences.getBoolean("P_isUpon", false);
        boolean E_isOn = preferences.getBoolean("E_isOn", false);
        boolean E_isUpon = preferences.getBoolean("E_isUpon", false);
        
        if(alarm_message.equals("palarm")) {
        	if(P_isOn == true){
        		// This intent relaunches this same activity with the same extra. Request code
        		// 12345 keeps it apart from the examen alarm's 23456, and FLAG_CANCEL_CURRENT
        		// drops any earlier PendingIntent with that code, so only one prayer alarm is ever
        		// pending.
        		Intent intent = new Intent(getApplicationContext(), AlarmReceiveActivity.class);
        		intent.putExtra("alarm_type", "palarm");
    	        // Execute an activity so we may interface to the user

    	        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
    
    	        // Schedule the next alarm for the same time tomorrow
    	        Calendar cal = Calendar.getInstance();
    	        // Calendar is lenient, so adding a day rolls over months and years. A firing on 31
    	        // December gives 1 January of the next year at P_hour:P_minute with seconds
    	        // zeroed, and 07:07 when nothing is stored.
    	        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
    	    	cal.set(Calendar.HOUR_OF_DAY, preferences.getInt("P_hour", 7));
    	    	cal.set(Calendar.MINUTE, preferences.getInt("P_minute", 7));
    	    	cal.set(Calendar.SECOND, 0);
    	        // Get the alarm manager
    	        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);   
    	        // Use the alarm manager
    	        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    	        // start() returns at once, so the chime keeps sounding while the activity closes.
    	        initAudioManager();
    	        playSound();
    	        // finish() only marks the activity to close once onCreate returns, so the
    	        // HomeActivity launch below still goes out.
    	        finish();
    	        if(P_isUpon) {
    	        	Intent newIntent = new Intent(this, HomeActivity.class);
    	        	newIntent.putExtra("loadUrl", "palarm");
    	        	// Without FLAG_ACTIVITY_SINGLE_TOP, CLEAR_TOP recreates an existing
    	        	// HomeActivity, so its onCreate runs again and reads the new loadUrl extra.
    	        	newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        	startActivity(newIntent);
    	        }
        	} else {
        		finish();
        	}
        } else if (alarm_message.equals("ealarm")) { 			
        	if(E_isOn == true){
    			Log.e("Alarm Type", alarm_message);
    			Intent intent = new Intent(getApplicationContext(), AlarmReceiveActivity.class);
    			intent.putExtra("alarm_type", "ealarm");
    	        // Execute an activity so we may interface to the user

    	        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 23456, intent, PendingIntent.FLAG_CANCEL_CURRENT); 

    	        // Schedule the next alarm for the same time tomorrow
    	        Calendar cal = Calendar.getInstance();
    	        // Same next-day rescheduling as the prayer branch, using E_hour and E_minute with
    	        // the same 07:07 defaults.
    	        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
    	    	cal.set(Calendar.HOUR_OF_DAY, preferences.getInt("E_hour", 7));
    	    	cal.set(Calendar.MINUTE, preferences.getInt("E_minute", 7));
    	    	cal.set(Calendar.SECOND, 0);
    	        // Get the alarm manager
    	        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);   
    	        // Use the alarm manager
    	        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    	        initAudioManager();
    	        playSound();
    	        finish();
    	        if(E_isUpon) {
    	        	Intent newIntent = new Intent(this, HomeActivity.class);
    	        	newIntent.putExtra("loadUrl", "ealarm");
    	        	newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        	startActivity(newIntent);
    	        }
        	} else {
        		finish();
        	}
        }
	}
	
	private void playSound() {
		playRingtone();
		Log.d("Sound Play", "OK");
	}
	
	/**
	 * openFd gives a byte range inside the APK rather than a standalone file, which is why
	 * setDataSource receives the descriptor, start offset and length together.
	 */
	private void playRingtone() {	
		
		AssetFileDescriptor afd = null;
		try {
			afd = getAssets().openFd("jesuit_chime.wav");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try{          
			mp = new MediaPlayer();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// Releasing on completion frees the native player once the chime ends; nothing
				// else releases it.
				public void onCompletion(MediaPlayer player) { player.release(); }
			});
			long start =  afd.getStartOffset();
			long length =  afd.getLength();
			mp.setDataSource(afd.getFileDescriptor(), start, length);
			// MediaPlayer allows the caller to close the descriptor as soon as setDataSource
			// returns, because the player keeps its own reference.
			afd.close();
            // prepare() blocks until the short asset is decoded, so start() can follow at once.
            mp.prepare();
            
            mp.start();
		}
		catch (IllegalArgumentException e){e.printStackTrace();}
		catch (IllegalStateException e){e.printStackTrace();}
		catch (IOException e){e.printStackTrace();}
	}
	
	/**
	 * Stores the system AudioManager in the audioManager field before each chime.
	 */
	private void initAudioManager() {
		// get the AudioManager
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}
}
