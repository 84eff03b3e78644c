/*
 * Exercises the setup screen against a started service that holds two bonded modules and a third
 * reported by an ACTION_FOUND broadcast. The helpers address list rows by the module's index in
 * service.getBedHandlers(), so the tests rely on the list keeping that order. label reads the name
 * and address views of one row, and dialog checks the title of the latest alert. Connections are
 * confirmed with awaitConnected. Mode, names and scan state are checked through the screen's
 * views, its kept options menu and the service.
 */
package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
    private RalvalorPLCProtocol service;
    private RalvalorBedHandler first, second, third;
    private ActivityController<DeviceScanActivity> controller;
    private DeviceScanActivity setup;

    @Before
    public void openSetup() {
        // Bonded devices are known when the service starts, but the third module only appears once
        // the found broadcast is handled, hence the looper idle before it is looked up.
        service = startService(device(ADDRESS, "REV-1", BluetoothDevice.DEVICE_TYPE_CLASSIC),
                device("00:11:22:33:44:66", "REV-2", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("00:11:22:33:44:77", "REV-3", BluetoothDevice.DEVICE_TYPE_CLASSIC)));
        ShadowLooper.idleMainLooper();
        first = module(service);
        second = service.getBedHandlerByAddress("00:11:22:33:44:66");
        third = service.getBedHandlerByAddress("00:11:22:33:44:77");
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        setup = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return setup.getListView();
    }

    /**
     * The index is passed as both position and id. The idle afterwards lets the connect or
     * disconnect work of the click run.
     */
    private void tap(RalvalorBedHandler module) {
        int position = service.getBedHandlers().indexOf(module);
        list().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private String label(RalvalorBedHandler module) {
        View item = list().getAdapter().getView(service.getBedHandlers().indexOf(module), null, list());
        return ((TextView) item.findViewById(R.id.device_name)).getText() + " / " + ((TextView) item.findViewById(R.id.device_address)).getText();
    }

    /**
     * Read by reflection, because the visibility of the scan and stop items can only be checked
     * through the menu the screen keeps.
     */
    private Menu menu() throws Exception {
        Field field = DeviceScanActivity.class.getDeclaredField("mOptionsMenu");
        field.setAccessible(true);
        return (Menu) field.get(setup);
    }

    private AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void listsBondedAndDiscoveredModulesAndTapConnectsThenDisconnects() throws Exception {
        // A tap on an unconnected row connects it. A command delegated to the service then reaches
        // that module, and a second tap disconnects it.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("BT Module ID: REV-3 / 00:11:22:33:44:77 - Not Connected", label(third));
        tap(third);
        awaitConnected(third);
        assertEquals("BT Module ID: REV-3 / 00:11:22:33:44:77 - Connected", label(third));
        service.delegateCommand(PLCCommand.fromString(PLCCommand.lHeadUp));
        assertEquals("55 01 54", sent(third));
        tap(third);
        assertFalse(third.isConnected());
        assertEquals("BT Module ID: REV-3 / 00:11:22:33:44:77 - Not Connected", label(third));
    }

    @Test
    public void normalKeepsOneModuleAndKingTwo() throws Exception {
        // In normal mode, connecting a second module drops the first.
        tap(first);
        awaitConnected(first);
        tap(second);
        awaitConnected(second);
        assertFalse(first.isConnected());

        // The King toggle allows two modules: first reconnects while second stays up. A third tap
        // is refused with a dialog and leaves that module disconnected.
        setup.findViewById(R.id.SetupKingButton).performClick();
        tap(first);
        awaitConnected(first);
        assertTrue(second.isConnected());
        tap(third);
        dialog("Too Many Devices");
        assertEquals(RalvalorBedHandler.BH_STATE_DISCONNECTED, third.getConnectionState());
    }

    @Test
    public void modeIsKeptAndBackInKingWithOneModuleAsks() throws Exception {
        setup.findViewById(R.id.SetupKingButton).performClick();
        // The King choice outlives the screen, so a newly opened screen shows the toggle checked
        // and the select_two prompt.
        controller.pause().stop().destroy();
        open();
        assertTrue(((ToggleButton) setup.findViewById(R.id.SetupKingButton)).isChecked());
        assertEquals(setup.getString(R.string.select_two), ((TextView) setup.findViewById(R.id.SelectBedtextView)).getText().toString());

        tap(first);
        awaitConnected(first);
        // In King mode with one module connected, Back asks first, and only the dialog's positive
        // button finishes the screen.
        setup.findViewById(R.id.SetupBackButton).performClick();
        assertFalse(setup.isFinishing());
        dialog("Bed Not Connected").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void longPressRenamesAndDeleteRestoresTheLabel() {
        int position = service.getBedHandlers().indexOf(first);
        // The long-press listener is called directly. Saving a name turns the label prefix into
        // the user's name. The neutral button removes the name, so the service returns null and
        // the label falls back to the module's own ID.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        AlertDialog rename = dialog("Set Device Name");
        ((EditText) shadowOf(rename).getView()).setText("Bedroom");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("BT Module - Bedroom / " + ADDRESS + " - Not Connected", label(first));

        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        dialog("Set Device Name").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(service.getDeviceUserNameByAddress(ADDRESS));
        assertEquals("BT Module ID: REV-1 / " + ADDRESS + " - Not Connected", label(first));
    }

    @Test
    public void listAndMenuCatchUpWithABindingThatArrivesLate() throws Exception {
        ComponentName component = new ComponentName(app(), RalvalorPLCProtocol.class);
        // The bind gets no service, so the newly opened screen shows the scan item.
        shadowOf(app()).declareComponentUnbindable(component);
        open();
        assertTrue(menu().findItem(R.id.menu_scan).isVisible());

        // Delivers the binder through the screen's own ServiceConnection, as a late binding would.
        // The list then fills with all three modules and the menu switches to stop.
        Field field = DeviceScanActivity.class.getDeclaredField("mPLCConnection");
        field.setAccessible(true);
        ((ServiceConnection) field.get(setup)).onServiceConnected(component, service.onBind(null));
        ShadowLooper.idleMainLooper();
        assertEquals(3, list().getCount());
        assertTrue(menu().findItem(R.id.menu_stop).isVisible());
    }

    @Test
    public void optionsMenuStopsAndStartsScanning() throws Exception {
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menu_stop).isVisible());
        // The stop click is followed by the DISCOVERY_FINISHED broadcast. After that the service
        // reports that it is not scanning and the menu offers scan again.
        shadowOf(setup).clickMenuItem(R.id.menu_stop);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertFalse(service.isScanning());
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());

        // Scan restarts discovery. Once it has finished and 15 seconds have passed, no LE scan
        // callback remains and the menu is back to scan.
        shadowOf(setup).clickMenuItem(R.id.menu_scan);
        ShadowLooper.idleMainLooper();
        assertTrue(adapter().isDiscovering());
        assertTrue(menu.findItem(R.id.menu_stop).isVisible());
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());
    }
}
