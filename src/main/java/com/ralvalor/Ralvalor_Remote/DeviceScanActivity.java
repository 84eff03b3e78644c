/*
 * Shows the bed modules held by the bound RalvalorPLCProtocol service as a list and lets the user
 * connect, disconnect and rename them. The adapter keeps no copy of its own and reads the
 * service's handler list on every call, so the list is empty until binding completes.
 * onPLCDeviceChanged then invalidates the list whenever the service reports a change. The saved
 * bed mode is read on each tap and on back, so the mode buttons take effect at once. The service
 * listener is added in onServiceConnected and removed in onDestroy before unbinding, so callbacks
 * stop before the binding is released.
 */
package com.ralvalor.Ralvalor_Remote;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Lists the bed modules held by the bound RalvalorPLCProtocol service, connects or disconnects them
 * on tap, renames them on long press, and keeps the "Normal" or "King" mode in shared preferences.
 * "Normal" allows one connected module and "King" allows two.
 */
public class DeviceScanActivity extends ListActivity implements View.OnClickListener, RalvalorPLCProtocol.RalvalorPLCDeviceListener, AdapterView.OnItemLongClickListener {
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Null until the service connects and again after it disconnects; the adapter and
     * setOptionsMenuStatus check for null before using it.
     */
    private RalvalorPLCProtocol mPLCProtocol;
    /**
     * Stays null until onCreateOptionsMenu runs, and scan events use it later to update the menu.
     */
    private Menu mOptionsMenu;
    private TextView instructionsText;
    private ToggleButton mAllOtherButton;
    private ToggleButton mKingButton;
    /**
     * Holds the last status toast so the next one can cancel it instead of queuing behind it.
     */
    private Toast connectToast;
	
