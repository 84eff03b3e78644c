/*
 * Nightlight settings screen that binds RalvalorPLCProtocol in onCreate and unbinds in onDestroy.
 * A 0 to 10 seek bar picks a bulb image and sends a normalized brightness to the service. The plus
 * and minus buttons only move the seek bar, so every brightness change goes through its listener.
 * The timeout lives in timeOut, in seconds. The listener, the timeout switch and
 * TimePickerFragment all call setTimeoutText, which shows the timeout as HH:MM and sends either
 * timeOut or 0, depending on the switch.
 */
package com.ralvalor.Ralvalor_Remote;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.Calendar;

public class nightlightActivity extends Activity {

    /**
     * Null until the binding callback runs; the seek bar listener returns early while it is null.
     */
    private RalvalorPLCProtocol mPLCProtocol;

    private ServiceConnection mPLCConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            RalvalorPLCProtocol.PLCBinder binder = (RalvalorPLCProtocol.PLCBinder) service;
            // Unlike the massage screen, this one registers no state listener, so it only sends
            // commands.
            mPLCProtocol = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mPLCProtocol = null;
        }
    };

    public static mainActivity btAccess;

    //Time out stores the time set by the timePicker Dialog, in seconds
    public int timeOut = 300;

    //Views of the nightlight layout
    Button brightnessMinusButton;
    Button brightnessPlusButton;
    SeekBar brightnessSeekBar;
    TextView nightlightTimeoutEditText;
    Switch nightlightTimeoutSwitch;
    ImageView nightlightLightBulb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Obligatory default call
        super.onCreate(savedInstanceState);

        //Set view to the nightlight layout
        setContentView(R.layout.nightlight_adjust);

        Intent intent = new Intent(this, RalvalorPLCProtocol.class);
        bindService(intent, mPLCConnection, Context.BIND_AUTO_CREATE);

        //Map dynamic items to views
        brightnessMinusButton = (Button) findViewById(R.id.brightnessMinusButton);
        brightnessPlusButton = (Button) findViewById(R.id.brightnessPlusButton);
        brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
        nightlightTimeoutEditText = (TextView) findViewById(R.id.nightlightTimeoutTime);
        nightlightTimeoutSwitch = (Switch) findViewById(R.id.timeoutSwitch);
        nightlightLightBulb = (ImageView) findViewById(R.id.lightbulbImage);

        //Set progress bar length
        brightnessSeekBar.setMax(10);
        //Resolution of seekbar
        brightnessSeekBar.setKeyProgressIncrement(1);

        // Runs for user drags, plus and minus presses and programmatic changes alike, since
        // fromUser is not checked; progress 1 to 10 picks the matching bulb image, while progress
        // 0 leaves the current image.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch(progress)
                {
                    case 1:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb01);
                        break;
                    case 2:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb02);
                        break;
                    case 3:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb03);
                        break;
                    case 4:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb04);
                        break;
                    case 5:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb05);
                        break;
                    case 6:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb06);
                        break;
                    case 7:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb07);
                        break;
                    case 8:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb08);
                        break;
                    case 9:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb09);
                        break;
                    case 10:
                        nightlightLightBulb.setImageResource(R.drawable.lightbulb10);
                        break;
                }

                // A recreated screen restores its progress before the service is bound; the bed
                // already has that level.
                if (mPLCProtocol == null)
                    return;

                // Dividing by 10.0 maps progress 0..10 onto 0.0..1.0; for example, progress 7
                // gives 0.7.
                double dProg = progress/10.0;

                try {
                    mPLCProtocol.setNormalizedNightlightBrightness(dProg);
                }catch(IOException e)
                {
                    e.printStackTrace();
                }

                // Each brightness change also resends the timeout, so the service gets the current
                // timeout, or 0, along with the new level.
                setTimeoutText(timeOut);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding taken in onCreate.
        unbindService(mPLCConnection);

    }

    public void setTimeoutText(int timeout){

        // Worked example: timeout 5400 gives hrs 1 and min 30, shown as 01:30; the default 300
        // shows 00:05. Leftover seconds below a minute are dropped from the text.
        int hrs = timeout/3600;
        int min = (timeout%3600)/60;
        nightlightTimeoutEditText.setText(String.format("%02d:%02d", hrs, min));
        try{
            // When the switch is on, this sends the stored timeOut rather than the timeout
            // argument; when it is off, it sends 0. Every caller passes timeOut, so the shown text
            // and the sent value agree.
            if(nightlightTimeoutSwitch.isChecked())
                mPLCProtocol.setNightlightTimeout(this.timeOut);
            else
                mPLCProtocol.setNightlightTimeout(0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //Brightness + Button pressed
    public void nightlightPlusClicked(View view){
        // incrementProgressBy keeps the value within 0..10 and, when the value changes, triggers
        // the listener, which sends the new brightness.
        brightnessSeekBar.incrementProgressBy(1);
    }
    //Brightness - Button pressed
    public void nightlightMinusClicked(View view){
        brightnessSeekBar.incrementProgressBy(-1);
    }

    //Event handler for switch click
    public void nightlightTimeoutSwitchClicked(View view){
        // Toggling the switch resends the timeout, sending 0 when the switch is now off.
        setTimeoutText(this.timeOut);
    }

    //Set the timeout by calling the time picker
    public void nightlightTimeoutTimeChanged(View view){
        // The fragment reaches this activity through nla, which onCreateDialog sets from the
        // fragment's own activity.
        new TimePickerFragment().show(getFragmentManager(), "timePicker");
    }

    public void nightlightBackButtonClicked(View view){
        finish();
    }

    /**
     * Static, so the framework can recreate it without an outer instance; it reaches the screen
     * only through getActivity.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {
        public nightlightActivity nla;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            // Taken from the fragment's activity, so it also holds after the screen is recreated.
            nla = (nightlightActivity) getActivity();
            final Calendar c = Calendar.getInstance();
            // Use the current timeout as the default values for the picker
            int hour = nla.timeOut /3600;
            // Worked example: timeOut 5400 gives hour 1 and minute (5400 - 3600) / 60 = 30, so the
            // picker opens at 1:30.
            int minute = (nla.timeOut - hour * 3600)/60;
            // is24HourFormat follows the device setting for how the picker shows hours.
            return new TimePickerDialog(getActivity(),this, hour,minute, DateFormat.is24HourFormat(getActivity()));
        }
        //Store the picked time as the timeout
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute){

            // Converts the picked time to seconds, so 0:45 gives 2700, then sends it through
            // setTimeoutText, which also refreshes the label.
            nla.timeOut = hourOfDay*3600 + minute*60;
            nla.setTimeoutText(nla.timeOut);
        }
    }
}
