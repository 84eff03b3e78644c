/*
 * Drives the alarm screen and its AlarmProcessor service under Robolectric. It checks value
 * limits, stored preferences, the daily AlarmManager entry and the bytes a bed module receives
 * when the alarm fires. Each test opens a fresh screen in openAlarmScreen, and the helpers click
 * views by id and answer the time picker through BedModules.chooseTime. Tests that need a bed
 * start the service with one connected classic module first, so that everything sent later can be
 * read back as hex with sent.
 */
package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Kept so that a test can recreate the screen, as a rotation does, and read alarm again from
     * it.
     */
    private ActivityController<alarmActivity> controller;
    private alarmActivity alarm;

    @Before
    public void openAlarmScreen() {
        controller = Robolectric.buildActivity(alarmActivity.class).setup();
        alarm = controller.get();
    }

    private String text(int id) {
        return ((TextView) alarm.findViewById(id)).getText().toString();
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) alarm.findViewById(id).performClick();
    }

    /**
     * chooseTime answers the latest dialog, so the click that opens the picker has to come first.
     */
    private void pick(int id, int hour, int minute) {
        click(id, 1);
        chooseTime(hour, minute);
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf(alarm.getSystemService(AlarmManager.class));
    }

    @Test
    public void valuesStayWithinTheirBoundsAndAreStored() {
        // The defaults are a lift head of 25 and an auto time of five minutes. The clicks below
        // overshoot on purpose: lift values stop at 100 and 0, and massage values stop at 1 and
        // 10.
        assertEquals("25", text(R.id.alarmLiftHeadValue));
        assertEquals("5min,  0s", text(R.id.autoTime));
        click(R.id.alarmLiftHeadPlusButton, 80);
        assertEquals("100", text(R.id.alarmLiftHeadValue));
        click(R.id.alarmLiftFootMinusButton, 12);
        assertEquals("0", text(R.id.alarmLiftFootValue));
        click(R.id.alarmMassageHeadMinusButton, 6);
        assertEquals("1", text(R.id.alarmMassageHeadValue));
        click(R.id.alarmMassageFootPlusButton, 6);
        assertEquals("10", text(R.id.alarmMassageFootValue));
        click(R.id.alarmLiftHeadswitch, 1);
        click(R.id.alarmMassageFootSwitch, 1);
        assertEquals("100", alarm.getPreference("LiftHeadValue", ""));
        assertEquals("Off", alarm.getPreference("SetLiftHead", ""));
        assertEquals("On", alarm.getPreference("SetMassFoot", ""));

        // The picker is opened before recreate and answered after it, so the new screen must still
        // hold a working dialog and write the choice to its own views and preferences.
        click(R.id.autoTime, 1);
        alarm = controller.recreate().get();
        chooseTime(2, 30);
        assertEquals("the picker survives a rotation", "2min, 30s", text(R.id.autoTime));
        assertEquals("2", alarm.getPreference("AutoMinutes", ""));
        assertEquals("30", alarm.getPreference("AutoSeconds", ""));
    }

    @Test
    public void switchingTheAlarmOnSchedulesItDailyAtThePickedTime() {
        // 15:30 is shown and stored in 12-hour form, as hour 3 with PM.
        pick(R.id.alarmTime, 15, 30);
        assertEquals("3:30 PM", text(R.id.alarmTime));
        assertEquals("3", alarm.getPreference("AlarmHour", ""));
        assertEquals("PM", alarm.getPreference("AlarmAMPM", ""));

        // Switching on registers an RTC_WAKEUP alarm that repeats every INTERVAL_DAY at the picked
        // time with the seconds zeroed, and switching off removes it.
        click(R.id.alarmswitch, 1);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.triggerAtTime);
        assertEquals(15, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));

        click(R.id.alarmswitch, 1);
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmRunsTheBedThenTurnsItOffAndStops() throws Exception {
        // Lift head is on by default, so three settings take part once massage head and lift foot
        // are switched on, and autoswitch adds an end after the five-minute auto time.
        RalvalorBedHandler module = module(startServiceWithConnectedModule());
        click(R.id.alarmMassageHeadSwitch, 1);
        click(R.id.alarmLiftFootswitch, 1);
        click(R.id.autoswitch, 1);
        click(R.id.alarmswitch, 1);

        // Sending the PendingIntent only requests AlarmProcessor, so the test builds that service
        // itself from the started intent.
        alarmManager().getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(AlarmProcessor.class.getName(), started.getComponent().getClassName());
        ServiceController<AlarmProcessor> processor = Robolectric.buildService(AlarmProcessor.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The traced timeline is as follows. Massage head value 5 is sent at once, and head
        // position 0x19 (25) two seconds later. Nothing is sent for 29 seconds, then foot position
        // 0x0A comes. Within five more minutes two commands end with the stopMassage bytes, and
        // the service stops itself.
        assertEquals("55 53 05 03", sent(module));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("55 51 19 1D", sent(module));
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals("", sent(module));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("55 52 0A 0D", sent(module));
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals("55 05 50 55 35 60", sent(module));
        assertTrue(shadowOf(processor.get()).isStoppedBySelf());
    }

    @Test
    public void alarmThatIsOffSendsNothing() throws Exception {
        // With no switch on, ten minutes pass without a byte reaching the module.
        RalvalorBedHandler module = module(startServiceWithConnectedModule());
        ServiceController<AlarmProcessor> processor = Robolectric.buildService(AlarmProcessor.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertEquals("", sent(module));
        // As on Android, unbinding a connection that was never bound throws.
        shadowOf(app()).setUnbindServiceShouldThrowIllegalArgument(true);
        // destroy has to finish without throwing here.
        processor.destroy();
    }

    @Test
    public void dataBundleHoldsOnlyEnabledSettings() {
        // A new AlarmData has lift head on at 0x19 (25). Turning massage foot on adds its value 5,
        // and settings that are off get no key, so there are exactly two entries.
        AlarmData data = new AlarmData();
        data.massFootOn = true;
        Bundle bundle = data.getDataBundle();
        assertEquals(2, bundle.size());
        assertEquals(0x19, bundle.getByte(AlarmData.liftHeadKey));
        assertEquals(5, bundle.getByte(AlarmData.massFootKey));
    }
}
