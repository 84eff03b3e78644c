package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PLCProtocolTest {
    /** The bed module's side of the newest GATT link the app opened: it offers the module service and connects. */
    private static BluetoothGatt answer(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService moduleService = new BluetoothGattService(RalvalorBTLEModule.MODULE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        moduleService.addCharacteristic(new BluetoothGattCharacteristic(RalvalorBTLEModule.MODULE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(moduleService);
        shadowOf(gatt).notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    @Test
    public void leModuleIsProbedListedAndWrittenTo() throws Exception {
        RalvalorPLCProtocol service = startService();
        BluetoothDevice ble = device("00:11:22:33:44:AA", "Ralvalor", BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(ble, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        BluetoothGatt probe = answer(ble);
        assertTrue(shadowOf(probe).isClosed());

        RalvalorBedHandler module = service.getBedHandlerByAddress(ble.getAddress());
        module.connect();
        ShadowLooper.idleMainLooper();
        BluetoothGatt link = answer(ble);
        assertTrue(service.isConnected());
        service.delegateCommand(PLCCommand.fromString(PLCCommand.togNL));
        assertEquals("55 55", hex(shadowOf(link).getLatestWrittenBytes()));

        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void moduleConnectedLastTimeReconnectsAndOthersAreIgnored() throws Exception {
        BluetoothDevice headphones = device("00:11:22:33:44:BB", "Headphones", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        RalvalorPLCProtocol service = startService(device(ADDRESS, "REV-1", BluetoothDevice.DEVICE_TYPE_CLASSIC), headphones);
        assertEquals(1, service.getBedHandlers().size());
        assertNull(service.getBedHandlerByAddress(headphones.getAddress()));
        connect(module(service));

        RalvalorPLCProtocol restarted = Robolectric.setupService(RalvalorPLCProtocol.class);
        awaitConnected(module(restarted));
        assertTrue(restarted.isConnected());
    }

    @Test
    public void backgroundCommandRepeatsEvery150msUntilStopped() throws Exception {
        RalvalorPLCProtocol service = startServiceWithConnectedModule();
        service.delegateBackgroundRepeatCommand(PLCCommand.fromString(PLCCommand.lHeadUp));
        service.delegateBackgroundRepeatCommand(PLCCommand.fromString(PLCCommand.lFootUp));
        ShadowLooper.idleMainLooper();
        assertEquals("55 01 54", sent(module(service)));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("55 01 54 55 01 54", sent(module(service)));
        service.stopBackgroundRepeatCommand();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("", sent(module(service)));
    }

    @Test
    public void nightlightLevelAndTimeoutGoOutBigEndian() throws Exception {
        RalvalorPLCProtocol service = startServiceWithConnectedModule();
        service.setNormalizedNightlightBrightness(0);
        assertEquals("55 5A 00 F4", sent(module(service)));
        service.setNightlightTimeout(5400);
        assertEquals("55 5F 15 18", sent(module(service)));
        service.setNightlightTimeout(70000);
        assertEquals("55 5F FF FF", sent(module(service)));
    }

    @Test
    public void gattLookupNamesTheModuleServiceAndFallsBack() {
        assertEquals("Ralvalor Remote Service", SampleGattAttributes.lookup(RalvalorBTLEModule.MODULE_SERVICE_UUID.toString(), "Unknown"));
        assertEquals("Unknown", SampleGattAttributes.lookup(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG, "Unknown"));
    }
}
