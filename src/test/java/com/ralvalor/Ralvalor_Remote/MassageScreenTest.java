/*
 * Runs the massage screen with a connected module and checks, in one pass, the commands its
 * buttons send, the menu button, the connection label and closing the screen by a fling.
 */
package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MassageScreenTest {
    @Test
    public void massageButtonsSendTheirCommands() throws Exception {
        RalvalorPLCProtocol service = startServiceWithConnectedModule();
        RalvalorBedHandler module = module(service);
        ActivityController<massageActivity> controller = Robolectric.buildActivity(massageActivity.class).setup();
        massageActivity massage = controller.get();
        ShadowLooper.idleMainLooper();

        // Held buttons send their command and then 55 00 55 on release or cancel. massageOne sends
        // the stopMassage bytes and then its own command. massageFull sends two value commands
        // that both carry 10 (0x0A).
        press(massage.findViewById(R.id.massageHeadUp), 200);
        assertEquals("55 31 64 55 00 55", sent(module));
        press(massage.findViewById(R.id.massageFootUp), 200, MotionEvent.ACTION_CANCEL);
        assertEquals("55 32 67 55 00 55", sent(module));
        press(massage.findViewById(R.id.massageOne), 200);
        assertEquals("55 35 60 55 41 14", sent(module));
        press(massage.findViewById(R.id.massageFull), 200);
        assertEquals("55 54 0A 0B 55 53 0A 0C", sent(module));

        massage.findViewById(R.id.massageMenu).performClick();
        assertEquals(menuActivity.class.getName(), shadowOf(massage).getNextStartedActivity().getComponent().getClassName());

        // The label follows disconnect and reconnect while the screen is open.
        TextView status = massage.findViewById(R.id.massageConnectionStatus);
        module.disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals("Not Connected", status.getText().toString());
        connect(module);
        assertEquals("Connected", status.getText().toString());

        // A rightward fling finishes the screen. After destroy, a disconnect no longer reaches the
        // label, so the screen must stop listening once it is destroyed.
        fling(massage.findViewById(R.id.massageView), 300);
        assertTrue(massage.isFinishing());
        controller.destroy();
        module.disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals("a closed screen no longer hears the service", "Connected", status.getText().toString());
    }
}
