/*
 * Shows the splash layout, then after three seconds on a background thread finishes itself and
 * opens HomeActivity. onDestroy interrupts that thread, so a splash closed early does not open the
 * home screen.
 */
package com.dorrelix.jesuit.prayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class SplashActivity extends Activity {

	private Thread oThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		gotoMainAfterSleep();
	}	

	@Override
	protected void onDestroy() {
		// Back or a rotation ends this splash: its wait must not hand on to the home screen.
		oThread.interrupt();
		super.onDestroy();
	}
	
	private void gotoMainAfterSleep()
    {
            oThread = new Thread()
            {
            public void run()
            {
                    try
                    {
                            sleep(3000); // 3 seconds
                            // An interrupt during sleep throws, so go is skipped and the exception
                            // is only printed.
                            go();
                    }
                    catch(Exception e)
                    {
                    	e.printStackTrace();
                    }
            }
            };

            oThread.start();
    }
	
	private void go()
    {
            // Finishing first keeps the splash out of the back stack, so Back from home does not
            // return here.
            finish();
            Intent homeintent = new Intent(SplashActivity.this, HomeActivity.class);
            SplashActivity.this.startActivity(homeintent);
    }	

}
