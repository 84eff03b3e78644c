/*
 * Stores the bed's alarm and auto-off settings in one private SharedPreferences file, fills this
 * screen from them and schedules a daily repeating broadcast for the alarm. onCreate wires every
 * switch, button and time label to onClick, then reads each value through getPreference, which
 * stores a key's default the first time the key is missing. onClick writes each change back
 * through setPreference. The alarm switch and the picker dialog in alarm mode both end in
 * onAlarmChange, which re-reads the stored time and either registers or cancels the broadcast with
 * AlarmManager. The nested TimePickerFragment edits either the alarm clock time or the auto-off
 * minutes and seconds, chosen with setIsAlarm before it is shown.
 */
package com.ralvalor.Ralvalor_Remote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * This activity exposes the preferences for the Alarm service of this bed.
 *
 */

public class alarmActivity extends Activity implements View.OnClickListener 
{
    // Constants for buttons
    private static final int MAX_LIFT = 100;
    /**
     * Upper bounds passed to clip in onClick: lift values stay within 0..MAX_LIFT and massage
     * values within 1..MAX_MASS.
     */
    private static final int MAX_MASS = 10;
    
    // Configuration buttons
    Switch alarmOnSwitch;
    Switch liftHeadOnSwitch;
    Switch liftFootOnSwitch;
    Switch massHeadOnSwitch;
    Switch massFootOnSwitch;
    Switch autoOnSwitch;
    
    Button massFootPlusButton;
    Button massFootMinusButton;
    TextView massFootLabel;
    Button liftFootPlusButton;
    Button liftFootMinusButton;
    TextView liftFootLabel;
    Button liftHeadPlusButton;
    Button liftHeadMinusButton;
    TextView liftHeadLabel;
    Button massHeadPlusButton;
    Button massHeadMinusButton;
    TextView massHeadLabel;
    /**
     * alarmTime and autoTime are made clickable in onCreate and act as buttons that open the
     * picker dialog.
     */
    TextView alarmTime;
    TextView autoTime;
    
    // Bottom bar
    Button backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	super.onCreate(savedInstanceState);
        // Each id looked up below must exist in this layout, since every result is dereferenced
        // right away.
        setContentView(R.layout.alarmscreen);
        
        alarmOnSwitch = (Switch) findViewById(R.id.alarmswitch);
        alarmOnSwitch.setOnClickListener(this);
        autoOnSwitch = (Switch) findViewById(R.id.autoswitch);
        autoOnSwitch.setOnClickListener(this);
        
        backButton = (Button) findViewById(R.id.alarmBackButton);
        backButton.setOnClickListener(this);
        alarmTime = (TextView) findViewById(R.id.alarmTime);
        alarmTime.setClickable(true);
        alarmTime.setOnClickListener(this);
        autoTime = (TextView) findViewById(R.id.autoTime);
        autoTime.setClickable(true);
        autoTime.setOnClickListener(this);
        
        liftHeadOnSwitch = (Switch) findViewById(R.id.alarmLiftHeadswitch);
        liftHeadOnSwitch.setOnClickListener(this);
        liftHeadPlusButton = (Button) findViewById(R.id.alarmLiftHeadPlusButton);
        liftHeadPlusButton.setOnClickListener(this);
        liftHeadMinusButton = (Button) findViewById(R.id.alarmLiftHeadMinusButton);
        liftHeadMinusButton.setOnClickListener(this);
        liftHeadLabel = (TextView) findViewById(R.id.alarmLiftHeadValue);
        
        liftFootOnSwitch = (Switch) findViewById(R.id.alarmLiftFootswitch);
        liftFootOnSwitch.setOnClickListener(this);
        liftFootPlusButton = (Button) findViewById(R.id.alarmLiftFootPlusButton);
        liftFootPlusButton.setOnClickListener(this);
        liftFootMinusButton = (Button) findViewById(R.id.alarmLiftFootMinusButton);
        liftFootMinusButton.setOnClickListener(this);
        liftFootLabel = (TextView) findViewById(R.id.alarmLiftFootValue);
        
