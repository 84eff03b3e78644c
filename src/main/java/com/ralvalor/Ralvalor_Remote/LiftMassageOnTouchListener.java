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

/**
 * Forwards touches on the lift and massage buttons to a gesture detector, and sends a stop command
 * when a listed button is released. Touches do nothing until the protocol service is bound and
 * connected.
 */
public class LiftMassageOnTouchListener implements View.OnTouchListener {
	Context mContext;
	LiftMassageGestureDetector lmgd;
	private GestureDetector gestures;
	private View touchTarget;
	private RalvalorPLCProtocol mPLCProtocol;

	private ServiceConnection mPLCConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mPLCProtocol = ((RalvalorPLCProtocol.PLCBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mPLCProtocol = null;
		}
	};
	
	public LiftMassageOnTouchListener(Context ctx) {
		mContext = ctx;
		lmgd = new LiftMassageGestureDetector(mContext);
		gestures = new GestureDetector(mContext, lmgd);
		
		Intent intent = new Intent(mContext, RalvalorPLCProtocol.class);
		// Binding is asynchronous, so mPLCProtocol stays null until onServiceConnected runs.
		mContext.bindService(intent, mPLCConnection, Context.BIND_AUTO_CREATE);
		
	}

	/** Releases the bindings made here and in the gesture detector; the owning screen calls it when destroyed. */
	void onDestroy() {
		lmgd.onDestroy();
		mContext.unbindService(mPLCConnection);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		try {
			// the service may not be bound yet right after construction
			if(mPLCProtocol != null && mPLCProtocol.isConnected()){
				switch(e.getAction() & MotionEvent.ACTION_MASK){
				// A press that the system cancels is stopped like a release.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// touchTarget still holds the view from the earlier events of this gesture,
					// because it is reassigned only after this switch. It is still null when the
					// service connected during the press, and then nothing was started.
					if (touchTarget == null)
						break;
					touchTarget.setPressed(false);
					
					mPLCProtocol.stopBackgroundRepeatCommand();	
					// Buttons not listed here only end the background repeat and get no stop
					// command.
					switch(touchTarget.getId()) {
						case R.id.liftHeadUpButton:
						case R.id.liftFlatButton:
						case R.id.liftFootUpButton:
						case R.id.liftHeadDownButton:
						case R.id.liftFootDownButton:
						case R.id.liftZGButton:
							Log.i("RalvalorRemote", "Button was lifted, sending stop all command.");
							mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopAll));
							break;
						case R.id.massageHeadUp:
						case R.id.massageFootUp:
						case R.id.massageHeadDown:
						case R.id.massageFootDown:
							mPLCProtocol.delegateCommand(PLCCommand.fromString(PLCCommand.stopMassage));
							break;
					}
					break;
				}
				// The view is set on lmgd before the detector runs, so its callbacks act on the
				// current view.
				touchTarget = v;
				lmgd.setTouchTarget(touchTarget);
				gestures.onTouchEvent(e);
			} else if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
				Toast.makeText(mContext.getApplicationContext(), "No Ralvalor Bed Connected", Toast.LENGTH_LONG).show();
				Log.i("buttonTable", "Not Connected");
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(mContext.getApplicationContext(), "Error sending command to the bed", Toast.LENGTH_LONG).show();
		}
		// Returning true for every event keeps this view receiving the rest of the gesture,
		// including ACTION_UP.
		return true;
	}

}//end class
