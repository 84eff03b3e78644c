/*
 * Defines the abstract contract the app uses for either Bluetooth link: connection control, device
 * details, command delivery and listener callbacks that carry the event codes below.
 */
package com.ralvalor.Ralvalor_Remote;

import java.io.IOException;

public abstract class RalvalorBedHandler {
    /**
     * These are the values returned by getConnectionState(). They are numbered separately from the
     * listener event codes, for example CONNECTED is 2 here but 0 as an event.
     */
    public static final int BH_STATE_DISCONNECTED = 0;
    public static final int BH_STATE_CONNECTING = 1;
    public static final int BH_STATE_CONNECTED = 2;
    public static final int BH_STATE_ERROR_PROTOCOL = 3;
    public static final int BH_STATE_ERROR_CONNECTION = 4;

    public abstract void delegateCommand(PLCCommand cmd) throws IOException;

    public abstract void onDestroy();

    public abstract boolean isConnected();

    public abstract void connect();

    public abstract void disconnect();

    public abstract int getConnectionState();

    public abstract String getDeviceAddress();

    public abstract String getDeviceName();

    public abstract String getSignalStrength();

    public abstract void addBedHandlerOnChangedListener(RalvalorBedHandlerOnChangedListener listener);

    public interface RalvalorBedHandlerOnChangedListener {
        /**
         * Event codes passed to onBedHandlerChanged, which the shown handlers always deliver on
         * the main thread.
         */
        int DEVICE_CONNECTED = 0;
        int DEVICE_DISCONNECTED = 1;
        int DEVICE_MESSAGE = 2;
        int DEVICE_ERROR_CONNECT = 3;
        int DEVICE_ERROR_DISCONNECT = 4;
        int DEVICE_CONNECTING = 5;

        void onBedHandlerChanged(RalvalorBedHandler bedHandler, int event_type);
    }
}
