/*
 * Drives the nightlight screen with a connected module and checks the brightness and timeout
 * commands, the bulb image, and the timeout picker across a recreate.
 */
package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NightlightTest {
    @Test
    public void brightnessAndTimeoutReachTheBed() throws Exception {
        RalvalorBedHandler module = module(startServiceWithConnectedModule());
        ActivityController<nightlightActivity> controller = Robolectric.buildActivity(nightlightActivity.class).setup();
        nightlightActivity nightlight = controller.get();
        ShadowLooper.idleMainLooper();
        ImageView bulb = nightlight.findViewById(R.id.lightbulbImage);

        // Each brightness step sends the level command followed by 55 5F 00 00 while the timeout
        // is off. The bulb follows the level: two plus clicks give lightbulb02, and one minus
        // click brings back lightbulb01.
        nightlight.findViewById(R.id.brightnessPlusButton).performClick();
        nightlight.findViewById(R.id.brightnessPlusButton).performClick();
        assertEquals("55 5A 01 8D 55 5F 00 00 55 5A 02 87 55 5F 00 00", sent(module));
        assertEquals(R.drawable.lightbulb02, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        nightlight.findViewById(R.id.brightnessMinusButton).performClick();
        assertEquals("55 5A 01 8D 55 5F 00 00", sent(module));
        assertEquals(R.drawable.lightbulb01, shadowOf(bulb.getDrawable()).getCreatedFromResId());

        nightlight.findViewById(R.id.timeoutSwitch).performClick();
        assertEquals("55 5F 01 2C", sent(module));
        // The picker opened before recreate is answered on the new screen, which shows 01:30 and
        // sends the new timeout at once. Switching the timeout off sends 55 5F 00 00 again.
        nightlight.findViewById(R.id.nightlightTimeoutTime).performClick();
        nightlight = controller.recreate().get();
        chooseTime(1, 30);
        assertEquals("01:30", ((TextView) nightlight.findViewById(R.id.nightlightTimeoutTime)).getText().toString());
        assertEquals("55 5F 15 18", sent(module));
        nightlight.findViewById(R.id.timeoutSwitch).performClick();
        assertEquals("55 5F 00 00", sent(module));

        nightlight.findViewById(R.id.button).performClick();
        assertTrue(nightlight.isFinishing());
    }
}
