/*
 * Settings screen for two daily alarms, P and E, each with an enable box, an "upon" box and a
 * time, plus a button that clears WebView cookies. On start, initInfo loads the saved values from
 * the package-named preferences into the controls and hides both save buttons. Any change to a
 * time or box shows that alarm's save button. Saving writes the four values back and schedules a
 * one-shot wake-up alarm that opens AlarmReceiveActivity with an alarm_type extra. Each button
 * press plays a short tap sound from the assets.
 */
package com.dorrelix.jesuit.prayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.Calendar;

public class SettingActivity extends Activity {

	private TextView m_VersionName;    
	private Button button_clearCookie;
	private Button button_back;
	private Button P_button_save;
	private CheckBox P_check_on;
	private CheckBox P_check_upon;
	private TimePicker P_time_picker;
	private Button E_button_save;
	private CheckBox E_check_on;
	private CheckBox E_check_upon;
	private TimePicker E_time_picker;
	
	AudioManager audioManager = null;
	MediaPlayer mp = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_setting);
		
		// initInfo reads the views and listeners that initComponent binds, so this order must
		// stay.
		initComponent();	
		initInfo();
		initAudioManager();		
	}


	private void initComponent() {
		
		/*====App Version===*/		
		m_VersionName = (TextView) findViewById(R.id.txtAppVersion);

		/*===Clear Cookies===*/
		button_clearCookie = (Button) findViewById(R.id.button_clearCookie);
		button_clearCookie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playTap();
				// Clears every cookie held by the app's WebViews; the dialog text ties previously
				// hidden messages to these cookies.
				CookieManager.getInstance().removeAllCookie();
				
				new AlertDialog.Builder(SettingActivity.this)
			    .setTitle("Success")
			    .setMessage("You will now see all messages you have previously hidden.")
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
				}).show();
		    
			}
		});
		/*================*/	

		/*===Done========*/
		button_back = (Button) findViewById(R.id.button_done);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playTap();
				finish();
				// Runs after finish so the closing screen slides down instead of using the default
				// animation.
				overridePendingTransition(R.anim.slide_out_down,R.anim.slide_in_down);
			}
		});
		/*================*/	
		
		
		/*===P Alarm====*/
		P_check_on = (CheckBox) findViewById(R.id.p_check_enable);
		P_check_upon = (CheckBox) findViewById(R.id.p_check_upon);
		P_button_save = (Button) findViewById(R.id.p_button_save);
		P_button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preferences file is named after the package and is private. initInfo
				// reads these same keys, so a renamed key loses the saved value.
				SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);    		
	    		boolean P_isOn = P_check_on.isChecked();
	    		boolean P_isUpon = P_check_upon.isChecked();
				
				SharedPreferences.Editor editor = preferences.edit();

				// getCurrentHour gives 0 to 23 whatever the picker's 12 or 24 hour display, which
				// the comparison with HOUR_OF_DAY below relies on.
				int p_alarm_hour = P_time_picker.getCurrentHour();
				int p_alarm_minute = P_time_picker.getCurrentMinute();
				
				editor.putInt("P_hour", p_alarm_hour);
				editor.putInt("P_minute", p_alarm_minute);
				editor.putBoolean("P_isOn", P_isOn);
				editor.putBoolean("P_isUpon", P_isUpon);

				editor.commit();   			
				
				Intent intent = new Intent(getApplicationContext(), AlarmReceiveActivity.class);
				intent.putExtra("alarm_type", "palarm");
				// FLAG_CANCEL_CURRENT also makes sure the new intent's extras are the ones
				// delivered.
				PendingIntent p_pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 
						12345, //fixed request code replaces the previous alarm
	                    intent, 
	                    PendingIntent.FLAG_CANCEL_CURRENT);
				
				Calendar p_cal = Calendar.getInstance();			
				// Moves the date to tomorrow when the chosen time is not later than now. With now
				// at 14:30: 14:30 or 09:00 goes to tomorrow, while 14:45 or 20:00 stays today.
				// Adding one to DAY_OF_YEAR on the default lenient Calendar rolls 31 December over
				// into the next year.
				if (p_alarm_hour <= p_cal.get(Calendar.HOUR_OF_DAY)){
					if (p_alarm_hour == p_cal.get(Calendar.HOUR_OF_DAY)){
						if (p_alarm_minute <= p_cal.get(Calendar.MINUTE)){
							//schedule for next day
							p_cal.set(Calendar.DAY_OF_YEAR, p_cal.get(Calendar.DAY_OF_YEAR) + 1);
						}
					}else {
						//schedule for next day
						p_cal.set(Calendar.DAY_OF_YEAR, p_cal.get(Calendar.DAY_OF_YEAR) + 1);
					}
				} 
				// The hour and minute are set after the date shift, and seconds are zeroed.
				// Milliseconds keep the current fraction.
				p_cal.set(Calendar.HOUR_OF_DAY, P_time_picker.getCurrentHour());
				p_cal.set(Calendar.MINUTE, P_time_picker.getCurrentMinute());
				p_cal.set(Calendar.SECOND, 0);
		         
				AlarmManager am = ( AlarmManager ) getSystemService( Context.ALARM_SERVICE );
				// A one-shot alarm: each save schedules only the next occurrence. It is set
				// whatever the enable box holds.
				am.set( AlarmManager.RTC_WAKEUP, p_cal.getTimeInMillis(), p_pendingIntent );
	    		
				//feedback
				playTap();		
				new AlertDialog.Builder(SettingActivity.this)
			    .setTitle("Success")
			    .setMessage("Setting was saved successfully!")
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// Returning just lets the dialog close.
			        	return;
			        }
			    }).show();
				
			}
		});
		
		P_time_picker = (TimePicker) findViewById(R.id.p_time_picker);
		P_time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (!P_check_on.isChecked()){ //changing the time enables the alarm
					P_check_on.setChecked(true);
				}
				// Any time change shows the save button; nothing is stored until it is pressed.
				P_button_save.setVisibility(View.VISIBLE);
			}
		});
		
		P_check_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Toggling either box shows the save button, even when it is toggled back.
	        	P_button_save.setVisibility(View.VISIBLE);
	        }
	    });
		
		P_check_upon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	P_button_save.setVisibility(View.VISIBLE);
	        }
	    });	
		
		/*=======================*/
		
		
		/*===E Alarm====*/
		E_check_on = (CheckBox) findViewById(R.id.e_check_enable);
		E_check_upon = (CheckBox) findViewById(R.id.e_check_upon);
		E_button_save = (Button) findViewById(R.id.e_button_save);
		E_button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same preferences file as the P alarm; only the E_ key prefix keeps the two
				// alarms apart.
				SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);    		
	    		boolean E_isOn = E_check_on.isChecked();
	    		boolean E_isUpon = E_check_upon.isChecked();
				
				SharedPreferences.Editor editor = preferences.edit();

				int alarm_hour = E_time_picker.getCurrentHour();
				int alarm_minute = E_time_picker.getCurrentMinute();
				
				editor.putInt("E_hour", alarm_hour);
				editor.putInt("E_minute", alarm_minute);
				editor.putBoolean("E_isOn", E_isOn);
				editor.putBoolean("E_isUpon", E_isUpon);

				editor.commit();   			
				
				Intent intent = new Intent(getApplicationContext(), AlarmReceiveActivity.class);
				intent.putExtra("alarm_type", "ealarm");
				// Uses a request code other than the P alarm's 12345, so saving one alarm never
				// cancels the other.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 
						23456, //fixed request code replaces the previous alarm
	                    intent, 
	                    PendingIntent.FLAG_CANCEL_CURRENT);
				
				Calendar cal = Calendar.getInstance(); //now
				
				// Same next-day rule as the P alarm: a time equal to or before now moves to
				// tomorrow.
				if (alarm_hour <= cal.get(Calendar.HOUR_OF_DAY)){
					if (alarm_hour == cal.get(Calendar.HOUR_OF_DAY)){
						if (alarm_minute <= cal.get(Calendar.MINUTE)){
							//schedule for next day
							cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
						}
					}else {
						//schedule for next day
						cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
					}
				}
				cal.set(Calendar.HOUR_OF_DAY, E_time_picker.getCurrentHour());
				cal.set(Calendar.MINUTE, E_time_picker.getCurrentMinute());
				cal.set(Calendar.SECOND, 0);
		         
				AlarmManager am = ( AlarmManager ) getSystemService( Context.ALARM_SERVICE );
				am.set( AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent );
	    		
				//feedback
				playTap();		
				new AlertDialog.Builder(SettingActivity.this)
			    .setTitle("Success")
			    .setMessage("Setting was saved successfully!")
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	return;
			        }
			    }).show();
				
			}
		});
		
		E_time_picker = (TimePicker) findViewById(R.id.e_time_picker);
		E_time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (!E_check_on.isChecked()){ //changing the time enables the alarm
					E_check_on.setChecked(true);
				}
				E_button_save.setVisibility(View.VISIBLE);
			}
		});
		
		E_check_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	E_button_save.setVisibility(View.VISIBLE);
	        }
	    });
		
		E_check_upon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	E_button_save.setVisibility(View.VISIBLE);
	        }
	    });	
		
		/*=======================*/
	
	}
	
	private void initInfo(){
		//get P alarm preference
		SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE); 
		// With nothing saved yet, both boxes read as off and the time as 07:00.
		boolean P_isOn = preferences.getBoolean("P_isOn", false);
		boolean P_isUpon = preferences.getBoolean("P_isUpon", false);
		int P_hour = preferences.getInt("P_hour", 7);
		int P_min = preferences.getInt("P_minute", 0);
		// Setting the time fires onTimeChanged, which ticks the enable box. The setChecked calls
		// below therefore must come after, so they restore the stored flags.
		P_time_picker.setCurrentHour(P_hour);
		P_time_picker.setCurrentMinute(P_min);
		P_check_on.setChecked(P_isOn);
		P_check_upon.setChecked(P_isUpon);
		// Hidden last, because the listeners fired by the setters above have just made it visible.
		P_button_save.setVisibility(View.INVISIBLE);
		
		//get E alarm preference
		boolean E_isOn = preferences.getBoolean("E_isOn", false);
		boolean E_isUpon = preferences.getBoolean("E_isUpon", false);
		int E_hour = preferences.getInt("E_hour", 7);
		int E_min = preferences.getInt("E_minute", 0);
		E_time_picker.setCurrentHour(E_hour);
		E_time_picker.setCurrentMinute(E_min);
		E_check_on.setChecked(E_isOn);
		E_check_upon.setChecked(E_isUpon);
		// Same reason as the P button: the listeners fired during loading show the save button.
		E_button_save.setVisibility(View.INVISIBLE);
	}
	
	private void initAudioManager(){
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Builds a new MediaPlayer on each tap, and the completion listener releases it. The mp field
	 * only points to the most recent player. Failures are printed and the tap stays silent.
	 */
	private void playTap(){
		AssetFileDescriptor descriptor=null;
		try {
			descriptor = getAssets().openFd("tock.wav");
		} 
		catch (IOException e1) {
			e1.printStackTrace();
		}
		try {							
			mp= new MediaPlayer();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) { player.release(); }
			});
			// Assets sit inside the package file, so the offset and length pick out the sound's
			// bytes.
			long start = descriptor.getStartOffset();
			long length = descriptor.getLength();
			mp.setDataSource(descriptor.getFileDescriptor(),start,length);
			// The player keeps its own handle on the data source, so the descriptor can be closed
			// before prepare.
			descriptor.close();
			mp.prepare();
			mp.start();
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