    private ServiceConnection mPLCConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder srvc) {
			RalvalorPLCProtocol.PLCBinder binder = (RalvalorPLCProtocol.PLCBinder) srvc;
        	
        	mPLCProtocol = binder.getService();
        	// The listener can only be registered here, because the service object exists only
        	// once binding completes. The list and the scan menu are refreshed now for the modules
        	// and scan the service already has.
        	mPLCProtocol.addOnDeviceStateChangeListener(DeviceScanActivity.this);
        	mDeviceListAdapter.notifyDataSetChanged();
        	invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// With the reference cleared, the adapter reports zero items until a new connection
			// sets it again.
			mPLCProtocol = null;
		}
    	
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		getActionBar().setTitle(R.string.title_devices);
		
        Intent intent = new Intent(this, RalvalorPLCProtocol.class);
        
        // Binding is asynchronous, so the adapter counts 0 items until the service connects.
        bindService(intent, mPLCConnection, BIND_AUTO_CREATE);
        
        mDeviceListAdapter = new DeviceListAdapter();
        setListAdapter(mDeviceListAdapter);
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(this);
        
        mAllOtherButton = (ToggleButton)findViewById(R.id.SetupAllotherButton);
        mKingButton = (ToggleButton)findViewById(R.id.SetupKingButton);
        mAllOtherButton.setOnClickListener(this);
        mKingButton.setOnClickListener(this);
        instructionsText = (TextView)findViewById(R.id.SelectBedtextView);
        // This must run after the toggle buttons and instructions view are found, because it sets
        // them; null means restore the saved mode, or Normal if none was saved.
        selectBedMode(null);
    }

    public void showConnectStatusToast(String status) {
    	// Cancelling first lets a quick series such as connecting and then connected show only the
    	// latest status.
    	if (connectToast != null) { connectToast.cancel(); }
    	
    	connectToast = Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG);
    	connectToast.show();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The service may never have bound, so the listener is removed only when a reference
    	// exists.
    	if (mPLCProtocol != null)
    		mPLCProtocol.removeOnDeviceStateChangeListener(this);
    	unbindService(mPLCConnection);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so scan start and stop events can update the menu after it is created.
        mOptionsMenu = menu;
        setOptionsMenuStatus();
        return true;
    }
    
	/**
	 * While scanning, this shows Stop, hides Scan and puts a progress spinner on the refresh item.
	 * The reverse applies when idle, and until the service is bound. It needs mOptionsMenu, which
	 * is set only after onCreateOptionsMenu.
	 */
	public void setOptionsMenuStatus() {
        if (mPLCProtocol != null && mPLCProtocol.isScanning()) {
            mOptionsMenu.findItem(R.id.menu_stop).setVisible(true);
            mOptionsMenu.findItem(R.id.menu_scan).setVisible(false);
            mOptionsMenu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        } else {
            mOptionsMenu.findItem(R.id.menu_stop).setVisible(false);
            mOptionsMenu.findItem(R.id.menu_scan).setVisible(true);
            mOptionsMenu.findItem(R.id.menu_refresh).setActionView(null);
        }		
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                mPLCProtocol.scanForDevices();
                break;
            case R.id.menu_stop:
                mPLCProtocol.stopScanning();
                break;
        }
        // Returns true for every item, including ones neither case handles.
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();     
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        RalvalorBedHandler bh = (RalvalorBedHandler) mDeviceListAdapter.getItem(position);
        
        // Any state other than disconnected counts as active here, including connecting and both
        // error states, so a tap on it disconnects.
        if (bh.getConnectionState() != RalvalorBedHandler.BH_STATE_DISCONNECTED) {
        	Log.i("RalvalorRemote", "Module was connected, disconnecting.");
        	bh.disconnect();
        } else if (bh.getConnectionState() == RalvalorBedHandler.BH_STATE_DISCONNECTED) {
                Log.i("RalvalorRemote", "Module was disconnected, connecting.");
                // In Normal mode every other active module is disconnected first, so at most the
                // tapped one ends up connecting. The tapped handler is in the loop too, but it is
                // disconnected and is skipped.
                if (this.getSavedBedMode().contentEquals("Normal")) {
                    for (int i = 0; i < mDeviceListAdapter.getCount(); i++) {
                        RalvalorBedHandler bh_disc_check = (RalvalorBedHandler)mDeviceListAdapter.getItem(i);
                        if (bh_disc_check.getConnectionState() != RalvalorBedHandler.BH_STATE_DISCONNECTED) {
                            Log.i("RalvalorRemote", "Previously connected module was connected, disconnecting - " + bh_disc_check.getDeviceAddress());
                            bh_disc_check.disconnect();
                        }
                    }
                    bh.connect();
                } else {
                    // In King mode connecting and connected modules count toward the limit of two.
                    // For example, one connected and one in connection error gives 1, so the tap
                    // connects; two connected gives 2 and opens the dialog instead.
                    if (this.getConnectedCount() < 2) {
                        bh.connect();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Too Many Devices");
                        builder.setMessage("Up to two devices can be connected in tandem mode. \nPlease disconnect another device to connect the selected one.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                }
            }
        }
    }
    
    public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
    	// Handler and address are captured as finals so the dialog buttons can use them after this
    	// method returns; names are stored by address, not by list position.
    	final RalvalorBedHandler bh = (RalvalorBedHandler)mDeviceListAdapter.getItem(pos);
    	final String address = bh.getDeviceAddress();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Set Device Name");
    	
    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
    	
    	builder.setView(input);
    	builder.setMessage("Please enter a name to remember this device.");
    	
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		    // The name is saved under the address, and getView shows it the next time the list
    		    // is redrawn.
    		    mPLCProtocol.setDeviceUserNameByAddress(address, input.getText().toString());
    			dialog.dismiss();
    		}
    	});
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.cancel();
    		}
    	});
    	builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                // A null name removes the stored one, and getView then goes back to the default
                // label for the module.
                mPLCProtocol.setDeviceUserNameByAddress(address, null);
    			dialog.dismiss();
			}
    		
    	});

    	builder.show();
    	
    	return true;
    }
    
    public void deviceScanBackPushed(View v) {
        int connectedCount = getConnectedCount();
    	// Only King mode with exactly one active module asks first. Zero or two active, or Normal
    	// mode, finish right away.
    	if (this.getSavedBedMode().contentEquals("King")) {
    		if (connectedCount == 1) {
    	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	        builder.setTitle("Bed Not Connected");
    	        builder.setMessage("You have selected tandem operation, which requires two bed modules. However, only one is connected.\nOperation is not guaranteed without the correct setup. \nContinue?");
    	        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
    	                @Override
    	    	        public void onClick(DialogInterface dialog, int id) {
    	    	                dialog.dismiss();
    	    	                DeviceScanActivity.this.finish();
    	    	        }
    	            });
    	        builder.setNegativeButton("No", new DialogInterface.OnClickListener() { 
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int id) {
    	                            dialog.cancel();
    	                    }
    	            });
    	        builder.show();	
    		} else {
    			finish();
    		}

    	} else {
    		finish();
    	}
    }

	/**
	 * Connection events show a toast and rebuild the list, scan events only refresh the scan menu,
	 * a found device only rebuilds the list, and any other event is ignored.
	 */
	@Override
	public void onPLCDeviceChanged(int event_type) {
		Log.i("RalvalorRemote", "Received PLC service device changed notification.");
		
		// Connection events invalidate the list because a row's status text depends on the
		// handler's state; scan events leave the rows alone.
		switch(event_type) {
			case DEVICE_CONNECTED:
				showConnectStatusToast("Connected!");
				mDeviceListAdapter.notifyDataSetInvalidated();
				break;
			case DEVICE_CONNECTING:
				showConnectStatusToast("Connecting...");
				mDeviceListAdapter.notifyDataSetInvalidated();
				break;
			case DEVICE_DISCONNECTED:
	            Log.i("RalvalorRemote", "Received notification of bed change status - module was disconnected.");
				showConnectStatusToast("Disconnected");
				mDeviceListAdapter.notifyDataSetInvalidated();
				break;
			case SCAN_STARTED:
			case SCAN_STOPPED:
				setOptionsMenuStatus();
				break;
		    case DEVICE_FOUND:
		    	mDeviceListAdapter.notifyDataSetInvalidated();
		    	break;
		}
		
	}

	@Override
	public void onClick(View v) {
		// A ToggleButton flips its own checked state when clicked, so selectBedMode sets both
		// buttons itself to keep exactly one checked.
		switch(v.getId()) {
			case R.id.SetupKingButton:
				Log.i("RalvalorRemote", "Pressed Setup King Mode");
				selectBedMode("King");
				break;
			case R.id.SetupAllotherButton:
				Log.i("RalvalorRemote", "Pressed Setup All Other Mode");
				selectBedMode("Normal");
				break;
		}
	}
	
	/**
	 * Disconnected and error states are not counted, so connecting and connected both count toward
	 * the limit. For example, connected, connecting, connection error and disconnected give 2.
	 */
	private int getConnectedCount() {
        int connectCount = 0;
        
        for (int i = 0; i < mDeviceListAdapter.getCount(); i++) {
	            RalvalorBedHandler bh_disc_check = (RalvalorBedHandler)mDeviceListAdapter.getItem(i);
	            if ((bh_disc_check.getConnectionState() != RalvalorBedHandler.BH_STATE_DISCONNECTED)
	                    && (bh_disc_check.getConnectionState() != RalvalorBedHandler.BH_STATE_ERROR_CONNECTION)
	                    && (bh_disc_check.getConnectionState() != RalvalorBedHandler.BH_STATE_ERROR_PROTOCOL))
	                connectCount++;
        }
        
        return connectCount;
	}
	/**
	 * Applies a mode to the two buttons, the instruction text and the saved preference. Switching
	 * to Normal with more than one active module first asks whether to disconnect them all.
	 */
	private void selectBedMode(String set_mode) {
		if (set_mode == null) {
			if (this.getSavedBedMode() == null)
				this.setSavedBedMode("Normal");
			// The saved mode is now non-null, so this call takes the else branch and the method
			// recurses at most once.
			selectBedMode(this.getSavedBedMode());
		} else {
			if (set_mode.contentEquals("Normal")) {
				int connectCount = getConnectedCount();
				
				// Uses the same count as getConnectedCount, so two connected, or one connected and
				// one connecting, gives 2 and opens the dialog.
				if (connectCount > 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setTitle("Bed Disconnect");
			        builder.setMessage("You have two beds connected. Only one can be connected in non-tandem operation. \nAll beds will be disconnected. \nContinue?");
			        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
		                @Override
		    	        public void onClick(DialogInterface dialog, int id) {
		    	                // The dialog shows asynchronously, so the Normal state is applied
		    	                // only here, after every active module, including those in an
		    	                // error state, has been disconnected.
		    	                for (int i = 0; i < mDeviceListAdapter.getCount(); i++) {
		                            RalvalorBedHandler bh = (RalvalorBedHandler)mDeviceListAdapter.getItem(i);
		                            if (bh.getConnectionState() != RalvalorBedHandler.BH_STATE_DISCONNECTED)
		                                bh.disconnect();
		                        }
		    	                
		    	                mKingButton.setChecked(false);
		    	                mAllOtherButton.setChecked(true);
		    	                instructionsText.setText(R.string.select_one);
		    	                setSavedBedMode("Normal");
		    	                dialog.dismiss();
		    	        }
		            });
			        builder.setNegativeButton("No", new DialogInterface.OnClickListener() { 
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
	                    	// Declining puts back the King state, because the click has already
	                    	// flipped the toggle the user pressed.
	                    	mAllOtherButton.setChecked(false);
	    	                mKingButton.setChecked(true);
	    	                instructionsText.setText(R.string.select_two);
	    	                setSavedBedMode("King");
                            dialog.cancel();
                        }
                    });
			        builder.show();	
				} else {
					mKingButton.setChecked(false);
	                mAllOtherButton.setChecked(true);
	                instructionsText.setText(R.string.select_one);
	                setSavedBedMode("Normal");
				}
			}
			// A separate check rather than else; any string other than Normal or King leaves
			// buttons and preference unchanged.
			if (set_mode.contentEquals("King")) {
				mAllOtherButton.setChecked(false);
				mKingButton.setChecked(true);
				instructionsText.setText(R.string.select_two);
				setSavedBedMode("King");
			}
		}
	}
	
	private void setSavedBedMode(String mode) {
		// Mode 0 is private to the app; commit writes synchronously, so a later getSavedBedMode
		// sees the new value.
		SharedPreferences bedModePrefs = getSharedPreferences("com.ralvalor.Ralvalor_Remote.BED_MODE", 0);
		SharedPreferences.Editor ed = bedModePrefs.edit();
		ed.putString("KingNormalMode", mode);
		ed.commit();
	}
	
	private String getSavedBedMode() {
		SharedPreferences bedModePrefs = getSharedPreferences("com.ralvalor.Ralvalor_Remote.BED_MODE", 0);
		
		// Returns null when no mode was ever saved; selectBedMode(null) relies on this to apply
		// the Normal default.
		return bedModePrefs.getString("KingNormalMode", null);
	}
	
	/**
	 * Caches a row's two text views in its tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView deviceAddress;
		TextView deviceName;
	}
	
	private class DeviceListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public DeviceListAdapter() {
			super();
			mInflater = getLayoutInflater();
		}
		
		@Override
		public int getCount() {
			// Zero before binding, so the ListView draws no rows and never calls getView with a
			// service that is missing.
			return mPLCProtocol != null ? mPLCProtocol.getBedHandlers().size() : 0;
		}

		@Override
		public Object getItem(int i) {
			// Returns the service's handler at position i directly, or null before binding.
			return mPLCProtocol != null ? mPLCProtocol.getBedHandlers().get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, so ids are not stable when the service's list
			// changes order.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			Log.i("RalvalorRemote", "getView called in ListAdapter");
			// General ListView optimization code.
			if (view == null) {
				view = mInflater.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			if (mPLCProtocol != null) {
				RalvalorBedHandler bh = mPLCProtocol.getBedHandlers().get(i);
                String deviceName = mPLCProtocol.getDeviceUserNameByAddress(bh.getDeviceAddress());

                // A handler with a signal strength is labelled as BLE, otherwise as BT. A user-set
                // name replaces the signal or ID text when one is stored for the address.
                if (bh.getSignalStrength() != null) {
                    if (deviceName == null) {
                        viewHolder.deviceName.setText(String.format("BLE Module SIG: %s", bh.getSignalStrength()));
                    } else {
                        viewHolder.deviceName.setText(String.format("BLE Module - %s", deviceName));
                    }
                } else {
                    if (deviceName == null) {
                        viewHolder.deviceName.setText(String.format("BT Module ID: %s", bh.getDeviceName()));
                    } else {
                        viewHolder.deviceName.setText(String.format("BT Module - %s", deviceName));
                    }
                }
				
				Log.i("RalvalorRemote", "Device connected was - " + bh.isConnected() + " - setting list view pressed status.");

                String connectedText = "Unknown";
                // A protocol error and any unlisted state show "Unknown".
                switch (bh.getConnectionState()) {
                    case RalvalorBedHandler.BH_STATE_CONNECTED:
                        connectedText = "Connected";
                        break;
                    case RalvalorBedHandler.BH_STATE_CONNECTING:
                        connectedText = "Connecting";
                        break;
                    case RalvalorBedHandler.BH_STATE_DISCONNECTED:
                        connectedText = "Not Connected";
                        break;
                    case RalvalorBedHandler.BH_STATE_ERROR_CONNECTION:
                        connectedText = "Error Connecting";
                        break;

                }

				// For example, a disconnected module shows its address followed by " - Not
				// Connected".
				viewHolder.deviceAddress.setText(bh.getDeviceAddress() + " - " + connectedText);
			}
			else {
				Log.i("RalvalorRemote", "Device list adapter called before the PLC service interface was found.");
			}

			
			return view;
		}
		
	}
}
