package com.ralvalor.Ralvalor_Remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/** Does Android's part for the tests: Bluetooth on, bed modules from Robolectric's shadows, the bound service, touches. */
class BedModules {
    static final String ADDRESS = "00:11:22:33:44:55";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothAdapter adapter() {
        BluetoothAdapter ad = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ad).setEnabled(true);
        return ad;
    }

    static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** Creates the service with these devices bonded, as Android does, and hands its binder to every bindService. */
    static RalvalorPLCProtocol startService(BluetoothDevice... bonded) {
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        RalvalorPLCProtocol service = Robolectric.setupService(RalvalorPLCProtocol.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), RalvalorPLCProtocol.class),
                new ComponentName(app(), RalvalorPLCProtocol.class), service.onBind(null));
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** The service with one bonded classic module, connected, its security code read off. */
    static RalvalorPLCProtocol startServiceWithConnectedModule() throws Exception {
        RalvalorPLCProtocol service = startService(device(ADDRESS, "REV-1", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        connect(module(service));
        return service;
    }

    static RalvalorBedHandler module(RalvalorPLCProtocol service) {
        return service.getBedHandlerByAddress(ADDRESS);
    }

    static void connect(RalvalorBedHandler module) throws Exception {
        module.connect();
        awaitConnected(module);
    }

    /** Waits for the module's socket thread, as Android lets it run, and checks that the security code went first. */
    static void awaitConnected(RalvalorBedHandler module) throws Exception {
        ((RalvalorBTModule) module).mSocketConnectThread.join();
        ShadowLooper.idleMainLooper();
        assertEquals("3A", sent(module));
    }

    /** The module's end of a classic module's socket: what the app writes arrives here. */
    static InputStream sink(RalvalorBedHandler module) throws Exception {
        Field field = RalvalorBTModule.class.getDeclaredField("btSocket");
        field.setAccessible(true);
        return shadowOf((BluetoothSocket) field.get(module)).getOutputStreamSink();
    }

    /** The bytes written to a classic module's socket since the last call, as hex. */
    static String sent(RalvalorBedHandler module) throws Exception {
        InputStream sink = sink(module);
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        return sb.toString();
    }

    private static void touch(View view, int action, float x, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** Presses the view, holds it for the given time with the clock running, and releases it. */
    static void press(View view, long holdMillis) {
        press(view, holdMillis, MotionEvent.ACTION_UP);
    }

    /** As press, ending with the given action: ACTION_CANCEL when the system takes the press away. */
    static void press(View view, long holdMillis, int endAction) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 10, down);
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        touch(view, endAction, 10, down);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the time picker that the screen just opened, as a user picks a time and presses OK. */
    static void chooseTime(int hour, int minute) {
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A quick horizontal swipe across the view, to the right for a positive distance. */
    static void fling(View view, float distance) {
        long down = SystemClock.uptimeMillis();
        float x = distance > 0 ? 10 : 10 - distance;
        touch(view, MotionEvent.ACTION_DOWN, x, down);
        for (int i = 1; i <= 3; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(view, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + distance * i / 3, down);
        }
        ShadowLooper.idleMainLooper();
    }
}
