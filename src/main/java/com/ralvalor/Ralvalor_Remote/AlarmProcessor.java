/*
 * Android service that runs one alarm as a timed sequence of bed commands. onCreate reads the
 * ALARM_SETTINGS shared preferences, stops early if AlarmEnabled is "Off", binds to
 * RalvalorPLCProtocol and picks the first stage. onServiceConnected then starts the sequence with
 * postNextStage(0). Each stage runs on the main looper, sends its commands through mPLCProtocol,
 * chooses the next stage from the same preference flags and posts itself again with a delay, until
 * EXIT calls stopSelf. The stages share currentStage, prefs and the parsed values, so onCreate
 * must set them before the connection callback posts the first stage.
 */
package com.ralvalor.Ralvalor_Remote;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class AlarmProcessor extends Service{
    private RalvalorPLCProtocol mPLCProtocol;
    SharedPreferences prefs;

    @Override
    public void onCreate(){
        Log.i("RalvalorRemote","In next alarm stage processing, checking if we should continue.");
        prefs = getSharedPreferences("com.ralvalor.Ralvalor_Remote.ALARM_SETTINGS",MODE_PRIVATE);
        // A missing AlarmEnabled counts as "Off"; returning here leaves currentStage null, which
        // onDestroy uses to skip unbinding.
        if(prefs.getString("AlarmEnabled","Off").contentEquals("Off")){
            return ;
        }
        Intent plcIntent = new Intent(this,RalvalorPLCProtocol.class);
        // The sequence does not start here; it waits for onServiceConnected, which runs after
        // onCreate returns.
        bindService(plcIntent,mPLCConnection,BIND_AUTO_CREATE);

        //get settings
        liftHead = Integer.valueOf(prefs.getString("LiftHeadValue","0"));
        // Settings are stored as strings; a missing one parses as 0 and a non-numeric one makes
        // Integer.valueOf throw.
        liftFoot = Integer.valueOf(prefs.getString("LiftFootValue","0"));
        massHead = Integer.valueOf(prefs.getString("MassHeadValue","0"));
        massFoot = Integer.valueOf(prefs.getString("MassFootValue","0"));
        int delayMins = Integer.valueOf(prefs.getString("AutoMinutes","0"));
        int delaySecs = Integer.valueOf(prefs.getString("AutoSeconds","0"));
        // Example: 2 minutes and 30 seconds gives 120000 + 30000 = 150000 ms. The sum is computed
        // in int before it is stored in the long field.
        autoOffDelay = delayMins*60*1000 + delaySecs*1000;

        //super basic state machine to process the alarm
        if(prefs.getString("SetMassHead","Off").contentEquals("On")){
            // Either massage flag selects MASS_SET, which sends the head and foot massage commands
            // in one pass.
            currentStage = stage.MASS_SET;
        }
        else if(prefs.getString("SetMassFoot","Off").contentEquals("On")){
            currentStage = stage.MASS_SET;
        }
        else if(prefs.getString("SetLiftHead","Off").contentEquals("On")){
            currentStage = stage.LIFT_HEAD;
        }
        else if(prefs.getString("SetLiftFoot","Off").contentEquals("On")){
            currentStage =stage.LIFT_FOOT;
        }
        else{
            // AutoOff alone is not checked here, so with no Set flag on, the sequence goes
            // straight to EXIT.
            currentStage = stage.EXIT;
        }
    }

    /**
     * Milliseconds to wait after the last lift or massage stage before AUTO_OFF runs.
     */
    private long autoOffDelay;
    private int liftHead;
    private int liftFoot;
    private int massHead;
    private int massFoot;
    /**
     * Stays null unless onCreate got past the AlarmEnabled check.
     */
    private stage currentStage;

    enum stage{
        MASS_SET,
        LIFT_HEAD,
        LIFT_FOOT,
        AUTO_OFF,
        EXIT
    }

    /**
     * The Runnable reads currentStage when it runs, not when it is posted, so every branch sets
     * the next stage before calling this.
     */
    private void postNextStage(long delayTime){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (currentStage) {
                        case MASS_SET:
                            if (prefs.getString("SetMassHead", "Off").contentEquals("On")) {
                                Log.i("RalvalorRemote", "In Alarm, setting massage head.");
                                mPLCProtocol.delegateCommand(PLCCommand.fromStringWithValue(PLCCommand.massageHeadSet, massHead));
                            }
                            if (prefs.getString("SetMassFoot", "Off").contentEquals("On")) {
                                Log.i("RalvalorRemote", "In Alarm, setting massage foot.");
                                mPLCProtocol.delegateCommand(PLCCommand.fromStringWithValue(PLCCommand.massageFootSet, massFoot));
                            }

                            // Lift stages follow massage after a 2 second gap; the flags are
                            // re-read from prefs on each pass rather than taken from onCreate.
                            if (prefs.getString("SetLiftHead", "Off").contentEquals("On")) {
                                currentStage = stage.LIFT_HEAD;
                                postNextStage(2000);
                            } else if (prefs.getString("SetLiftFoot", "Off").contentEquals("On")) {
                                currentStage = stage.LIFT_FOOT;
                                postNextStage(2000);
                            } else if (prefs.getString("AutoOff", "Off").contentEquals("On")) {
                                currentStage = stage.AUTO_OFF;
                                postNextStage(autoOffDelay);
                            } else {
                                currentStage = stage.EXIT;
                                postNextStage(0);
                            }
                            break;
                        case LIFT_HEAD:
                            if (prefs.getString("SetLiftHead", "Off").contentEquals("On")) {
                                Log.i("RalvalorRemote", "In Alarm, setting lift head.");
                                mPLCProtocol.delegateCommand(PLCCommand.fromStringWithValue(PLCCommand.headPositionSet, liftHead));
                            }

                            if (prefs.getString("SetLiftFoot", "Off").contentEquals("On")) {
                                currentStage = stage.LIFT_FOOT;
                                //30 second delay before lifting foot
                                postNextStage(30000);
                            } else if (prefs.getString("AutoOff", "Off").contentEquals("On")) {
                                currentStage = stage.AUTO_OFF;
                                // The auto-off wait starts after the head lift is sent, or after
                                // the foot lift when LIFT_FOOT runs instead.
                                postNextStage(autoOffDelay);
                            } else {
                                currentStage = stage.EXIT;
                                postNextStage(0);
                            }
                            break;
                        case LIFT_FOOT:
                            if (prefs.getString("SetLiftFoot", "Off").contentEquals("On")) {
                                Log.i("RalvalorRemote", "In Alarm, setting lift foot.");
                                mPLCProtocol.delegateCommand(PLCCommand.fromStringWithValue(PLCCommand.footPositionSet, liftFoot));
                            }
                            if (prefs.getString("AutoOff", "Off").contentEquals("On")) {
                                currentStage = stage.AUTO_OFF;
                                postNextStage(autoOffDelay);
                            } else {
                                currentStage = stage.EXIT;
                                postNextStage(0);
                            }
                            break;
                        case AUTO_OFF:
                            // Flattens the bed and stops massage regardless of which settings were
                            // enabled.
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.flat));
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopMassage));
                            currentStage = stage.EXIT;
                            postNextStage(0);
                            break;
                        case EXIT:
                            // Ends the service, which triggers onDestroy and its unbind.
                            stopSelf();
                    }
                } catch (IOException e) {
                    // Any IOException from delegateCommand ends the sequence, so commands and
                    // stages after the failing one are not sent.
                    Log.i("RalvalorRemote", "Error sending message to PLCs.");
                    stopSelf();
                }
            }
        }, delayTime);
    }

    private ServiceConnection mPLCConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            RalvalorPLCProtocol.PLCBinder binder = (RalvalorPLCProtocol.PLCBinder) service;
            mPLCProtocol = binder.getService();
            // mPLCProtocol is set before the first stage is posted, since every stage sends
            // through it.
            postNextStage(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mPLCProtocol = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // re-reads the preferences.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // currentStage is set only after onCreate has bound, so an alarm that is off has nothing to unbind.
        if(currentStage != null)
            unbindService(mPLCConnection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it is only started.
        return null;
    }

}