        massHeadOnSwitch = (Switch) findViewById(R.id.alarmMassageHeadSwitch);
        massHeadOnSwitch.setOnClickListener(this);
        massHeadPlusButton = (Button) findViewById(R.id.alarmMassageHeadPlusButton);
        massHeadPlusButton.setOnClickListener(this);
        massHeadMinusButton = (Button) findViewById(R.id.alarmMassageHeadMinusButton);
        massHeadMinusButton.setOnClickListener(this);
        massHeadLabel = (TextView) findViewById(R.id.alarmMassageHeadValue);

        massFootOnSwitch = (Switch) findViewById(R.id.alarmMassageFootSwitch);
        massFootOnSwitch.setOnClickListener(this);
        massFootPlusButton = (Button) findViewById(R.id.alarmMassageFootPlusButton);
        massFootPlusButton.setOnClickListener(this);
        massFootMinusButton = (Button) findViewById(R.id.alarmMassageFootMinusButton);
        massFootMinusButton.setOnClickListener(this);
        massFootLabel = (TextView) findViewById(R.id.alarmMassageFootValue);
       
        // Set preference values here
        int autoMins = Integer.valueOf(getPreference("AutoMinutes", "5"));
        // Both values are parsed with Integer.valueOf, so they must hold digits; onTimeSet only
        // ever stores String.valueOf of an int. With the defaults 5 and 0, "%2s" pads the seconds
        // to width two, giving "5min,  0s".
        int autoSecs = Integer.valueOf(getPreference("AutoSeconds", "0"));
        autoTime.setText(String.format("%smin, %2ss", autoMins, autoSecs)); 
        
        // Labels show the stored strings as they are; on first launch these defaults are written
        // to preferences and become the starting values that onClick steps from.
        liftHeadLabel.setText(getPreference("LiftHeadValue", "25"));
        liftFootLabel.setText(getPreference("LiftFootValue", "10"));
        massHeadLabel.setText(getPreference("MassHeadValue", "5"));
        massFootLabel.setText(getPreference("MassFootValue", "5"));

        // A switch is checked only when its stored value is exactly "On"; any other string leaves
        // it unchecked.
        alarmOnSwitch.setChecked(getPreference("AlarmEnabled", "Off").contentEquals("On"));
        autoOnSwitch.setChecked(getPreference("AutoOff", "Off").contentEquals("On"));
       
        // Of the four alarm actions, only the head lift defaults to enabled.
        liftHeadOnSwitch.setChecked(getPreference("SetLiftHead", "On").contentEquals("On"));
        liftFootOnSwitch.setChecked(getPreference("SetLiftFoot", "Off").contentEquals("On"));
        massHeadOnSwitch.setChecked(getPreference("SetMassHead", "Off").contentEquals("On"));
        massFootOnSwitch.setChecked(getPreference("SetMassFoot", "Off").contentEquals("On"));

