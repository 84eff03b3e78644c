/*
 * Exercises the bed service under Robolectric's simulated Bluetooth. It covers modules found by LE
 * scan and GATT probe, classic modules found by broadcasts and bonding, reconnecting the last
 * connected module after a service restart, background command repeats, and nightlight encoding.
 * Helpers such as startService, device, module and sent come from the statically imported
 * BedModules. After each simulated radio event the test idles the main looper, so the callbacks
 * the service posted run before the asserts read its state.
 */
package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PLCProtocolTest {
    /** The bed module's side of the newest GATT link the app opened: it offers the module service and connects. */
    private static BluetoothGatt answer(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Every connect attempt opens its own GATT entry, so the scan's probe and a later real
        // connection are separate items; taking the last one answers the attempt still in
        // progress.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService moduleService = new BluetoothGattService(RalvalorBTLEModule.MODULE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(RalvalorBTLEModule.MODULE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        moduleService.addCharacteristic(control);
        // The service must be discoverable before notifyConnection fires, or the discovery that
        // follows the connection would find no module service.
        shadowOf(gatt).addDiscoverableService(moduleService);
        shadowOf(gatt).notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    @Test
    public void leModuleIsProbedListedAndWrittenTo() throws Exception {
        RalvalorPLCProtocol service = startService();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter()).getSingleLeScanCallback();
        BluetoothDevice stranger = device("00:11:22:33:44:CC", "Ralvalor", BluetoothDevice.DEVICE_TYPE_LE);
        // This device is named like a bed module but is the stranger, so scanning alone must not
        // list it; the probe below decides.
        scan.onLeScan(stranger, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        BluetoothGatt strangerProbe = shadowOf(stranger).getBluetoothGatts().get(0);
        // The probe answers with a service other than the module service, which is the case where
        // the module is not listed.
        shadowOf(strangerProbe).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(strangerProbe).notifyConnection(stranger.getAddress());
        ShadowLooper.idleMainLooper();
        assertTrue("a probe without the module service is released", shadowOf(strangerProbe).isClosed());
        assertNull(service.getBedHandlerByAddress(stranger.getAddress()));

        BluetoothDevice ble = device("00:11:22:33:44:AA", "Ralvalor", BluetoothDevice.DEVICE_TYPE_LE);
        scan.onLeScan(ble, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        BluetoothGatt probe = answer(ble);
        // A successful probe also closes its link; the module is listed without holding a
        // connection until connect is called.
        assertTrue(shadowOf(probe).isClosed());

        RalvalorBedHandler module = service.getBedHandlerByAddress(ble.getAddress());
        // Disconnecting before the looper runs cancels a connect that never completed, and its
        // GATT entry must still end up closed.
        module.connect();
        module.disconnect();
        List<BluetoothGatt> gatts = shadowOf(ble).getBluetoothGatts();
        assertTrue("a cancelled connect is released", shadowOf(gatts.get(gatts.size() - 1)).isClosed());
        module.connect();
        ShadowLooper.idleMainLooper();
        BluetoothGatt link = answer(ble);
        assertTrue(service.isConnected());
        // Notifications are enabled at the descriptor before any command is written, so the first
        // command check below reads the command and not that descriptor write.
        assertArrayEquals("notifications are switched on at the module", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(link).getLatestWrittenBytes());
        service.delegateCommand(PLCCommand.fromString(PLCCommand.togNL));
        assertEquals("55 55", hex(shadowOf(link).getLatestWrittenBytes()));
        module.disconnect();
        ShadowLooper.idleMainLooper();
        assertFalse(service.isConnected());

        // After 15 simulated seconds the LE scan is expected to have stopped and left no callback
        // registered.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void moduleConnectedLastTimeReconnectsAndOthersAreIgnored() throws Exception {
        BluetoothDevice headphones = device("00:11:22:33:44:BB", "Headphones", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice band = device("00:11:22:33:44:DD", "Band", BluetoothDevice.DEVICE_TYPE_LE);
        // Only the bed-named module becomes a handler; the headphones and the band are passed in
        // but are never listed.
        RalvalorPLCProtocol service = startService(device(ADDRESS, "REV-1", BluetoothDevice.DEVICE_TYPE_CLASSIC), headphones, band);
        assertEquals(1, service.getBedHandlers().size());
        assertNull(service.getBedHandlerByAddress(headphones.getAddress()));
        connect(module(service));

        // The second service instance gets no connect call, so anything that brings the module
        // back must come from what the first instance kept after connecting.
        RalvalorPLCProtocol restarted = Robolectric.setupService(RalvalorPLCProtocol.class);
        awaitConnected(module(restarted));
        assertTrue(restarted.isConnected());
    }

    @Test
    public void backgroundCommandRepeatsEvery150msUntilStopped() throws Exception {
        RalvalorPLCProtocol service = startServiceWithConnectedModule();
        service.delegateBackgroundRepeatCommand(PLCCommand.fromString(PLCCommand.lHeadUp));
        // The second request while a repeat is active is ignored, which is why only the lHeadUp
        // frame appears below.
        service.delegateBackgroundRepeatCommand(PLCCommand.fromString(PLCCommand.lFootUp));
        ShadowLooper.idleMainLooper();
        assertEquals("55 01 54", sent(module(service)));
        // At 150 ms per repeat, 300 ms adds exactly two more frames. sent returns only what was
        // written since its previous call, so earlier frames are not included.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("55 01 54 55 01 54", sent(module(service)));
        service.stopBackgroundRepeatCommand();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("", sent(module(service)));

        service.delegateBackgroundRepeatCommand(PLCCommand.fromString(PLCCommand.lHeadUp));
        ShadowLooper.idleMainLooper();
        service.stopBackgroundRepeatCommand();
        service.delegateBackgroundRepeatCommand(PLCCommand.fromString(PLCCommand.lFootUp));
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        // After a stop and an immediate restart, the new command goes out at once and then once
        // more within 150 ms; the old command sends nothing further.
        assertEquals("a restart within 150 ms runs one repeat", "55 01 54 55 02 57 55 02 57", sent(module(service)));
        service.stopBackgroundRepeatCommand();
    }

    private static RalvalorBTModule unbondedModule(RalvalorPLCProtocol service, BluetoothDevice device) {
        // With the bond state forced to none, the ACTION_FOUND broadcast lists the module and
        // connect can only wait for bonding, so it stays in the connecting state.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        RalvalorBTModule module = (RalvalorBTModule) service.getBedHandlerByAddress(device.getAddress());
        module.connect();
        return module;
    }

    private static void bondChanged(BluetoothDevice device, int state) {
        // The device and the new bond state travel as extras, which lets the service match the
        // broadcast to one module.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unbondedModuleConnectsOnItsOwnBondAndRefusalEndsTheAttempt() throws Exception {
        RalvalorPLCProtocol service = startService();
        BluetoothDevice accepting = device(ADDRESS, "REV-1", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice refusing = device("00:11:22:33:44:66", "REV-2", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        RalvalorBTModule accepted = unbondedModule(service, accepting);
        RalvalorBTModule refused = unbondedModule(service, refusing);
        assertEquals(RalvalorBedHandler.BH_STATE_CONNECTING, refused.getConnectionState());

        bondChanged(accepting, BluetoothDevice.BOND_BONDED);
        awaitConnected(accepted);
        // The bond broadcast for the accepting device must not touch the refusing module, whose
        // socket thread stays null.
        assertNull("another device's bond starts no connection", refused.mSocketConnectThread);
        // A return to BOND_NONE means the pairing was refused, which ends that module's attempt
        // and leaves it disconnected.
        bondChanged(refusing, BluetoothDevice.BOND_NONE);
        assertEquals(RalvalorBedHandler.BH_STATE_DISCONNECTED, refused.getConnectionState());
    }

    @Test
    public void nightlightLevelAndTimeoutGoOutBigEndian() throws Exception {
        RalvalorPLCProtocol service = startServiceWithConnectedModule();
        service.setNormalizedNightlightBrightness(0);
        assertEquals("55 5A 00 F4", sent(module(service)));
        // 5400 is 0x1518, sent high byte first as 15 18.
        service.setNightlightTimeout(5400);
        assertEquals("55 5F 15 18", sent(module(service)));
        // 70000 is above 65535, the largest value two bytes hold, so it goes out capped at FF FF.
        service.setNightlightTimeout(70000);
        assertEquals("55 5F FF FF", sent(module(service)));
    }

    @Test
    public void gattLookupNamesTheModuleServiceAndFallsBack() {
        assertEquals("Ralvalor Remote Service", SampleGattAttributes.lookup(RalvalorBTLEModule.MODULE_SERVICE_UUID.toString(), "Unknown"));
        // The descriptor UUID has no name entry, so the caller's default is returned.
        assertEquals("Unknown", SampleGattAttributes.lookup(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG, "Unknown"));
    }
}
