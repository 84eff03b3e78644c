/*
 * Turns gestures on the lift control buttons into commands sent through the RalvalorPLCProtocol
 * service, which it binds in its constructor. The owner must call setTouchTarget before events
 * arrive, because every callback switches on the target view's id, and must call onDestroy to
 * unbind. Saving a memory spans two presses: a show-press on the set button sets _memSet, and the
 * next press on a memory slot saves instead of recalling and clears it. Slots 1 and 2 act on
 * touch-down, slots 3 and 4 on show-press, flat and zero-G only on long press. A leftward fling
 * opens massageActivity.
 */
package com.ralvalor.Ralvalor_Remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

public class LiftMassageGestureDetector implements GestureDetector.OnGestureListener {

    private Context mContext;
    /**
     * Set by the set button and cleared by the next memory-slot save; while it is set, a memory
     * press saves instead of recalling.
     */
    private boolean _memSet;
    /**
     * Copy of _memSet taken at touch-down, because onDown clears _memSet when slot 1 or 2 saves
     * and onShowPress still needs to know a save happened.
     */
    private boolean _memSavedOnDown;
    private View touchTarget;
    private RalvalorPLCProtocol mPLCProtocol;
    private Toast controlToast;

    /**
     * Compared with onFling's velocity, which GestureDetector reports in pixels per second.
     */
    private static final float MIN_FLING_VELOCITY = 100;

    private ServiceConnection mPLCConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder srvc) {
            RalvalorPLCProtocol.PLCBinder binder = (RalvalorPLCProtocol.PLCBinder) srvc;

            // Commands can reach the service only after this point, since binding is asynchronous.
            mPLCProtocol = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mPLCProtocol = null;
        }

    };

    public LiftMassageGestureDetector(Context ctx) {
        mContext = ctx;
        Intent intent = new Intent(mContext, RalvalorPLCProtocol.class);

        // BIND_AUTO_CREATE starts the service if it is not running, so this instance and the
        // activities can share the same service.
        mContext.bindService(intent, mPLCConnection, Context.BIND_AUTO_CREATE);

        _memSet = false;
    }

    /**
     * Not called by the framework; the owner must call it to release the binding made in the
     * constructor.
     */
    void onDestroy() {
        mContext.unbindService(mPLCConnection);
    }

    void setTouchTarget(View tt)
    {
        touchTarget = tt;
    }

    void setToast(String text) {
        // Cancelling the previous toast keeps quick presses from queuing messages.
        if (controlToast != null) { controlToast.cancel(); }

        controlToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);

        controlToast.show();
    }

    /**
     * For memory buttons 1 and 2 this sends the command on touch-down. The armed branch saves and
     * clears _memSet, so a quick tap saves once. An IOException makes it return false.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Taken before the switch, so the copy holds the value from before any save in this call
        // clears it.
        _memSavedOnDown = _memSet;
        try {
            switch (touchTarget.getId()) {
                case R.id.liftMem1Button:
                    if (_memSet) {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemorySave, 1));
                        _memSet = false;
                        setToast("Saved!");
                    } else {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemoryRecall, 1));
                        setToast("Lift Memory 1 Active");
                    }
                    break;
                case R.id.liftMem2Button:
                    if (_memSet) {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemorySave, 2));
                        _memSet = false;
                        setToast("Saved!");
                    } else {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemoryRecall, 2));
                        setToast("Lift Memory 2 Active");
                    }
                    break;
                default:
                    Log.i("RalvalorRemote", "returning true from onDown");
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This runs when a press is held briefly without moving. It marks the view pressed and sends
     * the move commands. Memory buttons 3 and 4 save and disarm when _memSet is set, otherwise
     * they recall. Memory buttons 1 and 2 have already acted in onDown; a save there gets its
     * slot named.
     */
    @Override
    public void onShowPress(MotionEvent motionEvent) {
        try {
            Log.i("buttonTable", "showPress: " + touchTarget.getId());
            // Marks the view pressed, since this listener rather than the view handles the touch.
            touchTarget.setPressed(true);
            switch (touchTarget.getId()) {
                case R.id.liftHeadUpButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.lHeadUp));
                    break;
                case R.id.liftFootUpButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.lFootUp));
                    break;
                case R.id.liftHeadDownButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.lHeadDwn));
                    break;
                case R.id.liftFootDownButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.lFootDwn));
                    break;
                case R.id.liftMem1Button:
                    // True only when the touch-down just saved slot 1, so the named message
                    // replaces the short one shown there.
                    if (_memSavedOnDown) {
                        setToast("Saved Lift Memory 1");
                    }
                    break;
                case R.id.liftSetMemButton:
                    // A second press while armed leaves _memSet as it is, so the next slot press
                    // still saves.
                    if (_memSet) {
                        Log.i("RalvalorRemote", "Selecting Memory Slot");
                        // do nothing, the set button is already pressed, user needs to select the memory they want to save to
                    } else {
                        Log.i("RalvalorRemote", "Selecting Memory Slot");
                        _memSet = true;
                        setToast("Select Memory Slot to Save");
                    }
                    break;
                case R.id.liftMem2Button:
                    if (_memSavedOnDown) {
                        setToast("Saved Lift Memory 2");
                    }
                    break;
                case R.id.liftAntiSnoreButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.antiSnore));
                    break;
                case R.id.liftMem3Button:
                    if (_memSet) {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemorySave, 3));
                        _memSet = false;
                        setToast("Saved Lift Memory 3");
                    } else {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemoryRecall, 3));
                        setToast("Lift Memory 3 Active");
                    }
                    break;
                case R.id.liftMem4Button:
                    if (_memSet) {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemorySave, 4));
                        _memSet = false;
                        setToast("Saved Lift Memory 4");
                    } else {
                        mPLCProtocol.delegateCommand(PLCCommand.fromStringWithOffset(PLCCommand.liftMemoryRecall, 4));
                        setToast("Lift Memory 4 Active");
                    }
                    break;

            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Returning false leaves the tap unconsumed, so taps have no separate action.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        Log.i("buttonTable", "Scrolled: " + touchTarget.getId());
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Log.i("buttonTable", "Long Pressed: " + touchTarget.getId());
        try {

            // Anti-snore is handled here and in onShowPress, so a press held long enough sends its
            // command from both.
            switch (touchTarget.getId()) {
                case R.id.liftFlatButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.flat));
                    break;
                case R.id.liftZGButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.zeroG));
                    break;
                case R.id.liftAntiSnoreButton:
                    mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.antiSnore));
                    break;
            }

        } catch (java.io.IOException e) {
            Log.i("RalvalorRemote", "Error sending command.");
            e.printStackTrace();
        }

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // Only a mostly horizontal fling to the left faster than 100 pixels per second counts. For
        // example, v of -250 with v1 of 80 starts the activity, but v of -250 with v1 of -300 is
        // mostly vertical and is ignored.
        if ((Math.abs(v) >= Math.abs(v1)))
            if (v < -MIN_FLING_VELOCITY) {
                Log.i("RalvalorRemote", "Starting Massage Activity");
                mContext.startActivity(new Intent(mContext, massageActivity.class));
                return true;
            }
        return false;

    }
}