        // Set Alarm Time, if alarm is enabled.
        onAlarmChange();
    }
    
    /*
     * Handle the case where the alarm time has changed.  Grab the preferences and set the alarm.
     */
    public void onAlarmChange()
    {
        // Set alarm time
        Calendar c = Calendar.getInstance(); 
        // Change format to 12H
        int curHourInt = c.get(Calendar.HOUR_OF_DAY);
       	// Converts the 24-hour clock to 12-hour: 13 through 23 become 1 through 11, while 12 is
       	// left as 12.
       	if (curHourInt > 12)
       	{
       		 curHourInt -= 12;		// Take 12, not H mod 12, since we want "12:00" not "0:00"
       	}
        String curHour = String.valueOf(curHourInt);
        // The defaults are the current time and are stored on the first call, so until the user
        // picks a time, the alarm time is whenever this screen was first opened.
        String hour = getPreference("AlarmHour", curHour);
        String minute = getPreference("AlarmMinute", String.valueOf(c.get(Calendar.MINUTE)));
        String ampm = getPreference("AlarmAMPM", (c.get(Calendar.AM_PM) == Calendar.PM) ? "PM" : "AM");
        alarmTime.setText(String.format("%s:%s %s", 
        		String.valueOf(clip(Integer.valueOf(hour), 0, 12)), String.format("%2s", minute).replace(' ', '0'), ampm));	// Force :00 to be entered correctly
        // Re-reads the switch from preferences, so callers must store AlarmEnabled before calling
        // this method.
        alarmOnSwitch.setChecked(getPreference("AlarmEnabled", "Off").contentEquals("On"));
        
        if (alarmOnSwitch.isChecked())
        {
        	// Acquire the alarm manager if enabled so we can register an alarm.
    		Log.i("RalvalorRemote", "Alarm was set, setting the broadcast receiver.");
    		// The action and the request code 123456789 together identify this PendingIntent; the
    		// cancel branch builds the same pair, so AlarmManager.cancel matches the alarm
    		// registered here, and registering again replaces the earlier alarm.
    		Intent myIntent = new Intent("com.ralvalor.Ralvalor_Remote.RALVALOR_ALARM_RING");
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
        	        123456789, myIntent, 0);
    			
    		// Starts from a copy of the current date and time and replaces the hour, minute and
    		// AM/PM; stored 7, 30 and "AM" give today at 07:30:00 local time.
    		Calendar setTime = (Calendar) c.clone();
            setTime.set(Calendar.HOUR, Integer.valueOf(hour));
            setTime.set(Calendar.MINUTE, Integer.valueOf(minute));
            setTime.set(Calendar.AM_PM, ampm.contentEquals("PM") ? Calendar.PM : Calendar.AM);
    		setTime.set(Calendar.SECOND, 0);
    				        
    		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    		Log.i("RalvalorRemote", "Setting time to wake to " + setTime.getTimeInMillis());
    		// RTC_WAKEUP uses wall-clock time and wakes the device; the inexact repeating form
    		// lets the system shift each daily delivery.
    		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,setTime.getTimeInMillis(),
    				AlarmManager.INTERVAL_DAY, pendingIntent);
    	}
    	else
    	{
    		// The alarm was disabled; cancel the pending intent registered above.
	        Intent myIntent = new Intent("com.ralvalor.Ralvalor_Remote.RALVALOR_ALARM_RING");
	        // Built with the same action and request code as the registering branch, so the cancel
	        // call below matches the scheduled alarm.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
	        	        123456789, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent);
    	}
    }
    
    /*
     * Encapsulate the shared preferences here
     */
    public void setPreference(String preference, String value) 
    {
        // Both accessors open the same named file, so keys written here are the ones that
        // onCreate, onClick and the fragment read.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.ralvalor.Ralvalor_Remote.ALARM_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(preference, value);
        // commit writes synchronously before returning, so the getPreference call that follows in
        // onClick reads the new value.
        editor.commit();
    }
    
    public String getPreference(String preference, String defaultPref) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.ralvalor.Ralvalor_Remote.ALARM_SETTINGS", Context.MODE_PRIVATE);
        // For a missing key, the default is stored and then read back, so the first default wins.
        // For example, onClick asks for "LiftHeadValue" with default "0" but gets "25" once
        // onCreate has stored that value.
        if (prefs.getString(preference, null) == null) {
            setPreference(preference, defaultPref);
        }
        return prefs.getString(preference, null);
    }
    
    /**
     * Both bounds are inclusive: clip(101, 0, 100) returns 100, clip(0, 1, 10) returns 1 and
     * clip(5, 1, 10) returns 5.
     */
    private int clip(int val, int min, int max)
    {
    	if (val > max)
    	{
    		return max;
    	}
    	if (val < min)
    	{
    		return min;
    	}
    	return val;
    }
    
    /**
     * Dialog fragment that edits either the alarm time or the auto-off duration and writes the
     * result back through the hosting alarmActivity's preference methods.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        
        /**
         * Set by onCreateDialog from the fragment's own activity, also after the screen is
         * recreated; onTimeSet dereferences it.
         */
        public alarmActivity activity;
        /**
         * Defaults to alarm mode, so a fragment shown without calling setIsAlarm, as the alarmTime
         * click does, edits the alarm time.
         */
        private boolean mIsAlarm = true;
        
        /*
         * Sets whether this dialog picks the alarm time or the auto-off time.
         */
        public void setIsAlarm(boolean isAlarm)
        {
        	mIsAlarm = isAlarm;
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saving the mode lets a fragment rebuilt after recreation keep its mode; otherwise it
            // would fall back to the true default.
            outState.putBoolean("isAlarm", mIsAlarm);
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After the screen is recreated, the fragment takes which picker it is from its saved
            // state.
            activity = (alarmActivity) getActivity();
            if (savedInstanceState != null)
                mIsAlarm = savedInstanceState.getBoolean("isAlarm");
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour;
            int minute;
            Dialog retval = null;
            if (mIsAlarm == true)
            {
		            // The stored hour is in 12-hour form and AlarmAMPM "PM" adds 12 for the
		            // picker, so 7 with "PM" opens at 19. Passing false shows the dialog in
		            // 12-hour form.
		            hour = Integer.valueOf(activity.getPreference("AlarmHour",
		                    String.valueOf(c.get(Calendar.HOUR_OF_DAY))));
		            minute = Integer.valueOf(activity.getPreference("AlarmMinute",
		                    String.valueOf(c.get(Calendar.MINUTE))));
		            // Convert to 24 hour time
		            if (activity.getPreference("AlarmAMPM", "AM").contentEquals("PM"))
		            {
		            	hour += 12;
		            }
	                // Create a new instance of TimePickerDialog and return it
		            retval = new TimePickerDialog(getActivity(), this, hour, minute, false);
            }
            else
            {
		            // Auto mode reuses the clock picker: the hour field carries minutes and the
		            // minute field carries seconds. The 24-hour view allows 0..23 in the first
		            // field and 0..59 in the second.
		            hour = Integer.valueOf(activity.getPreference("AutoMinutes", "5"));
		            minute = Integer.valueOf(activity.getPreference("AutoSeconds", "00"));
		            // Create a new instance of TimePickerDialog and return it
		            retval = new TimePickerDialog(getActivity(), this, hour, minute, true);
            }
            return retval;
        }
    
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Do something with the time chosen by the user
        	if (mIsAlarm == true)
        	{
	        	// Check to see if it is PM or AM
	        	String s = (hourOfDay > 12) ? "PM" : "AM";
	        	// Convert back to 12 hr time
	        	int i = (hourOfDay > 12) ? (hourOfDay - 12) : hourOfDay;
	        	// All three keys are written before onAlarmChange, because it reads them back to
	        	// reschedule; hourOfDay 19 is stored as "7" with "PM".
	        	activity.setPreference("AlarmHour", String.valueOf(i));
	        	activity.setPreference("AlarmMinute", String.valueOf(minute));
	        	activity.setPreference("AlarmAMPM", s);
	        	activity.onAlarmChange();
        	}
        	else
        	{
	        	// The picker's hour and minute fields hold the auto-off minutes and seconds
	        	activity.setPreference("AutoMinutes", String.valueOf(hourOfDay));
	        	// Auto-off values are only stored and displayed here; nothing in this screen
	        	// schedules them.
	        	activity.setPreference("AutoSeconds", String.valueOf(minute));
	        	// Uses the same format as onCreate, so the label matches what the screen shows
	        	// when it is reopened.
	        	activity.autoTime.setText(String.format("%smin, %2ss", hourOfDay, minute));
        	}
        }
    }

    public void onClick(View v)
    {
    	// Every view given this listener in onCreate is dispatched by its id here.
    	switch (v.getId()) 
        {
	        case R.id.alarmBackButton:
	    		finish();
	        	break;
	        case R.id.alarmTime:
	        	 // Left in alarm mode; both pickers share the "timePicker" fragment tag.
	        	 new TimePickerFragment().show(getFragmentManager(), "timePicker");
	        	break;
	        case R.id.alarmswitch:
	        	// The switch state is stored first, since onAlarmChange resets the switch from
	        	// preferences and then schedules or cancels the alarm.
	        	setPreference("AlarmEnabled", alarmOnSwitch.isChecked() ? "On" : "Off");
	        	onAlarmChange();
	        	break;
	        case R.id.autoswitch:
	        	// The auto-off switch only records its flag; no timer is started here.
	        	if (autoOnSwitch.isChecked())
	            {
	                setPreference("AutoOff", "On"); 
	            }
	            else
	            {
	                setPreference("AutoOff", "Off");
	            }
	        	break;
	        case R.id.autoTime:
	        	 Log.i("RalvalorRemote", "Selected autoTime");
	        	 TimePickerFragment tpauto = new TimePickerFragment();
	        	 tpauto.setIsAlarm(false);
	        	 tpauto.show(getFragmentManager(), "timePicker");
	        	 break;
	        // Each action switch only records its On/Off flag for later use.
	        case R.id.alarmLiftHeadswitch:
	        	if (liftHeadOnSwitch.isChecked())
	        	{
	        		setPreference("SetLiftHead", "On");
	        	}
	        	else
	        	{
	        		setPreference("SetLiftHead", "Off");
	        	}
	        	break;
	        case R.id.alarmLiftHeadMinusButton:
	        	// Reads the stored value, steps it by one, clamps it, stores it and reads it back
	        	// for the label. At 0, minus gives clip(-1, 0, 100) = 0, so the value stays 0.
	        	setPreference("LiftHeadValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("LiftHeadValue", "0")) - 1, 0, MAX_LIFT)));
	        	// Read back valid value.
	        	liftHeadLabel.setText(getPreference("LiftHeadValue", "0"));
	        	break;
	        case R.id.alarmLiftHeadPlusButton:
	        	// At MAX_LIFT, plus gives clip(101, 0, 100) = 100, so the value stays 100.
	        	setPreference("LiftHeadValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("LiftHeadValue", "0")) + 1, 0, MAX_LIFT)));
	        	// Read back valid value.
	        	liftHeadLabel.setText(getPreference("LiftHeadValue", "0"));
	        	break;
	        case R.id.alarmLiftFootswitch:
	        	if (liftFootOnSwitch.isChecked())
	        	{
	        		setPreference("SetLiftFoot", "On");
	        	}
	        	else
	        	{
	        		setPreference("SetLiftFoot", "Off");
	        	}
	        	break;
	        case R.id.alarmLiftFootMinusButton:
	        	// Same read, step, clamp and read-back pattern as the head lift, for the foot lift
	        	// value.
	        	setPreference("LiftFootValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("LiftFootValue", "0")) - 1, 0, MAX_LIFT)));
	        	// Read back valid value.
	        	liftFootLabel.setText(getPreference("LiftFootValue", "0"));
	        	break;
	        case R.id.alarmLiftFootPlusButton:
	        	setPreference("LiftFootValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("LiftFootValue", "0")) + 1, 0, MAX_LIFT)));
	        	// Read back valid value.
	        	liftFootLabel.setText(getPreference("LiftFootValue", "0"));
	        	break;
	        case R.id.alarmMassageHeadSwitch:
	        	if (massHeadOnSwitch.isChecked())
	        	{
	        		setPreference("SetMassHead", "On");
	        	}
	        	else
	        	{
	        		setPreference("SetMassHead", "Off");
	        	}
	        	break;
	        case R.id.alarmMassageHeadMinusButton:
	        	// Massage levels clamp to 1..MAX_MASS, so minus at 1 gives clip(0, 1, 10) = 1 and
	        	// the level stays 1.
	        	setPreference("MassHeadValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("MassHeadValue", "0")) - 1, 1, MAX_MASS)));
	        	// Read back valid value.
	        	massHeadLabel.setText(getPreference("MassHeadValue", "0"));
	        	break;
	        case R.id.alarmMassageHeadPlusButton:
	        	// At MAX_MASS, plus gives clip(11, 1, 10) = 10.
	        	setPreference("MassHeadValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("MassHeadValue", "0")) + 1, 1, MAX_MASS)));
	        	// Read back valid value.
	        	massHeadLabel.setText(getPreference("MassHeadValue", "0"));
	        	break;
	        case R.id.alarmMassageFootSwitch:
	        	if (massFootOnSwitch.isChecked())
	        	{
	        		setPreference("SetMassFoot", "On");
	        	}
	        	else
	        	{
	        		setPreference("SetMassFoot", "Off");
	        	}
	        	break;
	        case R.id.alarmMassageFootMinusButton:
	        	// Same clamping to 1..MAX_MASS as the head massage, applied to the foot massage
	        	// level.
	        	setPreference("MassFootValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("MassFootValue", "0")) - 1, 1, MAX_MASS)));
	        	// Read back valid value.
	        	massFootLabel.setText(getPreference("MassFootValue", "0"));
	        	break;
	        case R.id.alarmMassageFootPlusButton:
	        	setPreference("MassFootValue", String.valueOf(
	        			clip(Integer.valueOf(getPreference("MassFootValue", "0")) + 1, 1, MAX_MASS)));
	        	// Read back valid value.
	        	massFootLabel.setText(getPreference("MassFootValue", "0"));
	        	break;
        }
    }
}
