/*
 * Runs a dashboard screen for a device reached over Bluetooth Low Energy through
 * BluetoothLeService. It binds the service, reconnects to the address saved by SharefMgr, and lets
 * the user pick another device through ScanDevicesActivity. The service answers with broadcasts:
 * the receiver passes connection changes to myHandler and passes frames to analysiResponse, which
 * parses readings into fields and then posts a message. myHandler runs on the UI thread, where it
 * clamps the readings, redraws the current, voltage and main meter views, and shows short status
 * dialogs. Commands written to the service are 20-byte frames that begin 0xaa 0x55.
 */
package com.daltavan.wheel;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeActivity extends Activity implements View.OnClickListener
{
	private TextView alarmView;
	private TextView bleView;
	private TextView modeTextView;
	/**
	 * Gauges for the current and voltage readings; each gets its value through setDegree after the
	 * reading is clamped.
	 */
	private CurrentVotalgeView currentView;
	private CurrentVotalgeView voltageView;
	private MainMeterView       mainMeterView;
	/**
	 * Both dialogs are built once in onCreate and reused; myHandler rewrites the message view
	 * inside progressDialog for each status.
	 */
	Dialog  modeSelectDialog;
	Dialog  progressDialog;
	private TextView modeView;
	/**
	 * Address being connected; it is saved as the last address only when a broadcast reports the
	 * connection as up.
	 */
	private String mDeviceAddrString = "";
	/**
	 * Filled from the 14 characters of a 0xbb reply and cleared to empty on disconnect.
	 */
	private String mDeviceNameString = "";
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private int SCAN_DEVICES_REQUEST = 1;
	private String TAG               = HomeActivity.class.getName();
	
	 /**
	  * Codes for myHandler's switch; each code selects one case there.
	  */
	 private final int     MSG_REFRESH = 0;
	 private final int     MSG_CONNECTING  = 1;
	 private final int     MSG_CONNECT_SUCCESS = 2;
	 private final int     MSG_CONNECT_FAILURE = 3;
	 private final int     MSG_XSSZ_SUCCESS = 4;
	 private final int     MSG_XSSZ_FAILURE = 5;
	 private final int     MSG_MSSZ_SUCCESS = 6;
	 private final int     MSG_MSSZ_FAILURE = 7;
	 private final int     MSG_SPJZ_SUCCESS = 8;
	 private final int     MSG_SPJZ_FAILURE = 9;
	 private final int     MSG_NOT_CONNECTED = 10;
	 private final int     MSG_INVALID_DEVICE = 11;
	 private final int     MSG_BEEING = 12;
	
	/**
	 * Static, set in onServiceConnected and nulled in onServiceDisconnected, so it is null until
	 * the asynchronous bind completes.
	 */
	public static BluetoothLeService mBluetoothLeService;
	/**
	 * Written only from connection-state broadcasts; it gates the alarm and mode commands and
	 * decides whether the bluetooth button disconnects or opens scanning.
	 */
	public static boolean connectState = false;
	/**
	 * Starts true and becomes false only when a 0xbb reply's name passes the prefix check; a
	 * disconnect sets it back to true.
	 */
	public static boolean isInvalidDevice = true;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_home);
		
		 Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
	        // The service is bound on the application context, and onDestroy unbinds it through
	        // that same context.
	        getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		
	        IntentFilter intentFilter = new IntentFilter();
	    	intentFilter.addAction("bluetooth_connection_state");
	    	intentFilter.addAction("bluetooth_data");
	        // onReceive runs on the main thread, so no broadcast is handled before onCreate
	        // returns and initView has found the views.
	        registerReceiver(mReceiver, intentFilter);
		        
		// Every reading field is still zero here, so the gauges start at their zero positions.
		initView();
		
		modeSelectDialog = new Dialog(this);
		modeSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		modeSelectDialog.setContentView(R.layout.layout_mode_select);
		modeSelectDialog.getWindow().setBackgroundDrawableResource(R.drawable.roundrectagle_grey);
		
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.tips_dialog);
		progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.roundrectagle_grey);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The scan screen reports a chosen device with RESULT_FIRST_USER (1), not RESULT_OK.
		if(requestCode == SCAN_DEVICES_REQUEST &&
		   resultCode  == RESULT_FIRST_USER)
		{
			// Assumes the scan screen put the chosen address under the "addr" extra.
			mDeviceAddrString = data.getStringExtra("addr");
			// The scan started when the bluetooth button opened the scan screen is stopped before
			// connecting.
			mBluetoothLeService.scanLeDevice(false);
			//连接蓝牙从此处开始
			mBluetoothLeService.connect(mDeviceAddrString);
			
			// The connecting dialog has no timed dismiss; it stays open until a success or failure
			// message reuses it and dismisses it.
			myHandler.sendEmptyMessage(MSG_CONNECTING);
		}
	}
	
	 @Override
    protected void onResume()
    {
        super.onResume();
        // The meter's date is refreshed on every resume as year-month-day.
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(currentTime);
        mainMeterView.updateTime(dateString);
    }
	 
        
	 /**
	  * Receives the bound service, starts scanning, and reconnects to the last saved address if
	  * there is one.
	  */
	 private final ServiceConnection mServiceConnection = new ServiceConnection()
	    {

	        @Override
	        public void onServiceConnected(ComponentName componentName, IBinder service)
	        {
	            // The cast to LocalBinder holds only when the service runs in this process and
	            // returns that binder.
	            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
	            // If the service cannot initialize, the screen closes, so the rest of the activity
	            // never sees a half-set-up service.
	            if (!mBluetoothLeService.initialize())
	            {
	                Log.e("mainactivity", "Unable to initialize Bluetooth");
	                finish();
	            }
	            else
	            {
	                mBluetoothLeService.scanLeDevice(true);
	                String lastAddr = SharefMgr.getLastAddr(HomeActivity.this);
	                if (!TextUtils.isEmpty(lastAddr))
	                {
	                	mBluetoothLeService.connect(lastAddr);
	                	// Keeping the address here lets the success broadcast save the same
	                	// address again through setLastAddr.
	                	mDeviceAddrString = lastAddr;
	                	myHandler.sendEmptyMessage(MSG_CONNECTING);
	                }
	                
	            }
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName componentName)
	        {
	        	
	        	// onClick checks for null before disconnecting or scanning in the bluetooth case.
	        	mBluetoothLeService = null;
	        	
	        }
	    };


	    /**
	     * Splits the service's broadcasts into connection-state changes and data frames.
	     */
	    BroadcastReceiver mReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            if (action.equals("bluetooth_connection_state"))
	            {
	                // A missing extra reads as false, so it is handled as a disconnect.
	                connectState = intent.getBooleanExtra("bluetooth_connection_state", false);
	                if (connectState)
	                {
	                	myHandler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
	                	// The address is persisted only on success, so the next launch reconnects
	                	// to the last device that actually connected.
	                	SharefMgr.setLastAddr(HomeActivity.this, mDeviceAddrString);
	                }
	                else
	                {
	                	myHandler.sendEmptyMessage(MSG_CONNECT_FAILURE);
	                }
	            }
	            else if (action.equals("bluetooth_data"))
	            {
	            	byte[] data = intent.getByteArrayExtra("data");
	            	// Parsing writes fields and posts MSG_REFRESH, so the redraw happens in a
	            	// later handler message.
	            	analysiResponse(data);
	            }
	        }
	    };
	    
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver is unregistered and the service unbound before the process is killed,
        // because nothing after killProcess runs.
        unregisterReceiver(mReceiver);
        getApplicationContext().unbindService(mServiceConnection);
        android.os.Process.killProcess(android.os.Process.myPid());
        
    }

	
	/**
	 * Finds the views, routes clicks on the alarm, mode and bluetooth views to onClick, and draws
	 * the zero readings.
	 */
	private void initView()
	{
		alarmView = findViewById(R.id.alarm);
		alarmView.setOnClickListener(this);
		
		modeView = findViewById(R.id.mode_btn);
		modeView.setOnClickListener(this);
		modeTextView = findViewById(R.id.mode);
		
		bleView = findViewById(R.id.bluetooth);
		bleView.setOnClickListener(this);
		
		currentView = findViewById(R.id.current_view);
		currentView.setDegree(current);
		voltageView = findViewById(R.id.voltage_view);
		voltageView.setDegree(voltage);
		
		mainMeterView = findViewById(R.id.meter_view);
		// The placeholder "0:00" shows until doSpeedUpdate first writes its two-digit "HH:MM"
		// form.
		mainMeterView.setDegree(maxSpeed, speed, battery, temperatureValue, currentMile, totalMile, "0:00");
	}

	 /**
	  * One listener serves the screen buttons and the mode dialog's buttons; the 20-byte frame is
	  * zero-filled, so any byte not set is sent as 0.
	  */
	 @Override
	    public void onClick(View v)
	    {
	        Intent intent = new Intent();
	        
	        byte[] data = new byte[20];
	        switch(v.getId())
	        {
	        
	        
	        // The checks run in a fixed order: not connected is reported before invalid device,
	        // and a frame is written only when both checks pass.
	        case R.id.alarm:
	        	if(connectState == false)
	        	{
	        		myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
	        	}
	        	else if(isInvalidDevice)
	        	{
	        		myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
	        	}
	        	else
	        	{
	        		data[0] = (byte)0xaa;
	        		data[1] = 0x55;
	        		// Byte 16 carries the command code; bytes 17 to 19 repeat the 0x14, 0x5a, 0x5a
	        		// trailer used by every frame written here.
	        		data[16]= (byte)0x88;
	            	data[17]= 0x14;
	            	data[18]= 0x5a;
	            	data[19]= 0x5a;
	            	
	            	mBluetoothLeService.writeBluetoothGattCharacteristic(data);
	            	
	            	myHandler.sendEmptyMessage(MSG_BEEING);
	        	}
	        	break;
	        
	        	
	        // Listeners are re-attached each time the dialog opens, and the dialog's three buttons
	        // come back into this method.
	        case R.id.mode_btn:
	        	Button playBtn = modeSelectDialog.findViewById(R.id.mode_play);
	        	playBtn.setOnClickListener(this);
	        	
	        	Button rideBtn = modeSelectDialog.findViewById(R.id.mode_ride);
	        	rideBtn.setOnClickListener(this);
	        	
	        	Button studyBtn = modeSelectDialog.findViewById(R.id.mode_study);
	        	studyBtn.setOnClickListener(this);
	        	
	        	modeSelectDialog.show();
	            break;
	        // When connected, this only disconnects; the false connection broadcast that follows
	        // drives MSG_CONNECT_FAILURE. Otherwise it opens the scan screen and starts scanning.
	        case R.id.bluetooth:
	        	if(connectState)
	        	{
	        		if(mBluetoothLeService != null)
	        			mBluetoothLeService.disconnect();
	        	}
	        	else
	        	{
		        	intent.setClass(this, ScanDevicesActivity.class);
		        	startActivityForResult(intent, SCAN_DEVICES_REQUEST);
					if(mBluetoothLeService != null)
						mBluetoothLeService.scanLeDevice(true);
	        	}
				break;
	        case R.id.back:
	        	data[0] = (byte)0xaa;
        		data[1] = 0x55;
        		data[2] = (byte)0x87;
            	data[3] = 0x14;
            	byte[] temp = intToByteArray(1900);
            	data[4] = temp[0];
            	data[5] = temp[1];
            	
            	temp = intToByteArray(1900);
            	data[6] = temp[0];
            	data[7] = temp[1];
            	
            	temp = intToByteArray(1900);
            	data[8] = temp[0];
            	data[9] = temp[1];
            	
            	temp = intToByteArray(1900);
            	data[10] = temp[0];
            	data[11] = temp[1];
            	
            	data[19] = 0x5a;
	        	break;
	        	
	        // The mode number goes in byte 2 (0 play, 1 ride, 2 study) with 0xe0 in byte 3. These
	        // are the same numbers doSpeedUpdate maps back to labels, and the same 0xe0 marker the
	        // 0xa9 reply carries in byte 15.
	        case R.id.mode_play:
	        	if(connectState == false)
	        	{
	        		myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
	        	}
	        	else if(isInvalidDevice)
	        	{
	        		myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
	        	}
	        	else
	        	{
	        		data[0] = (byte)0xaa;
		    		data[1] = 0x55;
		    		data[2] = 0x00;
		        	data[3] = (byte)0xe0;
		    		data[16]= (byte)0x87;
		        	data[17]= 0x14;
		        	data[18]= 0x5a;
		        	data[19]= 0x5a;
		            mBluetoothLeService.writeBluetoothGattCharacteristic(data);
		            
		            // The label changes as soon as the frame is written, before any reply. The
		            // 0xa2 and 0xa6 replies then report success or failure.
		            modeTextView.setText(R.string.play_mode);
	        	}
	            // The dialog is dismissed in all three branches, so a rejected tap still closes
	            // it.
	            modeSelectDialog.dismiss();
	            
	            break;
	        case R.id.mode_ride:
	        	if(connectState == false)
	        	{
	        		myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
	        	}
	        	else if(isInvalidDevice)
	        	{
	        		myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
	        	}
	        	else
	        	{
		            data[0] = (byte)0xaa;
		    		data[1] = 0x55;
		    		data[2] = 0x01;
		        	data[3] = (byte)0xe0;
		    		data[16]= (byte)0x87;
		        	data[17]= 0x14;
		        	data[18]= 0x5a;
		        	data[19]= 0x5a;
		            mBluetoothLeService.writeBluetoothGattCharacteristic(data);
		            
		            modeTextView.setText(R.string.ride_mode);
	        	}
	            modeSelectDialog.dismiss();
	        	break;
	        case R.id.mode_study:
	        	if(connectState == false)
	        	{
	        		myHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
	        	}
	        	else if(isInvalidDevice)
	        	{
	        		myHandler.sendEmptyMessage(MSG_INVALID_DEVICE);
	        	}
	        	else
	        	{
	        		data[0] = (byte)0xaa;
		    		data[1] = 0x55;
		    		data[2] = 0x02;
		        	data[3] = (byte)0xe0;
		    		data[16]= (byte)0x87;
		        	data[17]= 0x14;
		        	data[18]= 0x5a;
		        	data[19]= 0x5a;
		            mBluetoothLeService.writeBluetoothGattCharacteristic(data);
		            
		            modeTextView.setText(R.string.study_mode);
	        	}
	            modeSelectDialog.dismiss();
	        	break;
	        default:
	            break;
	        
	        }
	        
	        
	       
	    }
	
	 /**
	  * Writes an info log under this class's name.
	  */
	 private void LOGI(String msg)
	    {
	        Log.i(TAG, msg);
	    }
	 
	 /**
	  * Clamps the voltage field itself, not a copy, to 45..75, so doSpeedUpdate later computes the
	  * battery from the clamped value. For example, 0 after a disconnect becomes 45.
	  */
	 private void doVoltageGuide()
	 {
		 if(voltage>75)
		 {
			 voltage= 75;
		 }
		 else if(voltage<45)
		 {
			 voltage = 45;
		 }
		 
		 voltageView.setDegree(voltage);
	 }
	 
	 /**
	  * Clamps the current field in place to 0..70 before drawing it.
	  */
	 private void doCurrentGuide()
	 {
		 if(current >70)
		 {
			 current = 70;
		 }
		 else if(current < 0)
		 {
			 current = 0;
			 
		 }
		 currentView.setDegree(current);
	 }
	 
	 /**
	  * These readings are written by analysiResponse from 0xa9 frames and read by the three redraw
	  * methods.
	  */
	 private float voltage = 0;
	 private float currentVoltage =45;
	 private float current = 0;
	 private float curCurrent = 0;
	 private float speed   = 0;
	 private float currentSpeed = 0;
	 private float totalMile = 0;
	 /**
	  * currentMile, currentTime and maxSpeed come from 0xb9 frames; currentTime counts seconds.
	  */
	 private float currentMile = 0;	
	 private float maxSpeed = 0;
	 private int battery;
	 private int temperatureValue;
	 private int currentTime;
	 /**
	  * -1 means no mode; 0, 1 and 2 map to the play, ride and study labels.
	  */
	 int currentMode = -1;
	 /**
	  * Clamps speed to 0..60, formats currentTime seconds as "HH:MM", and derives the battery
	  * percentage from voltage. For example, 3725 s gives hour 1, shown as "01", and 125 s left
	  * over gives minute 2, so the time reads "01:02".
	  */
	 private void doSpeedUpdate()
	 {		 
		 if(speed > 60)
			 speed = 60;
		 
		 if(speed < 0)
			 speed = 0;
		 
		 int hour = currentTime/3600;
		 // Hours above 99 are capped so the field stays two digits.
		 if(hour<0)
			 hour = 0;
		 else if(hour>99)
			 hour = 99;
		 String time;
		 if(hour<10)
		 {
			 time = "0"+hour;
		 }
		 else
		 {
			 time = ""+hour;
		 }
		 // minutes within the current hour
		 hour = (currentTime%3600/60);
		 if(hour<0)
			 hour = 0;
		 else if(hour>59)
			 hour = 59;
		 if(hour<10)
		 {
			 time = time+ ":"+ "0"+hour;
		 }
		 else
		 {
			 time = time+ ":"+ hour;
		 }
		 // With -1 or any other value, the label keeps whatever text the last mode click set.
		 int resourceString = -1;
		 if(currentMode == 0)
		 {
			 resourceString = R.string.play_mode;
		 }
		 else if(currentMode == 1)
		 {
			 resourceString = R.string.ride_mode;
		 }
		 else if(currentMode  == 2)
		 {
			 resourceString = R.string.study_mode;
		 }
		 
		 if(resourceString!= -1)
		 {
			 modeTextView.setText(getResources().getString(resourceString));
		 }
		 if(temperatureValue >100)
			 temperatureValue = 100;
		 else if(temperatureValue<0)
			 temperatureValue = 0;		 
		// Battery is linear from 48 to 67.2. For example, voltage 64.44 gives (16.44 / 19.2) * 100
		// = 85.6, truncated to 85; a clamped 45 gives 0.
		if(voltage<=48)
		{
			battery = 0;
		}
		else if(voltage>=67.2)
		{
			battery = 100;
		}
		else
		{
			battery = (int)((voltage-48)/19.2f*100);
		}
		 mainMeterView.setDegree(maxSpeed, speed, battery, temperatureValue, currentMile, totalMile, time );
	     Date now = new Date(System.currentTimeMillis());
	     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	     String dateString = formatter.format(now);
	     mainMeterView.updateTime(dateString);
	 }
	 
	 /**
	  * Encodes the low 16 bits little-endian and drops higher bits. For example, 1900 = 0x076C
	  * gives {0x6C, 0x07}.
	  */
	 private byte[] intToByteArray(int speed)
	 {
		byte[] data2 = new byte[2];
		data2[0] = (byte)(speed&0x00ff);
		data2[1] = (byte)((speed>>8)&0x00ff);
		return data2;
	 }
	 
	 /**
	  * Reads two bytes as an unsigned little-endian value from 0 to 65535. For example, 0x2C and
	  * 0x19 give 44 + 25 * 256 = 6444.
	  */
	 private int byteArrayInt2(byte data1, byte data2)
	 {
		 return (0x000000ff&data1) + (0x000000ff&data2)*256;
	 }
	 
	 /**
	  * Word order is data3 lowest, then data4, data1, and data2 highest. For example, data1 0x01,
	  * data2 0x00, data3 0x10 and data4 0x27 give 0x012710 = 75536, which the 0xa9 branch turns
	  * into 75.536.
	  */
	 private long byteArrayInt4(byte data1, byte data2, byte data3, byte data4)
	 {
		 long result = 0;
		 int value1 = 0x000000ff&data1;
		 
		 result |= value1 << 16;
		 result |= (0x000000ff&data2) << 24;
		 result |= (0x000000ff&data3);
		 result |= (0x000000ff&data4) << 8;
		 
		 return result;
	 }
	 
	 /**
	  * A Java byte ranges from -128 to 127, so the test passes only for 0..127, and any byte with
	  * its high bit set becomes a space.
	  */
	 private char byteToChar(byte b)
	 {
	     char c;
	     if(b >= 0x00 && b <= 0xFF)
	     {
	         int j = (0x00ff & b);
	         c = (char) j;
	     }  
	     else
	     {
	         c = ' ';
	     }
	     return c;
	 }
	 
	 /**
	  * Drops frames shorter than 20 bytes or without the 0xaa 0x55 header, then dispatches on the
	  * command byte at index 16; unknown codes are ignored.
	  */
	 private void analysiResponse(byte[] data)
	 {
		 if(data.length<20)
			 return;
		 int a1 = 0x000000ff&data[0];
		 int a2 = 0x000000ff&data[1];
		 
		 LOGI("a1="+a1+",a2="+a2);
		 if(a1 == 0xaa && a2 == 0x55)
		 {
			 // For 0xa4, bytes 2 and 3 of 00 01 mean success, and the four speed values are only
			 // logged; 00 00 means failure; any other pair is ignored.
			 if((0x000000ff&data[16])==0xa4)//屏幕设置
	    	{
	    		if(((0x000000ff&data[2]) == 0x00)&&((0x000000ff&data[3]) == 0x01))
	    		{
	    			int speed1 = byteArrayInt2(data[4], data[5]);
	    			int speed2 = byteArrayInt2(data[6], data[7]);
	    			int speed3 = byteArrayInt2(data[8], data[9]);
	    			int spareSpeed = byteArrayInt2(data[10], data[11]);
	    			 
	    			 LOGI("speed1 = "+speed1+" speed2 = "+speed2+" speed3 = "+speed3+" spareSpeed = "+spareSpeed);
	    			 myHandler.sendEmptyMessage(MSG_XSSZ_SUCCESS);
	    		}
	    		else if(((0x000000ff&data[2]) == 0x00)&&((0x000000ff&data[3]) == 0x00))
	    		{
	    			myHandler.sendEmptyMessage(MSG_XSSZ_FAILURE);
	    		}
	    	}
	    	else if((0x000000ff&data[16])==0xa2)//模式设置
	        {
	        	if(((0x000000ff&data[2]) == 0x01)&&((0x000000ff&data[3]) == 0x00))
	        	{
	        		// Read signed, as in the 0xa9 branch, so 0xff (no mode) gives -1.
	        		currentMode = data[4];
	        		LOGI("currentMode = "+currentMode);
	        		//设置成功
	        		if(currentMode != -1)
	        			myHandler.sendEmptyMessage(MSG_MSSZ_SUCCESS);
	        		else
	        			myHandler.sendEmptyMessage(MSG_MSSZ_FAILURE);
	        	}
	        	else if(((0x000000ff&data[2]) == 0x00)&&((0x000000ff&data[3]) == 0x00))
	        	{
	        		myHandler.sendEmptyMessage(MSG_MSSZ_FAILURE);
	        	}
	        }
	    	else if((0x000000ff&data[16])==0xa6)
	    	{
	    		if(((0x000000ff&data[2]) == 0x00)&&((0x000000ff&data[3]) == 0x01))
	        	{
	        		//设置成功
	        		myHandler.sendEmptyMessage(MSG_MSSZ_SUCCESS);
	
	        	}
	        	else if(((0x000000ff&data[2]) == 0x00)&&((0x000000ff&data[3]) == 0x00))
	        	{
	        		myHandler.sendEmptyMessage(MSG_MSSZ_FAILURE);
	
	        	}
	    	}
	    	else if((0x000000ff&data[16])==0xa9)//速度，里程回复
	    	{
	    		 // Voltage, speed and current are scaled by 1/100. For example, a raw 6444 becomes
	    		 // 64.44.
	    		 voltage = (float)byteArrayInt2(data[2], data[3])/100;
	    		 speed = (float)byteArrayInt2(data[4], data[5])/100;
	    		 
	    		 LOGI("voltage ="+byteArrayInt4(data[6], data[7], data[8], data[9]));
	    		 
	    		 // The four bytes follow byteArrayInt4's word order, then the result is divided by
	    		 // 1000.
	    		 totalMile = (float)byteArrayInt4(data[6], data[7], data[8], data[9])/1000;
	    		 
	    		 current = (float)byteArrayInt2(data[10], data[11])/100;
	    		 
	    		 // Integer division truncates, so a raw 2550 gives 25.
	    		 temperatureValue = byteArrayInt2(data[12], data[13])/100;
	    		 
	    		 // Each 0xa9 frame resets the mode, so it stays -1 unless byte 15 carries the 0xe0
	    		 // marker.
	    		 currentMode = -1;
	    		 if((0x000000ff&data[15])==0xe0)
	    		 {
	    			 
	    			 // data[14] is used signed here, as data[4] is in the 0xa2 branch.
	    			 currentMode = data[14];
	    		 }
	    		 
	    		 LOGI("voltage = "+voltage+", speed = "+speed+", totalMile = "+totalMile);
	    		 LOGI("electricity = "+current+", temprature = "+temperatureValue+", mode = "+currentMode);
	    		 myHandler.sendEmptyMessage(MSG_REFRESH);
	    	}
	    	else if((0x000000ff&data[16])==0xb9)//本次开机里程，时间，最快速度回复
	    	{
	    		// Values for the current power-on session; currentTime in seconds feeds the
	    		// "HH:MM" text in doSpeedUpdate.
	    		currentMile = (float)byteArrayInt4(data[2], data[3], data[4], data[5])/1000;
	    		currentTime = byteArrayInt2(data[6], data[7]);
	    		maxSpeed = (float)byteArrayInt2(data[8], data[9])/100;
	    		LOGI("本次开机 currentMile = "+ currentMile+", currentTime(s) = "+currentTime+", curentMostSpeed = "+maxSpeed);
	    		myHandler.sendEmptyMessage(MSG_REFRESH);
	    	}
	    	else if((0x000000ff&data[16])==0xbb)//序列号查询
			{
				
				// Bytes 2 to 15 give a 14-character name, so substring(0, 5) always has enough
				// characters.
				char[] name = new char[]{byteToChar(data[2]),byteToChar(data[3]),byteToChar(data[4]),byteToChar(data[5]),byteToChar(data[6]),byteToChar(data[7]),byteToChar(data[8])
											,byteToChar(data[9]),byteToChar(data[10]),byteToChar(data[11]),byteToChar(data[12]),byteToChar(data[13]),byteToChar(data[14]),byteToChar(data[15])};					
				mDeviceNameString = new String(name);
				// Only this five-character prefix decides whether the alarm and mode commands are
				// allowed.
				if(mDeviceNameString.substring(0, 5).equals("ROCKW"))
				{
					isInvalidDevice = false;
				}
				else
				{
					isInvalidDevice = true;
				}
				
			}
		 }
	 }
	 
	 /**
	  * Created during construction on the main thread, so it runs on that thread's looper. The
	  * status cases each show progressDialog and post a dismiss 500 ms later.
	  */
	 private Handler myHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// The message view is looked up again for each message; MSG_BEEING hides it, and
				// the delayed runnable shows it again.
				TextView messageTextView = progressDialog.findViewById(R.id.message);
				switch(msg.what)
				{
				case MSG_NOT_CONNECTED:
					messageTextView.setText(getResources().getString(R.string.msg_not_connected));
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
				case MSG_INVALID_DEVICE:
					messageTextView.setText(getResources().getString(R.string.illegaldevice));
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
					
				// No timed dismiss here; the next success or failure message closes this dialog.
				case MSG_CONNECTING:
					messageTextView.setText(getResources().getString(R.string.connecting));
					progressDialog.show();
					break;
				case MSG_CONNECT_SUCCESS:
					messageTextView.setText(getResources().getString(R.string.connectsuccess));
                    if(progressDialog != null)
                        progressDialog.show();

                    myHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() 
                        {
                            progressDialog.dismiss();
                        }
                        
                    }, 500);
                    
                    // Right after connecting, a frame with command byte 0x9b is written.
                    // isInvalidDevice stays true, as at start and after a disconnect, until a 0xbb
                    // reply is parsed.
                    byte[] data = new byte[20];
                    data[0] = (byte)0xaa;
            		data[1] = 0x55;
                	data[16]= (byte)0x9b;
                	data[17]= 0x14;
                	data[18]= 0x5a;
                	data[19]= 0x5a;
                	
                	mBluetoothLeService.writeBluetoothGattCharacteristic(data);
                   
				
					break;
				case MSG_CONNECT_FAILURE:
					messageTextView.setText(getResources().getString(R.string.disconnect));
                    progressDialog.show();

                    myHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() 
                        {
                            progressDialog.dismiss();
                        }
                        
                    }, 500);
                    
                    // Readings are zeroed before the redraw. Voltage 0 is then clamped to 45,
                    // which gives battery 0, and the time shows "00:00".
                    current = 0;
                    voltage = 0;
                    speed = 0;
                    temperatureValue = 0;
                    totalMile = 0;
                    currentMile = 0;
                    currentTime = 0;
                    maxSpeed = 0;
                    mDeviceNameString = "";
                    isInvalidDevice = true;
                    
                    doVoltageGuide();
                    doCurrentGuide();
                    doSpeedUpdate();
					break;
				case MSG_XSSZ_SUCCESS:
					messageTextView.setText(getResources().getString(R.string.msg_xssz_success));
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
				case MSG_XSSZ_FAILURE:
					messageTextView.setText(getResources().getString(R.string.msg_xssz_failure));
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
				case MSG_MSSZ_SUCCESS:
					
					// The text follows currentMode, which an 0xa2 reply has just set.
					if(currentMode == 0)
					{
						messageTextView.setText(getResources().getString(R.string.play_mode));
					}
					else if(currentMode == 1)
					{
						messageTextView.setText(getResources().getString(R.string.ride_mode));
					}
					else if(currentMode == 2)
					{
						messageTextView.setText(getResources().getString(R.string.study_mode));
					}
					else
					{
						// The 0xa6 reply carries no mode: the label holds the one just sent.
						messageTextView.setText(modeTextView.getText());
					}
					
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
				case MSG_MSSZ_FAILURE:
					messageTextView.setText(getResources().getString(R.string.msg_mssz_failure));
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
				case MSG_SPJZ_SUCCESS:
					messageTextView.setText(getResources().getString(R.string.msg_spjz_success));
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
				case MSG_SPJZ_FAILURE:
					messageTextView.setText(getResources().getString(R.string.msg_spjz_failure));
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    			}
		    			
		    		}, 500);
					break;
				case MSG_REFRESH:
					// The order matters: doVoltageGuide clamps voltage before doSpeedUpdate
					// derives the battery from it.
					doVoltageGuide();
					doCurrentGuide();
					doSpeedUpdate();
					break;
				case MSG_BEEING:
					// The beeing view replaces the message text for 500 ms; the runnable swaps
					// them back so later dialogs show text again.
					progressDialog.findViewById(R.id.beeing).setVisibility(View.VISIBLE);
					messageTextView.setVisibility(View.GONE);
					progressDialog.show();
					
					myHandler.postDelayed(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				progressDialog.dismiss();
		    				progressDialog.findViewById(R.id.beeing).setVisibility(View.GONE);
		    				progressDialog.findViewById(R.id.message).setVisibility(View.VISIBLE);
		    			}
		    			
		    		}, 500);
					break;
					
				}
			}
		};

}
