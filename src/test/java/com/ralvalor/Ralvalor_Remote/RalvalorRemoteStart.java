package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, with Robolectric as the host: Bluetooth on, one bonded classic bed
 * module stand-in, the bed service created and bound, then the launcher activity from the manifest.
 * Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RalvalorRemoteStart {
    @Test
    public void start() throws Exception {
        RalvalorPLCProtocol service = startService(device(ADDRESS, "REV-1", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + launch.getComponent().getShortClassName() + ", lift screen shows: "
                + ((TextView) screen.findViewById(R.id.connectionStatus)).getText());
        for (RalvalorBedHandler module : service.getBedHandlers()) {
            System.out.println("Module found: " + module.getDeviceName() + " " + module.getDeviceAddress()
                    + (module.isConnected() ? " connected" : " not connected"));
        }
    }
}
