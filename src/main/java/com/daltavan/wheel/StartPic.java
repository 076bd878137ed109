package com.daltavan.wheel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class StartPic extends Activity {
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.startpic);
		
	
		Thread splashThread = new Thread() {
			public void run(){
				try{
					// The next activity starts in finally, so it still opens if the sleep is
					// interrupted, unless the splash was left (onPause finishes it) meanwhile.
					sleep(2500);
				}catch(InterruptedException e){
					e.printStackTrace();
				}finally{
					try {
						
						Class<?> startClass = Class.forName("com.daltavan.wheel.MainActivity");
						Intent startIntent = new Intent(StartPic.this, startClass);
						if(!isFinishing())
							startActivity(startIntent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}			
			}
		};
		splashThread.start();
	}
	protected void onPause(){
		super.onPause();
		// Finishing on pause keeps the splash screen out of the back stack once the next activity
		// covers it.
		finish();
	}
}
