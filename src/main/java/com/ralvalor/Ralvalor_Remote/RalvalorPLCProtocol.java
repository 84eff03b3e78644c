/*
 * Runs as a bound Android service that finds bed controller modules over classic Bluetooth and
 * Bluetooth LE, keeps one handler per device address in mBedHandlers, and sends commands to every
 * handler that is connected. Classic devices arrive from the bonded list and from discovery
 * broadcasts. LE devices named "Ralvalor" are first probed with a GATT connection, and their
 * address enters mCheckedBTLEDevices only when the module service is present, which foundDevice
 * then requires. Handler connect and disconnect events are saved in preferences so that a
 * rediscovered device reconnects, and every listener notification is posted to the main looper.
 */
package com.ralvalor.Ralvalor_Remote;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class RalvalorPLCProtocol extends Service implements RalvalorBedHandler.RalvalorBedHandlerOnChangedListener {

	/**
	 * Returned from onBind; a client reaches the service instance through PLCBinder.getService.
	 */
	private final IBinder mBinder = new PLCBinder();

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * One handler per device address, which deviceExists checks before each add; this class only
	 * appends to the list.
	 */
	private ArrayList<RalvalorBedHandler> mBedHandlers;
	private ArrayList<RalvalorPLCDeviceListener> mBedListeners;
	
	/**
	 * btScanning is cleared by the ACTION_DISCOVERY_FINISHED broadcast, and btleScanning by the 15
	 * s timer or stopScanning; isScanning reports true while either is set.
	 */
	private boolean btScanning, btleScanning;

    /**
     * Addresses accepted as modules: LE devices whose probe found the module service, and classic
     * devices that got a handler. foundDevice admits an LE device only when its address is already
     * here.
     */
    private ArrayList<String> mCheckedBTLEDevices;

    /**
     * Created in onCreate on the thread that runs it, which for a service is the main thread, and
     * drives the 150 ms command repeat.
     */
    Handler backgroundHandler;
    /**
     * The command being repeated, or null when no repeat is active; while it is non-null,
     * delegateBackgroundRepeatCommand ignores new commands.
     */
    private PLCCommand backgroundCommand;

    /**
     * Event codes 0 to 6 that notifyListeners passes to onPLCDeviceChanged; a listener gets only
     * the code, not which device changed.
     */
    public interface RalvalorPLCDeviceListener {
		public static final int DEVICE_CONNECTED = 0;
		public static final int DEVICE_CONNECTING = 1;
		public static final int DEVICE_DISCONNECTED = 2;
		public static final int SCAN_STARTED = 3;
        public static final int SCAN_STOPPED = 4;
        public static final int DEVICE_MESSAGE = 5;
        public static final int DEVICE_FOUND = 6;
		public abstract void onPLCDeviceChanged(int event_type);
	}

    /**
     * Runs for each advertisement seen while startLeScan is active; devices that report no name
     * are skipped without any log line.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            Log.i("RalvalorRemote", "BTLE Device found. Address - " + device.getAddress());

            String name = device.getName();

            if(name != null) {
                // The name must equal "Ralvalor" exactly; a longer name or different casing does
                // not match.
                if(device.getName().contentEquals("Ralvalor")) {
                    // Addresses are recorded only once the probe finds the module service. A
                    // device named "Ralvalor" that lacks the module service is probed again each
                    // time it is advertised.
                    if(!mCheckedBTLEDevices.contains(device.getAddress())) {
                        Log.i("RalvalorRemote", "Device found, connecting to get its services to see if it is a Ralvalor PLC module.");

                        // connectGatt is called from the main looper, and the probe's results come
                        // back through btleGattCallback.
                        Handler gattMainLoopHandler = new Handler(getMainLooper());

                        gattMainLoopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With autoConnect false, connectGatt makes one direct connection
                                // attempt instead of waiting in the background for the device to
                                // appear.
                                device.connectGatt(RalvalorPLCProtocol.this.getBaseContext(), false, btleGattCallback);
                            }
                        });
                    } else {
                        Log.i("RalvalorRemote", "Device found, but we already scanned it for Ralvalor services.");
                    }
                } else {
                    Log.i("RalvalorRemote", "Device was not a Ralvalor BTLE module.");
                }
            }
        }
    };

    // Connect the device to check for services to verify its a ralvalor module.
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Service discovery starts only after the link is up; its outcome arrives in
            // onServicesDiscovered, which also closes the probe connection.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                Log.i("RalvalorRemote", "Connected to BLE device - " + gatt.getDevice().getName());
            }
            if(newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.i("RalvalorRemote", "BluetoothGatt - device " + gatt.getDevice().getAddress() + " is disconnecting.");
            }
            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("RalvalorRemote", "BluetoothGatt - device " + gatt.getDevice().getAddress() + " has disconnected.");
                // A probe that failed or dropped releases its client.
                gatt.close();
            }
            if(newState == BluetoothProfile.STATE_CONNECTING) {
                Log.i("RalvalorRemote", "BluetoothGatt - device " + gatt.getDevice().getAddress() + " is connecting.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	// A match registers the device, and every probe connection is then dropped. The new
        	// RalvalorBTLEModule is given the device and opens its own link if asked to connect.
        	for(BluetoothGattService gs : gatt.getServices()) {
                Log.i("RalvalorRemote", "Discovered BTLE Services, checking if it is a Ralvalor PLC module");

        		// compareTo returns 0 only for an equal UUID, so any other service on the device
        		// is passed over.
        		if(gs.getUuid().compareTo(RalvalorBTLEModule.MODULE_SERVICE_UUID) == 0) {
                    final BluetoothDevice device = gatt.getDevice();
                    // The handler list is read on the main looper, so the device is added there.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The address marks the device as one that offers the module service.
                            mCheckedBTLEDevices.add(device.getAddress());
                            foundDevice(device);
                        }
                    });
                }
        	}
            gatt.disconnect();
            gatt.close();
        }
    };
	
	@Override
	public void onCreate() {
		// The lists are created before the adapter lookup and initBTClassic, because foundDevice
		// adds to them from there.
		mBedHandlers = new ArrayList<RalvalorBedHandler>();
		mBedListeners = new ArrayList<RalvalorPLCDeviceListener>();
        mCheckedBTLEDevices = new ArrayList<String>();
		
		mBluetoothAdapter = getBluetoothAdapter();
		
		// Bonded devices are read only if Bluetooth is already on. Otherwise the
		// ACTION_STATE_CHANGED path later starts a scan but does not read the bonded list.
		if(mBluetoothAdapter.isEnabled()) {
			initBTClassic();
		}
		// Register the BroadcastReceiver for device discovery and adapter state events
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// One receiver serves all three actions, and onReceive tells them apart by the intent
		// action.
		registerReceiver(mReceiver, filter);
		registerReceiver(mReceiver, filter2);
		registerReceiver(mReceiver, filter3);
		
		btScanning = false;
		btleScanning = false;
		// Scanning starts as soon as the service is created; with Bluetooth off, this only repeats
		// the enable request.
		scanForDevices();

        backgroundHandler = new Handler();
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the three registrations made in onCreate; a single unregister removes every
		// filter of the receiver.
		unregisterReceiver(mReceiver);
		
		for(RalvalorBedHandler b : mBedHandlers) {
			b.onDestroy();
		}
		stopScanning();
		// Drops the pending repeat so backgroundCommandRepeater does not run after the service is
		// destroyed.
		stopBackgroundRepeatCommand();
	}



	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Android creates the service through this no-argument constructor, and all setup waits for
	 * onCreate, where a Context is available.
	 */
	public RalvalorPLCProtocol() {
		
	}
	
	public BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter btAdapter = null;
		
		// The test reads as SDK_INT <= JELLY_BEAN_MR1 (17). For example, API 16 uses
		// getDefaultAdapter and API 18 uses BluetoothManager.
		if(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 >= android.os.Build.VERSION.SDK_INT) {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			Log.i("RalvalorRemote", "Getting BT Adapter via getDefaultAdapter - " + btAdapter);
		} else {
			BluetoothManager btMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			btAdapter = btMgr.getAdapter();
			
			Log.i("RalvalorRemote", "Getting BT Adapter via getSystemService - " + btAdapter);
		}
		
		if(btAdapter.isEnabled() == false) {
			Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
			// an activity, such as this service.
			btIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getBaseContext().startActivity(btIntent);
		} else {
			notifyListeners(RalvalorPLCDeviceListener.SCAN_STOPPED);
		}
		
		// isEnabled is read right after the request is sent and before the user answers, so it
		// shows the state at that moment.
		Log.i("RalvalorRemote", "Sent request to enable Bluetooth. Result? - " + btAdapter.isEnabled());
		
		return btAdapter;
	}
	
	private void initBTClassic() {
		// Bonded devices go through the same filter as discovered ones, so a bonded LE device is
		// skipped unless a probe has already recorded its address.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		
		if(pairedDevices.size() > 0) {
			for(BluetoothDevice device : pairedDevices) {
                Log.i("RalvalorRemote", "Processing bonded device - " + device.getName());

                foundDevice(device);
            }
		}
	}

    /**
     * Linear search by address string; it returns true at the first handler whose address matches
     * exactly.
     */
    private boolean deviceExists(BluetoothDevice device) {
        boolean present = false;

        for(RalvalorBedHandler bh : mBedHandlers) {
            if(bh.getDeviceAddress().contentEquals(device.getAddress())) {
                Log.i("RalvalorRemote", "Device matched BH existing device - " + bh);
                present = true;
                break;
            }
        }

        return present;
    }

    /**
     * Creates at most one handler per call. A classic device needs a name containing "REV", and an
     * LE device needs its address already in mCheckedBTLEDevices; other types such as dual-mode
     * match neither branch and are ignored.
     */
    private void foundDevice(BluetoothDevice device) {
        RalvalorBedHandler bh = null;
        
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            if(device.getName() != null) {
                if (device.getName().contains("REV")) { // classic modules are recognised by name
                    if (!deviceExists(device)) {
                        Log.i("RalvalorRemote", "Found new BT device - " + device.getName());

                        bh = new RalvalorBTModule(device, getBaseContext());
                        mBedHandlers.add(bh);
                        bh.addBedHandlerOnChangedListener(this);
                        Log.i("RalvalorRemote", "Currently know " + mBedHandlers.size() + " bed interfaces.");
                        // The classic address goes into the same checked list, but the LE branch
                        // below still needs DEVICE_TYPE_LE, so this device is not handled again
                        // there.
                        mCheckedBTLEDevices.add(device.getAddress());

                        notifyListeners(RalvalorPLCDeviceListener.DEVICE_FOUND);
                    }
                }
            }
		}
		
		// An LE device is accepted only once the probe has found the module service on it.
		if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && mCheckedBTLEDevices.contains(device.getAddress())) {
			if(!deviceExists(device)) {
				Log.i("RalvalorRemote", "Found new BTLE device with appropriate service, name - " + device.getName());
				
				bh = new RalvalorBTLEModule(device, getBaseContext());
				mBedHandlers.add(bh);
				bh.addBedHandlerOnChangedListener(this);

				notifyListeners(RalvalorPLCDeviceListener.DEVICE_FOUND);
			}
		}
		
		// bh is set only when this call created a handler, so a device that is already known is
		// never reconnected from here.
		if(bh != null) {
			if(wasPreviouslyConnected(device)) {
				bh.connect();
			}
		}
	}
	
	/**
	 * Addresses absent from the preferences default to "Disconnected", so a device never recorded
	 * returns false.
	 */
	public boolean wasPreviouslyConnected(BluetoothDevice device) {
		SharedPreferences deviceNameMap = getSharedPreferences("com.ralvalor.Ralvalor_Remote.RECENTLY_CONNECTED", 0);
		String reconnect = deviceNameMap.getString(device.getAddress(), "Disconnected");
		
		if(reconnect.contentEquals("Connected")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Keyed by the handler's address with the value "Connected" or "Disconnected"; commit writes
	 * synchronously before it returns.
	 */
	public void setPreviouslyConnected(RalvalorBedHandler bh, boolean state) {
		SharedPreferences deviceNameMap = getSharedPreferences("com.ralvalor.Ralvalor_Remote.RECENTLY_CONNECTED", 0);
		SharedPreferences.Editor editor = deviceNameMap.edit();
		
		if(state == true) 
			editor.putString(bh.getDeviceAddress(), "Connected");
		else
			editor.putString(bh.getDeviceAddress(), "Disconnected");
		
		editor.commit();
	}

	
	/**
	 * True as soon as any one handler reports a connection, and false when there are no handlers.
	 */
	public boolean isConnected() {
		boolean connected = false;
		
		for(RalvalorBedHandler bh : mBedHandlers) {
			if(bh.isConnected()) {
				connected = true;
				break;
			}
		}
		return connected;
	}
	
	
	
	/** 
	 * Main message delegation. Sends the command to every connected handler.
	 * @param command
	 * @throws IOException
	 */
	
	public void delegateCommand(PLCCommand command) throws IOException {
		 
		// Handlers are tried in list order. If one throws IOException, the exception leaves the
		// loop and later handlers do not receive the command.
		for(RalvalorBedHandler bh : mBedHandlers) {
			if(bh.isConnected()) {
				Log.i("RalvalorRemote", "Sending command - " + command.toHexString() + " to device - " + bh);
				bh.delegateCommand(command);
			}
		}
	}

    /**
     * Starts a repeat only when none is active; a second call before stopBackgroundRepeatCommand
     * is ignored, not queued. The first send is posted with a 0 ms delay, so it runs on the
     * handler's thread rather than inside this call.
     */
    public void delegateBackgroundRepeatCommand(PLCCommand command) {
        if(backgroundCommand == null) {
            backgroundCommand = command;
            backgroundHandler.postDelayed(backgroundCommandRepeater, 0);
        }
    }

    /**
     * Clearing the command stops any later run from reposting, and removeCallbacks drops the run
     * that is pending; with no repeat active there is nothing to remove.
     */
    public void stopBackgroundRepeatCommand() {
        backgroundCommand = null;
        backgroundHandler.removeCallbacks(backgroundCommandRepeater);
    }

    /**
     * Sends the command and reposts itself every 150 ms, about 6.7 sends per second. On
     * IOException it logs and does not repost, but backgroundCommand stays set, so new repeat
     * requests are ignored until stopBackgroundRepeatCommand runs.
     */
    private Runnable backgroundCommandRepeater = new Runnable() {
        @Override
        public void run() {
            try {
                if(backgroundCommand != null) {
                    delegateCommand(backgroundCommand);
                    backgroundHandler.postDelayed(this, 150);
                }
            } catch(IOException e) {
                Log.i("RalvalorRemote", "Error in backgroundCommandRepeater");
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the service's own list, not a copy, so changes made by a caller affect command
     * delivery and lookups.
     */
    public ArrayList<RalvalorBedHandler> getBedHandlers() {
        return mBedHandlers;
    }



    /**
     * Returns the first handler whose address matches exactly, or null if there is none.
     */
    public RalvalorBedHandler getBedHandlerByAddress(String address) {
        RalvalorBedHandler bh = null;

        for(RalvalorBedHandler _bh : mBedHandlers) {
            if(_bh.getDeviceAddress().contentEquals(address)) {
                bh = _bh;
                break;
            }
        }

        return bh;
    }

    /**
     * Returns null unless a handler exists for the address and a name was saved for it by
     * setDeviceUserNameByAddress.
     */
    public String getDeviceUserNameByAddress(String address) {
        String userName = null;

        if(getBedHandlerByAddress(address) != null) {
            SharedPreferences deviceNameMap = getSharedPreferences("com.ralvalor.Ralvalor_Remote.DEVICE_NAMES", 0);

            if(deviceNameMap.contains(address)) {
                Log.i("RalvalorRemote", "Name was available in shared preferences, so we are returning it.");
                userName = deviceNameMap.getString(address, null);
            }
        }
        return userName;
    }

    /**
     * Stores the name even when no handler has that address, then reports DEVICE_FOUND; passing a
     * null userName removes the saved name.
     */
    public void setDeviceUserNameByAddress(String address, String userName) {
        SharedPreferences deviceNameMap = getSharedPreferences("com.ralvalor.Ralvalor_Remote.DEVICE_NAMES", 0);
        SharedPreferences.Editor e = deviceNameMap.edit();

        e.putString(address, userName);
        e.commit();

        notifyListeners(RalvalorPLCDeviceListener.DEVICE_FOUND);
    }


    /**
    	 * This is the broadcast receiver to handle bt scan messages from bluetooth events
    	 * ACTION_FOUND - bt scan located a device >> foundDevice will process it
    	 * ACTION_DISCOVERY_FINISHED - bt scan has terminated >> listeners are notified that scanning stopped
    	 * ACTION_STATE_CHANGED - when bluetooth is enabled, a new scan is started
    	 */
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Finding devices
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Discovery can report both classic and LE devices here; foundDevice applies the
                // type and name checks.
                Log.i("RalvalorRemote", "Found unbonded device - " + device.getAddress() + " - " + device.getName() + ", processing");

                foundDevice(device);

            }
            //Scanning finished
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i("RalvalorRemote", "Scanning finished for BT classic devices");
                // Only classic discovery ends here; the LE scan ends through its own 15 s timer in
                // scanForDevices.
                btScanning = false;
                notifyListeners(RalvalorPLCDeviceListener.SCAN_STOPPED);
            }

            //Bluetooth switched on
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ACTION_STATE_CHANGED fires on every transition, including turning off, and only
                // a state that is now enabled starts a scan.
                if(mBluetoothAdapter.isEnabled()) {
                    Log.i("RalvalorRemote", "Bluetooth activated, start scanning.");
                    scanForDevices();
                }
            }
        }
    };
	

	/**
	 * Handles state changes reported by the bed handlers
	 * @param bh - the bed handler that changed
	 * @param state - the bed handler event type
	 */
	@Override
	public void onBedHandlerChanged(RalvalorBedHandler bh, int state) {
		Log.i("RalvalorRemote", "Received bed handler changed notification.");

        // Connected, disconnected, message and connecting map to listener events, and any other
        // event is ignored.
        // Connect and disconnect are persisted so the next discovery of the device can reconnect
        // automatically.
        switch(state) {
			case DEVICE_CONNECTED:
				setPreviouslyConnected(bh, true);
				notifyListeners(RalvalorPLCDeviceListener.DEVICE_CONNECTED);
				break;
			case DEVICE_DISCONNECTED:
				setPreviouslyConnected(bh, false);
				notifyListeners(RalvalorPLCDeviceListener.DEVICE_DISCONNECTED);
				break;
			case DEVICE_MESSAGE:
				notifyListeners(RalvalorPLCDeviceListener.DEVICE_MESSAGE);
				break;
            case DEVICE_CONNECTING:
                notifyListeners(RalvalorPLCDeviceListener.DEVICE_CONNECTING);
                break;
		}
	}
	
	/**
	 * This method sends the command that sets the brightness of the nightlight.
	 * @param brightness normalized brightness
	 */
	
	public void setNormalizedNightlightBrightness(double brightness) throws IOException {
        // Maps 0..1 onto 0.53..1.0, and the exponential then turns each step into a fixed ratio: 0
        // gives exp(5.498)≈244, 0.5 gives exp(7.936)≈2795, and 1 gives exp(10.373)≈31999.
        brightness = 0.47 * brightness + 0.53;

		// The cast truncates toward zero. Inputs above about 1.15 give levels past 65535, and the
		// masks below keep only the low 16 bits.
		int scaledLogNightlightLevel = (int) Math.exp(brightness * 10.373459);

		byte[] byteCommand = PLCCommand.fromString(PLCCommand.setNL).mCmd; // set nightlight LEVEL command
		// Bytes 2 and 3 of the setNL command carry the level high byte first; for example, 2795
		// (0x0AEB) is sent as 0x0A, 0xEB.
		byteCommand[2] = (byte) ((scaledLogNightlightLevel  & 0xFF00) >> 8);
		byteCommand[3] = (byte) (scaledLogNightlightLevel & 0xFF);
		delegateCommand(new PLCCommand(byteCommand));	
	}
	
	public void setNightlightTimeout(int to) throws IOException {
		byte[] byteCommand = PLCCommand.fromString(PLCCommand.setTO).mCmd; // set nightlight timeout
		// the timeout is sent as two bytes
		if(to > 65535)
			to = 65535;
		// Sent high byte first like the brightness, so 300 becomes 0x01, 0x2C. Only the upper
		// bound is clamped; a negative value keeps its low 16 bits, so -1 is sent as 0xFF, 0xFF.
		byteCommand[2] = (byte) ((to  & 0xFF00) >> 8);
		byteCommand[3] = (byte) (to & 0xFF);
		delegateCommand(new PLCCommand(byteCommand));
	}
	
	
	/**
	 * With Bluetooth on, starts classic discovery and an LE scan together and reports
	 * SCAN_STARTED. With it off, it repeats the adapter lookup, which asks the user to enable
	 * Bluetooth.
	 */
	public void scanForDevices() {
		// start scanning for device list to connect to
		if(mBluetoothAdapter.isEnabled()) {
			Log.i("RalvalorRemote", "Requested scan for devices to start.");
			btScanning = true;
			mBluetoothAdapter.startDiscovery();
			btleScanning = true;
			mBluetoothAdapter.startLeScan(leScanCallback);
			
			Handler gattMainLoopHandler = new Handler(getMainLooper());
			// The LE scan is stopped after 15 s (15000 ms) and reported like the end of classic
			// discovery, which ends by itself and reports it through ACTION_DISCOVERY_FINISHED.
			gattMainLoopHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(leScanCallback);
					btleScanning = false;
					notifyListeners(RalvalorPLCDeviceListener.SCAN_STOPPED);
				}
			}, 15 * 1000);
			
			notifyListeners(RalvalorPLCDeviceListener.SCAN_STARTED);
		} else {
			mBluetoothAdapter = getBluetoothAdapter();
		}
	}
	
	/**
	 * Cancels classic discovery only while it runs, but stopLeScan is called every time.
	 * btScanning is not cleared here; the ACTION_DISCOVERY_FINISHED broadcast that cancelDiscovery
	 * produces clears it.
	 */
	public void stopScanning() {
		if(mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.stopLeScan(leScanCallback);
        btleScanning = false;
        notifyListeners(RalvalorPLCDeviceListener.SCAN_STOPPED);
	}
	
	public boolean isScanning() {
		Log.i("RalvalorRemote", "In isScanning, BT scanning? " + btScanning + " BTLE Scanning? " + btleScanning);
		return (btScanning || btleScanning);
	}
	
	/**
	 * Adds listener
	 * @param L listener to add
	 */
	
	public void addOnDeviceStateChangeListener(RalvalorPLCDeviceListener L) {
		// Duplicates are not checked, so a listener added twice is called twice per event, and
		// remove takes out one occurrence.
		mBedListeners.add(L);
	}

	public void removeOnDeviceStateChangeListener(RalvalorPLCDeviceListener L) {
		mBedListeners.remove(L);
	}
	
	/**
	 * Notifies all listeners about new State
	 */
	public void notifyListeners(final int event_type) {
        // Posting to the main looper delivers events on the main thread, in posting order, after
        // the caller returns. The list is read when the post runs, so a listener added in between
        // also receives the event.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for(RalvalorPLCDeviceListener rdl : mBedListeners) {
                    rdl.onPLCDeviceChanged(event_type);
                }
            }
        });
	}
	
	public class PLCBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the service from the binder.
		 */
		RalvalorPLCProtocol getService() {
			return RalvalorPLCProtocol.this;
		}
	}
}
