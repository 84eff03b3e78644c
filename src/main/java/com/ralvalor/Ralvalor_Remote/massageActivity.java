/*
 * Massage control screen that binds the RalvalorPLCProtocol service in onCreate and, once the
 * binding completes, registers itself for device state notifications; onDestroy reverses both.
 * Every control's touches go through onTouch, which handles release or cancel, stores the touched
 * view in touchTarget and then feeds the event to a GestureDetector. The detector's onShowPress
 * sends the command for the held view, so the head and foot buttons send one command on press and
 * another on release. A rightward fling finishes the screen, and connect or disconnect
 * notifications refresh the status label from the service.
 */
package com.ralvalor.Ralvalor_Remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen of massage controls. Each press sends commands through the bound RalvalorPLCProtocol
 * service, and the screen listens to that service for device state changes to update the
 * connection label.
 */
public class massageActivity extends Activity implements View.OnTouchListener, RalvalorPLCProtocol.RalvalorPLCDeviceListener  {
	protected static boolean _waveRunning=false;
	public static mainActivity btAccess;
	private TextView connectionStatus;
    /**
     * Threshold in pixels per second, the unit GestureDetector reports; a rightward fling at 80 is
     * ignored, while one at 150 closes the screen if it is at least as horizontal as it is
     * vertical.
     */
    private static final float MIN_FLING_VELOCITY = 100;
    /**
     * Built in onCreate and fed every event by onTouch; its callbacks act on touchTarget rather
     * than on any view they are given.
     */
    GestureDetector gestures;
    /**
     * The view from the most recent onTouch call; read by onShowPress and by the release branch of
     * onTouch.
     */
    View touchTarget;

    /**
     * Set when the binding completes and cleared on disconnect; onDestroy checks it for null
     * before removing the listener.
     */
    private RalvalorPLCProtocol mPLCProtocol;

    private ServiceConnection mPLCConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires the bound service to return its PLCBinder; getService then gives
            // the service object itself.
            RalvalorPLCProtocol.PLCBinder binder = (RalvalorPLCProtocol.PLCBinder) service;
            mPLCProtocol = binder.getService();

