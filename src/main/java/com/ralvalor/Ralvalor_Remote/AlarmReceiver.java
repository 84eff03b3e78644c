/*
 * On each broadcast it receives, stops any running AlarmProcessor and starts a new one, so the
 * stage sequence always restarts from onCreate.
 */
package com.ralvalor.Ralvalor_Remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("RalvalorRemote", "In AlarmReceived, starting process service.");
        Intent processAlarm = new Intent(context,AlarmProcessor.class);
        context.stopService(processAlarm);
        context.startService(processAlarm);
    }
}
