/*
 * Drives a Bluetooth Low Energy link to one device through the shared bed-handler contract.
 * connect() opens a GATT connection, and the callback then discovers services, stores the module's
 * control characteristic, requests its notifications and reports CONNECTED. Commands are written
 * as raw bytes to that same characteristic. Each incoming notification starts an RSSI read and
 * posts a DEVICE_MESSAGE event. Connection state, the GATT handle and the characteristic are
 * shared between the caller's thread and the Bluetooth callback, and listener events are posted to
 * the main looper.
 */
package com.ralvalor.Ralvalor_Remote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RalvalorBTLEModule extends RalvalorBedHandler {
    /**
     * Both UUIDs are parsed once from the attribute strings, and onServicesDiscovered matches the
     * service by exact UUID comparison.
     */
    static final UUID MODULE_SERVICE_UUID = UUID.fromString(SampleGattAttributes.RALVALOR_REMOTE_SERVICE);
    static final UUID MODULE_CHARACTERISTIC_UUID = UUID.fromString(SampleGattAttributes.RALVALOR_REMOTE_DATA);

    private BluetoothDevice mBluetoothDevice;
    /**
     * Set in service discovery and cleared on disconnect, so isConnected() uses it as the
     * connected flag, and commands and notifications both go through it.
     */
    private BluetoothGattCharacteristic mPLCControlCharacteristic;
    private BluetoothGatt mBluetoothGattHandle;

    private ArrayList<RalvalorBedHandlerOnChangedListener> mBedHandlerListeners;
    private Context mContext;
    /**
     * Zero means no reading yet, which getSignalStrength turns into a placeholder.
     */
    private int mRSSI;
    private int mConnectionState;


    public RalvalorBTLEModule(BluetoothDevice device, Context ctx) {
        mBluetoothDevice = device;
        mContext = ctx;
        mBedHandlerListeners = new ArrayList<>();
        mRSSI = 0;
        mConnectionState = BH_STATE_DISCONNECTED;
    }

    /**
     * Releases the GATT client without changing state or notifying listeners, unlike disconnect().
     */
    public void onDestroy() {
        if (mBluetoothGattHandle != null) {
            mBluetoothGattHandle.disconnect();
            mBluetoothGattHandle.close();
        }
    }

    public void delegateCommand(PLCCommand cmd) throws IOException {
        // Relies on a completed connection, since service discovery sets the characteristic and
        // connect() sets the GATT handle.
        mPLCControlCharacteristic.setValue(cmd.mCmd);
        mBluetoothGattHandle.writeCharacteristic(mPLCControlCharacteristic);
    }

    public void connect() {
        Log.i("RalvalorRemote", "Called Connect on BTLEModule");
        mConnectionState = BH_STATE_CONNECTING;
        notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_CONNECTING);

        // With autoConnect false, the platform tries a direct connection. The returned handle is
        // kept so that disconnect() can cancel an attempt still in progress.
        mBluetoothGattHandle = mBluetoothDevice.connectGatt(mContext, false, btleGattCallback);
    }

    public void disconnect() {
        Log.i("RalvalorRemote", "Requested BTLE GATT Disconnect in BTLEModule");
        if (mBluetoothGattHandle != null) {
            mBluetoothGattHandle.disconnect();
            mBluetoothGattHandle.close();
        }
        // close() ends the callbacks, so the disconnect is reported here.
        mPLCControlCharacteristic = null;
        mConnectionState = BH_STATE_DISCONNECTED;
        notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_DISCONNECTED);
    }

    public boolean isConnected() {
        // Checks the characteristic rather than mConnectionState, so this stays false between the
        // GATT link coming up and service discovery finishing.
        return mPLCControlCharacteristic != null;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public String getDeviceAddress() {
        return mBluetoothDevice.getAddress();
    }

    public String getDeviceName() {
        return mBluetoothDevice.getName();
    }

    public String getSignalStrength() {
        // Example: an RSSI of -67 gives "-67", and before any read the value 0 gives "(?)".
        return (mRSSI == 0) ? "(?)" : String.format("%d", mRSSI);
    }

    public void addBedHandlerOnChangedListener(RalvalorBedHandlerOnChangedListener listener) {
        mBedHandlerListeners.add(listener);
    }

    public void notifyBedHandlerListeners(final int event_type) {
        Log.i("RalvalorRemote", "Notifying the Bed handler listeners of an event (from BTLE) - " + event_type);
        // Listeners run on the main thread even though GATT callbacks arrive on another thread.
        // The final event_type is captured by the posted Runnable.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RalvalorBedHandlerOnChangedListener bhl : mBedHandlerListeners) {
                    bhl.onBedHandlerChanged(RalvalorBTLEModule.this, event_type);
                }
            }
        });
    }

    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.i("RalvalorRemote", "Got characteristic notification, it was - " + characteristic.getStringValue(0));
            // The RSSI result arrives asynchronously in onReadRemoteRssi, so the message event
            // posted next may be handled before mRSSI changes.
            gatt.readRemoteRssi();
            notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_MESSAGE);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connect that disconnect() already cancelled has set the state back to
                // DISCONNECTED and closed the attempt, so a late CONNECTED callback is ignored here.
                if (mConnectionState == BH_STATE_CONNECTING) {
                    Log.i("RalvalorRemote", "Connected to BTLE device in BTLEModule.java. Discovering services.");
                    gatt.discoverServices();

                    mBluetoothGattHandle = gatt;
                } else {
                    Log.i("RalvalorRemote", "Received callback during Connecting stage, but the process was cancelled.");
                }
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("RalvalorRemote", "Disconnected from BTLE Device in BTLE Module. mBluetoothGattHandle ");
                // Clearing the characteristic makes isConnected() false, so no further writes
                // target the dropped link.
                mPLCControlCharacteristic = null;
                mConnectionState = BH_STATE_DISCONNECTED;
                notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_DISCONNECTED);

                if (mBluetoothGattHandle != null)
                    mBluetoothGattHandle.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService gs : services) {
                if (gs.getUuid().compareTo(MODULE_SERVICE_UUID) == 0) {
                    Log.i("RalvalorRemote", "Getting BTLE Device Characteristic");
                    BluetoothGattCharacteristic gc = gatt.getService(MODULE_SERVICE_UUID).getCharacteristic(MODULE_CHARACTERISTIC_UUID);
                    mPLCControlCharacteristic = gc;

                    gatt.setCharacteristicNotification(mPLCControlCharacteristic, true);
                    // The module sends notifications only once its client configuration is set.
                    BluetoothGattDescriptor config = mPLCControlCharacteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);

                    // Only this path sets CONNECTED, so DEVICE_CONNECTED is posted only after the
                    // control characteristic is stored and notifications have been requested.
                    mConnectionState = BH_STATE_CONNECTED;
                    notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_CONNECTED);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Keeps the latest reading for getSignalStrength.
            mRSSI = rssi;
        }
    };
}
