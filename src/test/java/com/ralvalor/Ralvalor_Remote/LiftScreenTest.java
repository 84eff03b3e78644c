/*
 * Checks the lift screen against one bonded classic module: the status label, what is sent while a
 * button is held and on release, the warnings, memory save and recall, and navigation. Every press
 * goes through BedModules.press, which runs the clock while the view is held, so hold times decide
 * what is sent.
 */
package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiftScreenTest {
    private RalvalorPLCProtocol service;
    private RalvalorBedHandler module;
    private mainActivity lift;

    @Before
    public void openLiftScreen() {
        service = startService(device(ADDRESS, "REV-1", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        module = module(service);
        lift = Robolectric.buildActivity(mainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusFollowsTheModule() throws Exception {
        // The label follows the module both ways once the looper has run.
        TextView status = lift.findViewById(R.id.connectionStatus);
        connect(module);
        assertEquals("Connected", status.getText().toString());
        module.disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals("Not Connected", status.getText().toString());
    }

    @Test
    public void holdingMovesAndReleaseStops() throws Exception {
        connect(module);
        // Holding head up for 200 ms sends its command and then 55 FF AA on release. Flat sends
        // its own command after 700 ms but not after 200 ms. ACTION_CANCEL ends a press with the
        // same 55 FF AA that a release sends.
        press(lift.findViewById(R.id.liftHeadUpButton), 200);
        assertEquals("55 01 54 55 FF AA", sent(module));
        press(lift.findViewById(R.id.liftFlatButton), 200);
        assertEquals("55 FF AA", sent(module));
        press(lift.findViewById(R.id.liftFlatButton), 700);
        assertEquals("55 05 50 55 FF AA", sent(module));
        press(lift.findViewById(R.id.liftFootDownButton), 200, MotionEvent.ACTION_CANCEL);
        assertEquals("55 04 51 55 FF AA", sent(module));
    }

    @Test
    public void releaseWithoutBedOrWithAFailedStopWarns() throws Exception {
        // With no module connected, the release shows a toast. Closing the socket's sink makes the
        // stop write fail, which shows the error toast instead.
        press(lift.findViewById(R.id.liftHeadUpButton), 200);
        assertEquals("No Ralvalor Bed Connected", ShadowToast.getTextOfLatestToast());
        connect(module);
        sink(module).close();
        press(lift.findViewById(R.id.liftHeadUpButton), 200);
        assertEquals("Error sending command to the bed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setThenMemorySavesOnceAndMemoryAloneRecalls() throws Exception {
        connect(module);
        // Set memory sends nothing by itself, and the next memory press saves instead of
        // recalling. The save happens only once: 55 22 77 is the save with offset 2 (55 23 76 for
        // memory 3), and the following press recalls with 55 12 47. A 50 ms press shows Saved!,
        // while a 200 ms press names the memory.
        press(lift.findViewById(R.id.liftSetMemButton), 200);
        assertEquals("", sent(module));
        press(lift.findViewById(R.id.liftMem2Button), 50);
        assertEquals("55 22 77", sent(module));
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        press(lift.findViewById(R.id.liftMem2Button), 50);
        assertEquals("55 12 47", sent(module));
        press(lift.findViewById(R.id.liftSetMemButton), 200);
        press(lift.findViewById(R.id.liftMem2Button), 200);
        assertEquals("55 22 77", sent(module));
        assertEquals("Saved Lift Memory 2", ShadowToast.getTextOfLatestToast());
        press(lift.findViewById(R.id.liftMem2Button), 200);
        assertEquals("55 12 47", sent(module));

        press(lift.findViewById(R.id.liftSetMemButton), 200);
        press(lift.findViewById(R.id.liftMem3Button), 200);
        assertEquals("55 23 76", sent(module));
        assertEquals("Saved Lift Memory 3", ShadowToast.getTextOfLatestToast());
        press(lift.findViewById(R.id.liftMem3Button), 200);
        assertEquals("55 13 46", sent(module));
    }

    @Test
    public void menuButtonAndLeftFlingOpenScreens() throws Exception {
        // The menu button opens menuActivity. With a module connected, a leftward fling opens
        // massageActivity.
        lift.findViewById(R.id.liftMenu).performClick();
        assertEquals(menuActivity.class.getName(), shadowOf(lift).getNextStartedActivity().getComponent().getClassName());
        connect(module);
        fling(lift.findViewById(R.id.mainView), -300);
        assertEquals(massageActivity.class.getName(), shadowOf(lift).getNextStartedActivity().getComponent().getClassName());
    }
}