            // Registering only here, after mPLCProtocol is assigned, means notifications cannot
            // reach onPLCDeviceChanged before the field it reads is set.
            mPLCProtocol.addOnDeviceStateChangeListener(massageActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mPLCProtocol = null;
        }
    };

    /**
     * Every control and the surrounding massageView share this activity as their listener, so all
     * of their touches reach the single gesture detector.
     */
    private void setButtonTouchListeners()
    {
        findViewById(R.id.massageHeadUp).setOnTouchListener(this);
        findViewById(R.id.massageHeadDown).setOnTouchListener(this);
        findViewById(R.id.massageFootUp).setOnTouchListener(this);
        findViewById(R.id.massageFootDown).setOnTouchListener(this);
        findViewById(R.id.massageFull).setOnTouchListener(this);
        findViewById(R.id.massageStop).setOnTouchListener(this);
        findViewById(R.id.massageOne).setOnTouchListener(this);
        findViewById(R.id.massageTwo).setOnTouchListener(this);
        findViewById(R.id.massageNightlight).setOnTouchListener(this);
        findViewById(R.id.massageView).setOnTouchListener(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding is asynchronous: BIND_AUTO_CREATE starts the service if needed, but
        // onServiceConnected runs later, so mPLCProtocol is still null when onCreate returns.
        Intent intent = new Intent(this, RalvalorPLCProtocol.class);
        bindService(intent, mPLCConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.massage);

        Button btnBack=(Button)findViewById(R.id.massageMenu);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the menu on top of this screen instead of finishing it.
                Intent intent = new Intent(getApplicationContext(),  menuActivity.class);
                massageActivity.this.startActivity(intent);

            }
        });

        connectionStatus = (TextView) findViewById(R.id.massageConnectionStatus);

        setButtonTouchListeners();

        Log.i("OnCreate", "On OnCreate for Massage Activity - Creating GestureDetector.SimpleOnGestureListener");
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent event)
            {
                Log.i("RalvalorRemote", "Returning true from onDown in Massage Activity");
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // onShowPress fires once a finger rests on a view briefly without moving, so a
                // quick tap or a swipe sends nothing; the command is chosen by touchTarget, which
                // onTouch set before feeding the down event.
                try {
                    Log.i("buttonTable", "showPress: " + touchTarget.getId());
                    touchTarget.setPressed(true);
                    switch (touchTarget.getId()) {
                        case R.id.massageFull:
                            // Full sends two set commands, foot first and then head, both with the
                            // value 10.
                            mPLCProtocol.delegateCommand(PLCCommand.fromStringWithValue(PLCCommand.massageFootSet, 10));
                            mPLCProtocol.delegateCommand(PLCCommand.fromStringWithValue(PLCCommand.massageHeadSet, 10));
                            break;
                        case R.id.massageHeadUp:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.mHeadUp));
                            break;
                        case R.id.massageFootUp:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.mFootUp));
                            break;
                        case R.id.massageHeadDown:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.mHeadDwn));
                            break;
                        case R.id.massageFootDown:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.mFootDwn));
                            break;
                        case R.id.massageStop:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopMassage));
                            break;
                        case R.id.massageOne:
                            // Both wave buttons send stopMassage first, then the wave command with
                            // offset 1 or 2.
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopMassage));
                            mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.massageWave, 1));
                            break;
                        case R.id.massageTwo:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopMassage));
                            mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.massageWave, 2));
                            break;
                        case R.id.massageNightlight:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.togNL));
                            break;
                        default:
                            break;
                    }
                }
                catch( IOException exception) {
                    exception.printStackTrace();
                    // The catch wraps the whole switch, so if the first of two commands fails, the
                    // second is not sent; the toast is shown either way.
                    Toast.makeText(getApplicationContext(), "Error sending command to the bed", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                boolean flung = false;

                // Magnitudes decide the direction: velocityX 300 with velocityY -500 counts as
                // vertical and is ignored, while 300 with 120 is horizontal and, being positive
                // and above the threshold, closes the screen. A leftward fling never closes it.
                float dX = Math.abs(velocityX);
                float dY = Math.abs(velocityY);

                // A mostly horizontal fling to the right closes this screen
                if(flung = (dX >= dY) && (velocityX > MIN_FLING_VELOCITY))
                {
                    massageActivity.this.finish();
                }
                return flung;
            }
        });
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering before unbinding keeps the service from notifying a destroyed screen; the
        // null check covers a binding that never completed or has already dropped.
        if (mPLCProtocol != null)
            mPLCProtocol.removeOnDeviceStateChangeListener(this);
        unbindService(mPLCConnection);
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        try {
            // ACTION_MASK strips the pointer index from the action; down and move events fall to
            // default and reach only the gesture detector.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                default:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // touchTarget still holds the view from the previous event here, because it is
                    // only updated after this switch. Only the head and foot massage buttons send
                    // a command on release, or when the system cancels the press.
                    touchTarget.setPressed(false);
                    switch(touchTarget.getId()) {
                        case R.id.liftHeadUpButton:
                        case R.id.liftFootUpButton:
                        case R.id.liftHeadDownButton:
                        case R.id.liftFootDownButton:
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopAll));
                            handled = true;
                            break;
                        case R.id.massageHeadUp:
                        case R.id.massageFootUp:
                        case R.id.massageHeadDown:
                        case R.id.massageFootDown:
                            // These four send stopTimer on release, pairing with the command
                            // onShowPress sent for the same button; massageStop, the wave buttons
                            // and the nightlight send nothing on release.
                            mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopTimer));
                            handled = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } catch (IOException exception)
        {
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error sending command to the bed", Toast.LENGTH_LONG).show();
        }

        // Assigned after the switch, so the release branch above saw the earlier view, and before
        // the detector runs, so its callbacks see this one.
        touchTarget = view;
        Log.i("RalvalorRemote", "Decoding touch gestures.");
        gestures.onTouchEvent(event);
        // Returns false only when a stop command was sent; for example, a down event returns true,
        // while an up on massageHeadUp returns false.
        return !handled;
    }

    @Override
    public void onPLCDeviceChanged(int event_type) {
        // Called by the service on each state change; types other than connect and disconnect are
        // only logged.
        Log.i("RalvalorRemote", "Received PLC Notification - " + event_type);

        // Connect and disconnect events are handled alike. The label reads
        // isConnected() rather than the event type, so both types refresh it the same way.
        switch (event_type) {
            case DEVICE_CONNECTED:
            case DEVICE_DISCONNECTED:
                Log.i("RalvalorRemote", "PLC Notification was a Device Connect/Disconnect Message");
                if (mPLCProtocol.isConnected()) {
                    connectionStatus.setText("Connected");
                } else {
                    connectionStatus.setText("Not Connected");
                }
            default:
                break;
        }
    }
}
