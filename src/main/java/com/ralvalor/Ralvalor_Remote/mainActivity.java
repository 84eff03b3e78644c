package com.ralvalor.Ralvalor_Remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/***************************************************************************************************
 * This is the "main" activity controlling the lift that can be brought up by touching the icon.
 *
 ****************************************************************************************************
 *
 */

public class mainActivity extends Activity implements RalvalorPLCProtocol.RalvalorPLCDeviceListener {
    
    TextView connectionStatus;
    
    private LiftMassageOnTouchListener lmOnTouch;
    public Intent massageActivity;
    private RalvalorPLCProtocol mPLCProtocol;

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lift);
        connectionStatus = (TextView) findViewById(R.id.connectionStatus);
        // Built once and handed out through getMassageActivity, so callers share this Intent.
        massageActivity = new Intent(getApplicationContext(), com.ralvalor.Ralvalor_Remote.massageActivity.class);
        lmOnTouch = new LiftMassageOnTouchListener(this);
        setButtonTouchListeners();
        
        // Create a menu button to bring up the menu activity that will support other controls.
        Button menuButton = (Button) findViewById(R.id.liftMenu);
        menuButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) 
            {
                Intent menuActivity = new Intent(getApplicationContext(), com.ralvalor.Ralvalor_Remote.menuActivity.class);
                startActivity(menuActivity);
            }
        });
        
        // Setup connection to PLC module
        Intent intent = new Intent(this, RalvalorPLCProtocol.class);
        // Paired with unbindService in onDestroy. BIND_AUTO_CREATE starts the service if it is not
        // running. mPLCProtocol stays null until onServiceConnected runs.
        bindService(intent, mPLCConnection, Context.BIND_AUTO_CREATE);        
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	lmOnTouch.onDestroy();
    	if (mPLCProtocol != null)
    		mPLCProtocol.removeOnDeviceStateChangeListener(this);

    	unbindService(mPLCConnection);
    }
    
	public Intent getMassageActivity() 
	{
		return massageActivity;
	}

    private void setButtonTouchListeners() {
        findViewById(R.id.liftHeadUpButton).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftHeadDownButton).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftFootUpButton).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftFootDownButton).setOnTouchListener(lmOnTouch);
        
        findViewById(R.id.liftZGButton).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftAntiSnoreButton).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftFlatButton).setOnTouchListener(lmOnTouch);
        
        findViewById(R.id.liftSetMemButton).setOnTouchListener(lmOnTouch);
        
        findViewById(R.id.liftMem1Button).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftMem2Button).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftMem3Button).setOnTouchListener(lmOnTouch);
        findViewById(R.id.liftMem4Button).setOnTouchListener(lmOnTouch);
        // One listener instance is shared by every view here, including the background view, so it
        // must tell them apart by the View passed to onTouch.
        findViewById(R.id.mainView).setOnTouchListener(lmOnTouch);       
    }
    
	@Override
	public void onRestart() {
		super.onRestart();
	}
    
    @Override
    public void onResume() {
		super.onResume();
	}

    @Override
    public void onPause()
    {
		Log.i("btEnabler", "onPause: Halting connection");
	    super.onPause();
    }
    
    private ServiceConnection mPLCConnection = new ServiceConnection() 
    {
    	public void onServiceConnected(ComponentName className, IBinder service) 
    	{
    		// This is called when the connection with the service has been
    		// established; cast the IBinder to get the service and listen for device changes.
    		
    		RalvalorPLCProtocol.PLCBinder binder = (RalvalorPLCProtocol.PLCBinder) service;
    		mPLCProtocol = binder.getService();
        	// The listener is added only after mPLCProtocol is assigned, so device callbacks
        	// arriving after this see a bound service.
        	mPLCProtocol.addOnDeviceStateChangeListener(mainActivity.this);
    	}

    	public void onServiceDisconnected(ComponentName arg0) {
    		// This is called when the connection with the service has been
    		// unexpectedly disconnected.
    		
    		mPLCProtocol = null;
    		
    	}
    };
    
	/**
	 * Only connect and disconnect events refresh the status text; every other type is only logged.
	 */
	public void onPLCDeviceChanged(int event_type) {
		Log.i("RalvalorRemote", "Received PLC Notification - " + event_type);
		switch (event_type) 
		{
			// Device connect / disconnect events
			case DEVICE_CONNECTED:
			case DEVICE_DISCONNECTED:
				Log.i("RalvalorRemote", "PLC Notification was a Device Connect/Disconnect Message");
				// Get the connection status from the lift protocol interface
				if (mPLCProtocol.isConnected())
				{
					connectionStatus.setText("Connected");
				}
				else
				{
					connectionStatus.setText("Not Connected");
				}
				break;
		}		
	}
}
