/*
 * Lets the user view and change a spare alarm speed held on a Bluetooth LE device. onCreateView
 * wires the views, registers a receiver for "bluetooth_data" broadcasts and sends a 20-byte read
 * request; analysiResponse parses replies into the four speed fields and shows spareSpeed. Tapping
 * the spare-speed field binds the SpeedLimitChoose dial to it, dial changes update spareSpeed, and
 * confirm writes all four values back in one frame. The receiver registered in onCreateView is
 * unregistered in onDestroy.
 */
package com.daltavan.wheel;

import android.annotation.SuppressLint;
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

public class QiaobanFragment extends Fragment implements View.OnClickListener {

    private TextView alarm_speed4;// 备用警告
    private SpeedLimitChoose circleChoose;
    private TextView sure;
    private TextView back;
    private SpeedLimitChoose.OnSeekChangeListener mListener;
    /**
     * The field the dial currently edits; null until alarm_speed4 is tapped, so earlier dial moves
     * change nothing.
     */
    private TextView selectView;
    int speedLevel1 = 0;
    int speedLevel2 = 0;
    int speedLevel3 = 0;
    int spareSpeed = 0;
    /**
     * Picks the dial's upper limit in onClick: kmToDegree(60) when true, kmToDegree(21) otherwise.
     */
    private boolean isRootUser = true;

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("bluetooth_data")) {
                byte[] data = intent.getByteArrayExtra("data");

                analysiResponse(data);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_qiaoban_speed, null);
        init(view);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bluetooth_data");
        // Registering before readAlarmParas sends the request means a reply broadcast has a
        // receiver waiting.
        getActivity().registerReceiver(mReceiver, intentFilter);

        readAlarmParas();
        return view;
    }

    private void readAlarmParas() {
        // Frames are 20 bytes: header 0xAA 0x55, a command byte at index 16, then 0x14 0x5A 0x5A;
        // bytes 2 to 15 stay zero in this request.
        byte[] data = new byte[20];
        data[0] = (byte) 0xAA;
        data[1] = 0x55;

        data[16] = (byte) 0x98;
        data[17] = 0x14;
        data[18] = 0x5A;
        data[19] = 0x5A;
        // Nothing is sent while HomeActivity's service field is null.
        if (HomeActivity.mBluetoothLeService != null) {
            HomeActivity.mBluetoothLeService.writeBluetoothGattCharacteristic(data);
        }
    }

    private void writeAlarmParas() {
        byte[] data = new byte[20];
        data[0] = (byte) 0xAA;
        data[1] = 0x55;

        // Each value fills a two-byte slot, low byte first with a zero high byte, at offsets 2, 4,
        // 6 and 8.
        data[2] = (byte) speedLevel1;
        data[3] = 0x00;

        data[4] = (byte) speedLevel2;
        data[5] = 0x00;

        data[6] = (byte) speedLevel3;
        data[7] = 0x00;

        data[8] = (byte) spareSpeed;
        data[9] = 0x00;

        data[16] = (byte) 0x85;
        data[17] = 0x14;
        data[18] = 0x5A;
        data[19] = 0x5A;
        if (HomeActivity.mBluetoothLeService != null) {
            HomeActivity.mBluetoothLeService.writeBluetoothGattCharacteristic(data);
        }
    }

    private void init(View view) {

        alarm_speed4 = view.findViewById(R.id.alarm_speed4);

        alarm_speed4.setText("" + spareSpeed);

        alarm_speed4.setOnClickListener(this);

        circleChoose = view.findViewById(R.id.chooser);
        sure = view.findViewById(R.id.confirm);
        back = view.findViewById(R.id.back);
        sure.setOnClickListener(this);
        back.setOnClickListener(this);

        mListener = new SpeedLimitChoose.OnSeekChangeListener() {
            @Override
            public void onProgressChange(SpeedLimitChoose view, int newProgress) {
                // Every selected view shows the new number, but only alarm_speed4 also updates a
                // field.
                if (selectView != null) {
                    selectView.setText("" + newProgress);
                    switch (selectView.getId()) {
                    case R.id.alarm_speed4:
                        spareSpeed = newProgress;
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

    /**
     * Unsigned little-endian 16-bit read: low 0x2C and high 0x01 give 44 + 256 = 300.
     */
    private int byteArrayInt2(byte low, byte high) {
        int low1 = low & 0xFF;
        int high1 = high & 0xFF;

        return low1 + high1 * 256;
    }

    private void analysiResponse(byte[] data) {

    // Frames shorter than 20 bytes or without the 0xAA 0x55 header are ignored; the rest branch on
    // byte 16.
    if (data.length >= 20) {

        int data0 = data[0] & 0xff;

        int data1 = data[1] & 0xff;
        if (data0 == 0xAA && data1 == 0x55) {

        int data16 = data[16] & 0xff;

        if (data16 == 0xB5) {

            // Four little-endian pairs are read from offsets 4 to 11; speedLevel1 to speedLevel3
            // are kept only to be resent.
            speedLevel1 = byteArrayInt2(data[4], data[5]);
            speedLevel2 = byteArrayInt2(data[6], data[7]);
            speedLevel3 = byteArrayInt2(data[8], data[9]);
            spareSpeed = byteArrayInt2(data[10], data[11]);

            alarm_speed4.setText("" + spareSpeed);

        } else if (data16 == 0xA4) {

        int data2 = data[2] & 0xff;
        int data3 = data[3] & 0xff;

        // A 01 00 pair in bytes 2 and 3 shows success and 00 00 shows failure; any other pair
        // shows nothing.
        if (data2 == 0x01 && data3 == 0x00) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_success, 500).show();
        } else if (data2 == 0x00 && data3 == 0x00) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.setting_failed, 500).show();
        }
    }
}

}
}

@Override
public void onClick(View view) {
    switch (view.getId()) {
    case R.id.confirm:
        // Sends all four current values, including the three taken unchanged from the last reply.
        writeAlarmParas();
        break;
    case R.id.back:
        getFragmentManager().popBackStack();
        break;

case R.id.alarm_speed4:
    alarm_speed4.setBackgroundResource(R.drawable.km_back_yellow);

    if (isRootUser) {
        circleChoose.setMaxDegree(circleChoose.kmToDegree(60));
    } else {
        circleChoose.setMaxDegree(circleChoose.kmToDegree(21));
    }

    // Moves the dial to the value already shown, so editing starts from it.
    circleChoose.setDegree(circleChoose.kmToDegree(Integer.parseInt(alarm_speed4.getText().toString())));

    // From here on, seek changes update this field and spareSpeed.
    selectView = alarm_speed4;
    break;
    default:
        break;
    }
}

}
