/*
 * Checks that each menu button starts its screen and that Back finishes both the menu and the
 * customer support screen.
 */
package com.ralvalor.Ralvalor_Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {
    /**
     * Clicks the button and compares the class of the next started activity with the expected
     * screen, without running that screen.
     */
    private static void assertOpens(Activity from, int button, Class<?> screen) {
        from.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        menuActivity menu = Robolectric.buildActivity(menuActivity.class).setup().get();
        assertOpens(menu, R.id.menuSetup, DeviceScanActivity.class);
        assertOpens(menu, R.id.menuSetAlarmButton, alarmActivity.class);
        assertOpens(menu, R.id.menuNightlight, nightlightActivity.class);
        assertOpens(menu, R.id.menuCustomerSupport, CustomerServiceActivity.class);
        menu.findViewById(R.id.MenuBackButton).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void customerSupportBackReturns() {
        CustomerServiceActivity support = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        support.findViewById(R.id.CSBackbutton).performClick();
        assertTrue(support.isFinishing());
    }
}
