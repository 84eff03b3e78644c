/*
 * Drives a classic Bluetooth serial (RFCOMM) link to one device through the shared bed-handler
 * contract. For an unbonded device, connect() starts pairing and waits for the bond-state
 * broadcast. For a bonded device, it starts a background thread that opens the socket, sends the
 * security code and reports CONNECTED. If the service-record socket fails, the thread retries with
 * a reflective channel-1 socket and reports DEVICE_ERROR_CONNECT if that also fails. Commands go
 * straight to the socket output stream, and listener events are posted to the main looper.
 */
package com.ralvalor.Ralvalor_Remote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class RalvalorBTModule extends RalvalorBedHandler {
    /**
     * The well-known Serial Port Profile UUID, used to find the device's serial service record.
     */
    final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice mBluetoothDevice;
    Context mContext;
    /**
     * Replaced on each connection attempt, whether it starts from connect() or from the bond
     * receiver.
     */
    Thread mSocketConnectThread;
    BTSocketConnector mSocketConnector;

    private ArrayList<RalvalorBedHandlerOnChangedListener> mBedHandlerListeners;

    private int mConnectionState;

    private BluetoothSocket btSocket;
    /**
     * The worker thread sets these together with btSocket. They are only meaningful while btSocket
     * is connected.
     */
    InputStream socketInput;
    OutputStream socketOutput;

    public RalvalorBTModule(BluetoothDevice device, Context ctx) {
        mBluetoothDevice = device;
        mContext = ctx;
        mBedHandlerListeners = new ArrayList<>();
        mConnectionState = BH_STATE_DISCONNECTED;
    }

    public void onDestroy() {
        // Unregistering throws IllegalArgumentException when connect() never had to start pairing,
        // and the catch absorbs it.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was never registered
        }
    }

    public void delegateCommand(PLCCommand cmd) throws IOException {
        // Goes through sendBinaryCmd, so a command is silently dropped when the socket is null or
        // not connected.
        sendBinaryCmd(cmd.mCmd);
    }

    public void sendBinaryCmd(byte[] bytes) throws IOException {
        // Both checks are needed: btSocket is null before the first connect and after disconnect,
        // and a closed socket reports itself as not connected.
        if (btSocket != null && btSocket.isConnected()) {
            socketOutput.write(bytes);
        }
    }

    public void connect() {
        Log.i("RalvalorRemote", "Requested connect to device");
        mConnectionState = BH_STATE_CONNECTING;
        notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_CONNECTING);
        // If the device is not BONDED after createBond(), no socket is opened here. The receiver
        // registered below starts the worker once pairing completes.
        if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            Log.i("RalvalorRemote", "Device was not bonded, creating bond with device.");
            mBluetoothDevice.createBond();
            IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, intent);
        }

        if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.i("RalvalorRemote", "Device was bonded, creating socket.");

            mSocketConnector = new BTSocketConnector();
            mSocketConnectThread = new Thread(mSocketConnector);
            // The socket's connect() blocks, so it runs off the caller's thread, and the outcome
            // is reported only through listener events.
            mSocketConnectThread.start();
        }
    }

    public void disconnect() {
        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null socket makes sendBinaryCmd ignore commands and isConnected() return false.
            btSocket = null;
        }
        Log.i("RalvalorRemote", "Setting BT device to Disconnected.");
        mConnectionState = BH_STATE_DISCONNECTED;
        // DISCONNECTED is reported even when no socket existed, such as while pairing is still
        // pending.
        notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_DISCONNECTED);
    }

    public boolean isConnected() {
        return (btSocket != null) ? btSocket.isConnected() : false;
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
        // This handler provides no signal reading, so callers always get null, unlike the BLE
        // handler's "(?)" placeholder.
        return null;
    }

    public void addBedHandlerOnChangedListener(RalvalorBedHandlerOnChangedListener listener) {
        mBedHandlerListeners.add(listener);
    }

    public void notifyBedHandlerListeners(final int event_type) {
        Log.i("RalvalorRemote", "Notifying the Bed handler listeners of an event (from BT) - " + event_type);
        // As in the BLE handler, listeners are called on the main thread whichever thread raised
        // the event.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RalvalorBedHandlerOnChangedListener bhl : mBedHandlerListeners) {
                    bhl.onBedHandlerChanged(RalvalorBTModule.this, event_type);
                }
            }
        });

    }

    private class BTSocketConnector implements Runnable {
        @Override
        public void run() {
            createSocket();
        }

        private void createSocket() {
            try {
                Log.i("RalvalorRemote", "Attempting to connect BT device and create socket");
                btSocket =
                        mBluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_UUID);

                // Blocks until the link is up or throws IOException, which leads to the fallback
                // below.
                btSocket.connect();
                socketInput = btSocket.getInputStream();
                socketOutput = btSocket.getOutputStream();
                Log.i("RalvalorRemote", "BT device connected - " + btSocket.isConnected() + " - sending security code.");
                // The security code goes out before the state becomes CONNECTED, so listeners never
                // see CONNECTED without it having been sent.
                sendBinaryCmd(PLCCommand.fromString(PLCCommand.securityCode).mCmd);

                mConnectionState = BH_STATE_CONNECTED;
                notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_CONNECTED);
            } catch (IOException e) {
                // Any IOException from the first path lands here, including a failed security-code
                // write.
                Log.i("RalvalorRemote", "Error when connecting to BT socket. Trying alternate method.");
                try {
                    // btSocket is null here only if creating the service-record socket threw, and
                    // in that case no fallback is tried and DEVICE_DISCONNECTED is posted.
                    if (btSocket != null) {
                        btSocket.close();
                        Log.i("RalvalorRemote", "Using reflection to connect to Rfcomm Socket");
                        // Looks up createRfcommSocket(int) by reflection and opens channel 1
                        // directly, skipping the service lookup by UUID.
                        Method m = mBluetoothDevice.getClass().getMethod(
                                "createRfcommSocket", int.class);
                        btSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, 1);
                        btSocket.connect();

                        socketInput = btSocket.getInputStream();
                        socketOutput = btSocket.getOutputStream();
                        sendBinaryCmd(PLCCommand.fromString(PLCCommand.securityCode).mCmd);

                        mConnectionState = BH_STATE_CONNECTED;
                        notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_CONNECTED);
                    } else {
                        notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_DISCONNECTED);
                    }
                } catch (NoSuchMethodException exc) {
                    Log.i("RalvalorRemote", "Tried fallback BT socket connection method, but it was not available on this platform.");
                    // Every fallback failure sets ERROR_CONNECTION and posts DEVICE_ERROR_CONNECT,
                    // so listeners can tell a failed attempt from a plain disconnect.
                    mConnectionState = BH_STATE_ERROR_CONNECTION;
                    notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_ERROR_CONNECT);
                    exc.printStackTrace();
                } catch (InvocationTargetException exc) {
                    Log.i("RalvalorRemote", "Tried fallback BT socket connection method, but there was an error in the invocation");
                    mConnectionState = BH_STATE_ERROR_CONNECTION;
                    notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_ERROR_CONNECT);
                    exc.printStackTrace();
                } catch (IllegalAccessException exc) {
                    Log.i("RalvalorRemote", "Tried fallback BT socket connection method, but there was an illegal access.");
                    mConnectionState = BH_STATE_ERROR_CONNECTION;
                    notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_ERROR_CONNECT);
                    exc.printStackTrace();
                } catch (IOException exc) {
                    Log.i("RalvalorRemote", "Tried fallback BT socket connection method, but it still failed due to the closed or timeout issue.");
                    try {
                        // Closes the socket before the error is reported.
                        btSocket.close();
                    } catch (IOException closeExc) {
                        closeExc.printStackTrace();
                    }
                    mConnectionState = BH_STATE_ERROR_CONNECTION;
                    notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_ERROR_CONNECT);
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Registered only when connect() starts pairing, and it reacts only to bond changes for this
     * handler's own device.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                    && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                // BOND_BONDED starts a connection and BOND_NONE (pairing refused or failed) ends the
                // attempt; other bond states, including a missing extra (ERROR), are ignored.
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                    case BluetoothDevice.BOND_BONDED:
                        Log.i("RalvalorRemote", "Previously unbonded device finished bonding, creating socket.");

                        // Runs the same worker that connect() uses for an already bonded device.
                        mSocketConnector = new BTSocketConnector();
                        mSocketConnectThread = new Thread(mSocketConnector);
                        mSocketConnectThread.start();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // A refused or failed pairing ends the attempt as a disconnect rather than
                        // a connection error.
                        mConnectionState = BH_STATE_DISCONNECTED;
                        notifyBedHandlerListeners(RalvalorBedHandlerOnChangedListener.DEVICE_DISCONNECTED);
                        break;
                }
            }
        }
    };
}
