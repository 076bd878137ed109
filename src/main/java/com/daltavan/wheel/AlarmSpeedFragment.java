/*
 * Lets the user view and set three alarm speed thresholds on a device reached through
 * HomeActivity's shared Bluetooth LE service. On creation it registers for "bluetooth_data"
 * broadcasts and sends a read request. The reply fills the speed fields and labels. Tapping a
 * label selects it and points the circular chooser at its value, and moving the chooser updates
 * that label and its field. Confirm checks the order of the values and sends a write frame, and
 * the device's answer appears as a toast.
 */
package com.daltavan.wheel;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class AlarmSpeedFragment extends Fragment implements View.OnClickListener {
	private TextView alarm_speed1,alarm_speed2,alarm_speed3,sure,back;
	private SpeedLimitChoose circleChoose;
	private TextView selectView;
	private Dialog dialog;
	private SpeedLimitChoose.OnSeekChangeListener mListener;
	/**
	 * All stay 0 until a read reply arrives; spareSpeed is set only from that reply.
	 */
	int speedLevel1 = 0, speedLevel2 = 0, speedLevel3 = 0, spareSpeed = 0;
	/**
	 * Chooses the chooser's upper limit for each field: 58, 59 or 60 km when true, and 19, 20 or
	 * 21 km when false.
	 */
	private boolean isRootUser = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_alarm_speed,null);

		init(view);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bluetooth_data");
        getActivity().registerReceiver(mReceiver, intentFilter);
		
		// Sent only after the receiver is registered, so the asynchronous reply cannot arrive
		// before the fragment listens for it.
		readAlarmParas();
		return view;
	}
	
	/**
	 * Only the header, indexes 16–17 and the tail are set, so bytes 2–15 stay zero. When the
	 * shared service is null nothing is sent and every field stays 0.
	 */
	private void readAlarmParas(){
		byte[] writeBuf = new byte[20];
		writeBuf[0] = (byte)0xAA;writeBuf[1] = 0x55;
		writeBuf[16] = (byte)0x98;writeBuf[17] = 0x14;
		writeBuf[18] = 0x5A;writeBuf[19] = 0x5A;
		if(HomeActivity.mBluetoothLeService!=null){
			HomeActivity.mBluetoothLeService.writeBluetoothGattCharacteristic(writeBuf);
		}
	}
	
	/**
	 * Uses the read frame's layout with 0x85 at index 16 and the four speeds as pairs in bytes
	 * 2–9. Each cast keeps only the low 8 bits and the high byte is always 0. spareSpeed has no
	 * control here, so it echoes the last value read, or 0.
	 */
	private void writeAlarmParas(){
		byte[] writeBuf = new byte[20];
		writeBuf[0] = (byte)0xAA;writeBuf[1] = 0x55;
		writeBuf[2] = (byte) speedLevel1;writeBuf[3] = 0;
		writeBuf[4] = (byte) speedLevel2;writeBuf[5] = 0;
		writeBuf[6] = (byte) speedLevel3;writeBuf[7] = 0;
		writeBuf[8] = (byte) spareSpeed;writeBuf[9] = 0;
		writeBuf[16] = (byte)0x85;writeBuf[17] = 0x14;
		writeBuf[18] = 0x5A;writeBuf[19] = 0x5A;
		if(HomeActivity.mBluetoothLeService!=null){
			HomeActivity.mBluetoothLeService.writeBluetoothGattCharacteristic(writeBuf);
		}
	}

	private void init(View v) {
		alarm_speed1 = v.findViewById(R.id.alarm_speed1);
		alarm_speed2 = v.findViewById(R.id.alarm_speed2);
		alarm_speed3 = v.findViewById(R.id.alarm_speed3);
		
		alarm_speed1.setText(""+speedLevel1);
		alarm_speed2.setText(""+speedLevel2);
		alarm_speed3.setText(""+speedLevel3);
		
		alarm_speed1.setOnClickListener(this);
		alarm_speed2.setOnClickListener(this);
		alarm_speed3.setOnClickListener(this);
		
		circleChoose = v.findViewById(R.id.chooser);
		sure = v.findViewById(R.id.confirm);
		back = v.findViewById(R.id.back);
	
		sure.setOnClickListener(this);
		back.setOnClickListener(this);
		
		mListener = new SpeedLimitChoose.OnSeekChangeListener() {

			@Override
			public void onProgressChange(SpeedLimitChoose view, int newProgress) {
				// Chooser moves before any label is tapped are ignored. After that, each move
				// updates both the label and the field that writeAlarmParas sends.
				if(selectView!=null){
					selectView.setText("" + newProgress);
					switch (selectView.getId()) {
					case R.id.alarm_speed1:
						speedLevel1 = newProgress;
						break;
					case R.id.alarm_speed2:
						speedLevel2 = newProgress;
						break;
					case R.id.alarm_speed3:
						speedLevel3 = newProgress;
						break;
					default:
						break;
					}
				}
			}
		};
		
		circleChoose.setSeekBarChangeListener(mListener);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("bluetooth_data")) {
				byte[] data = intent.getByteArrayExtra("data");
				analysiResponse(data);
			}
		}
	};
	
	/**
	 * Combines two bytes into an unsigned little-endian 16-bit value: 0x2C, 0x01 gives 44 + 1 ×
	 * 256 = 300. Masking with 0xff stops negative Java bytes from reducing the sum.
	 */
	private int byteArrayInt2(byte value1,byte value2){
		int a1 = value1&0xff;
		int a2 = value2&0xff;
		return a1+a2*256;
	}
	
	private void analysiResponse(byte[] data) {
		// Frames shorter than 20 bytes or without the 0xAA 0x55 header are dropped. Index 16 then
		// selects the reply type.
		if (data.length >= 20) {
			int a1 = data[0]&0xff;
			int a2 = data[1]&0xff;
			if((a1 == 0xAA)&&(a2==0x55)){
				if((data[16]&0xff)==0xB5){//参数读取返回
					// In this reply the speeds start at byte 4, while the write frame puts them at
					// byte 2.
					speedLevel1 = byteArrayInt2(data[4],data[5]);
					speedLevel2 = byteArrayInt2(data[6],data[7]);
					speedLevel3 = byteArrayInt2(data[8],data[9]);
					spareSpeed = byteArrayInt2(data[10],data[11]);
					alarm_speed1.setText(""+speedLevel1);
					alarm_speed2.setText(""+speedLevel2);
					alarm_speed3.setText(""+speedLevel3);
				}else if((data[16]&0xff)==0xA4){//参数设置返回
					// A 1,0 pair in bytes 2–3 shows success and 0,0 shows failure. Any other pair
					// shows nothing.
					if(((data[2]&0xff)==1)&&((data[3]&0xff)==0)){
						Toast.makeText(getActivity().getApplicationContext(),R.string.setting_success, 500).show();
					}else if(((data[2]&0xff)==0)&&((data[3]&0xff)==0)){
						Toast.makeText(getActivity().getApplicationContext(),R.string.setting_failed, 500).show();
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_speed1:
			alarm_speed1.setBackgroundResource(R.drawable.km_back_yellow);
			alarm_speed2.setBackgroundResource(R.drawable.km_back);
			alarm_speed3.setBackgroundResource(R.drawable.km_back);
			// Each field's cap is one km above the previous field's. The chooser is then placed at
			// the value the label currently shows.
			if(isRootUser){
				circleChoose.setMaxDegree(circleChoose.kmToDegree(58));
			}else{
				circleChoose.setMaxDegree(circleChoose.kmToDegree(19));
			}
			circleChoose.setDegree(circleChoose.kmToDegree(Integer.parseInt(alarm_speed1.getText().toString())));
			// Kept so that later chooser moves go to this field.
			selectView = alarm_speed1;
			break;
		case R.id.alarm_speed2:
			alarm_speed2.setBackgroundResource(R.drawable.km_back_yellow);
			alarm_speed1.setBackgroundResource(R.drawable.km_back);
			alarm_speed3.setBackgroundResource(R.drawable.km_back);
			if(isRootUser){
				circleChoose.setMaxDegree(circleChoose.kmToDegree(59));
			}else{
				circleChoose.setMaxDegree(circleChoose.kmToDegree(20));
			}
			circleChoose.setDegree(circleChoose.kmToDegree(Integer.parseInt(alarm_speed2.getText().toString())));
			selectView = alarm_speed2;
			break;
		case R.id.alarm_speed3:
			alarm_speed3.setBackgroundResource(R.drawable.km_back_yellow);
			alarm_speed2.setBackgroundResource(R.drawable.km_back);
			alarm_speed1.setBackgroundResource(R.drawable.km_back);
			if(isRootUser){
				circleChoose.setMaxDegree(circleChoose.kmToDegree(60));
			}else{
				circleChoose.setMaxDegree(circleChoose.kmToDegree(21));
			}
			circleChoose.setDegree(circleChoose.kmToDegree(Integer.parseInt(alarm_speed3.getText().toString())));
			selectView = alarm_speed3;
			break;
		case R.id.confirm:
			// Speeds must not decrease: 10, 15, 15 is sent, while 20, 15, 25 only shows the
			// invalid-parameter toast.
			if((speedLevel1<=speedLevel2)&&(speedLevel2<=speedLevel3)){
				writeAlarmParas();
			}else{
				Toast.makeText(getActivity().getApplicationContext(),R.string.parameter_invalid, 500).show();
			}
			break;
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
	
	private Handler myHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			default:
				break;
			}
		}
	};
}
