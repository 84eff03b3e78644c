/*
 * Holds one alarm's settings: a time that defaults to five minutes ahead, plus on/off flags and
 * byte values for head and foot lift, head and foot massage, and an automatic-off time.
 * getDataBundle packs the enabled values into an Android Bundle, so a disabled setting leaves no
 * entry at all rather than a stored value. The PREFS_NAME and other Key constants at the top are
 * not read by the code in this class.
 */
package com.ralvalor.Ralvalor_Remote;

import android.os.Bundle;

import java.util.Calendar;

class AlarmData {
    public final static String PREFS_NAME = "AlarmDataFile";
    public final static String alarmHrKey = "alarmHr";
    public final static String alarmMnKey = "alarmMn";
    public final static String offMnKey = "offMn";
    public final static String autoOnKey = "autoOn";
    public final static String headOnKey = "headOn";
    public final static String headMasKey =  "headMas";
    public final static  String headPosKey =  "headPos";
    public final static String footOnKey =  "footOn";
    public final static String footMasKey =  "footMas";
    public final static String footPosKey =  "footPos";
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, added to the current time for the default alarm.
     */
    final static int fiveMinutes = 5*60*1000;

    Calendar alarmTime = Calendar.getInstance();
    boolean alarmOn;
    boolean autoOn;
    byte autoTime;
    boolean liftHeadOn;
    byte liftHeadValue;
    boolean liftFootOn;
    byte liftFootValue;
    boolean massHeadOn;
    byte massHeadValue;
    boolean massFootOn;
    byte massFootValue;

    /**
     * On a freshly built object only liftHeadOn is true, so the bundle holds a single entry:
     * liftHeadKey mapped to 0x19.
     */
    public Bundle getDataBundle(){
        Bundle dataBundle = new Bundle();
        if (liftHeadOn) dataBundle.putByte(liftHeadKey,liftHeadValue);
        if (liftFootOn) dataBundle.putByte(liftFootKey,liftFootValue);
        if (massHeadOn) dataBundle.putByte(massHeadKey,massHeadValue);
        if (massFootOn) dataBundle.putByte(massFootKey,massFootValue);
        if (autoOn) dataBundle.putByte(autoTimeKey,autoTime);
        return dataBundle;
    }

    /**
     * Bundle keys used by getDataBundle; they differ from the constants above, so a value written
     * under one set cannot be read back under the other.
     */
    public static String liftHeadKey = "liftHeadVal";
    public static String liftFootKey = "liftFootVal";
    public static String massHeadKey = "massHeadVal";
    public static String massFootKey = "massFootVal";
    public static String autoTimeKey = "autoTimeVal";


    public AlarmData(){
        this.alarmTime.setTimeInMillis(System.currentTimeMillis() + fiveMinutes); //default alarm is 5 minutes in the future

        //alarm params default to off, except the head lift
        this.alarmOn = false;
        this.autoOn = false;
        this.autoTime = 0x5;
        this.liftHeadOn = true;
        this.liftHeadValue = 0x19;
        this.liftFootOn = false;
        this.liftFootValue = 0xA;
        this.massHeadOn = false;
        this.massHeadValue = 0x5; //ramp 5 position
        this.massFootOn = false;
        this.massFootValue = 0x5; //ramp 5 position
    }
}
