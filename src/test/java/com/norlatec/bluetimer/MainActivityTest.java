/*
 * Drives MainActivity end to end under Robolectric through Start.launch, which binds the real
 * BluetoothLeService and idles the main looper until the connect and read chain settles. Each test
 * seeds ShadowLeaf's static slots, power and clock, checks what the screen shows, then performs UI
 * actions and checks the bytes ShadowLeaf stored. Link changes are injected through the shadow of
 * the single gatt for Start.ADDRESS. The looper is then idled so the resulting broadcasts reach
 * the activity.
 */
package com.norlatec.bluetimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/**
 * The jobs of MainActivity, run as the app joins them: the real BluetoothLeService talking to the
 * leaf stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ShadowLeaf's fields are static and outlive a test, so each test starts from blank slots with
     * power 0 and no clock.
     */
    @Before
    public void blankLeaf() {
        ShadowLeaf.reset();
    }

    /**
     * Runs every queued main-looper task, including broadcasts and the connection that ShadowLeaf
     * posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each test launches once, and connect reuses its gatt for the same address, so the first gatt
     * is always the live one.
     */
    private static BluetoothGatt gatt() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Start.ADDRESS)).getBluetoothGatts().get(0);
    }

    @Test
    public void opensTheLeafAndLosesIt() {
        MainActivity activity = Start.launch().get();
        assertEquals(Start.NAME, activity.getActionBar().getTitle());
        assertEquals(activity.getString(R.string.connected), activity.getActionBar().getSubtitle());

        shadowOf(gatt()).notifyDisconnection(Start.ADDRESS);
        idle();
        assertEquals(activity.getString(R.string.disconnected), activity.getActionBar().getSubtitle());
        assertNull(activity.getListView().getAdapter());

        // Power is 0 when the link drops; a click while connected would write 100, so power still
        // being 0 shows nothing was sent.
        activity.findViewById(R.id.on_off).performClick();
        assertEquals(0, ShadowLeaf.power);
    }

    @Test
    public void readsTheLeafThenSetsItsClock() {
        ShadowLeaf.power = 55;
        // 15:25 is 3:25 PM: 12300 s = 0x300C, low byte first; Monday and Friday shifted past the PM bit.
        ShadowLeaf.slots[0] = new byte[] {0, 40, (byte) (0x11 << 1 | 1), 0x0C, 0x30};
        // Disabled, power 127, every day including Sunday in the byte's top bit.
        ShadowLeaf.slots[1] = new byte[] {1, (byte) 0xFF, (byte) 0xFE, 0, 0};
        MainActivity activity = Start.launch().get();

        // In slot bytes, byte 1 holds the power in its low 7 bits and the disabled flag in its top
        // bit. Slot 1's 0xFF therefore means disabled at power 127, shown as Fully on. The blank
        // slot 2 is disabled at power 0 with no days, shown as Fully off and One shot.
        assertEquals(55, ((SeekBar) activity.findViewById(R.id.sbPower)).getProgress());
        ListView list = activity.getListView();
        String[][] rows = {
                {"15:25--(40%)", "Mon,Fri", "true"},
                {"00:00--(Fully on)", "Every day", "false"},
                {"00:00--(Fully off)", "One shot", "false"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.time));
            assertEquals(rows[i][1], text(row, R.id.week_day));
            assertEquals(rows[i][2], String.valueOf(((Switch) row.findViewById(R.id.on_off)).isChecked()));
        }

        byte[] clock = ShadowLeaf.clock;
        Calendar now = Calendar.getInstance();
        // Both sides count half-days from Calendar's DAY_OF_WEEK (Sunday = 1) times two plus
        // AM_PM, then seconds into the 12-hour half. For example, Tuesday at 3:00:00 PM gives
        // (3*2+1)*43200 + 3*3600 = 313200.
        long want = ((now.get(Calendar.DAY_OF_WEEK) * 2L + now.get(Calendar.AM_PM)) * 43200)
                + now.get(Calendar.HOUR) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        // Byte 2 holds day*2 plus the PM bit, and bytes 0 and 1 hold up to 43199 seconds, low byte
        // first.
        long got = (clock[2] & 0xFF) * 43200L + ((clock[0] & 0xFF) | (clock[1] & 0xFF) << 8);
        // floorMod over 14 half-days lets up to 9 seconds pass after the write, even across the
        // week's wrap.
        assertTrue("clock " + got + " vs " + want, Math.floorMod(want - got, 14 * 43200) < 10);
    }

    @Test
    public void writesMasterPower() {
        MainActivity activity = Start.launch().get();
        SeekBar bar = activity.findViewById(R.id.sbPower);
        // Moving the bar writes nothing; only releasing it sends the value.
        bar.setProgress(30);
        assertEquals(0, ShadowLeaf.power);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(30, ShadowLeaf.power);

        View toggle = activity.findViewById(R.id.on_off);
        // From 30, the first click turns fully on and moves the bar to 100; the second turns off.
        toggle.performClick();
        assertEquals(100, ShadowLeaf.power);
        assertEquals(100, bar.getProgress());
        toggle.performClick();
        assertEquals(0, ShadowLeaf.power);
    }

    @Test
    public void rowSwitchWritesItsTriggerAndRefreshWritesNothing() {
        ShadowLeaf.slots[1] = new byte[] {1, 20, 2, 0, 0};
        MainActivity activity = Start.launch().get();
        // On a screen just opened, before its leaf is found, a switch writes nothing.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class, activity.getIntent());
        new Handler(Looper.getMainLooper()).post(() ->
                early.get().getListAdapter().getView(0, null, null).findViewById(R.id.on_off).performClick());
        early.setup();
        // Slot 0 still holds its blank bytes, so the early click wrote nothing.
        assertArrayEquals(new byte[] {0, (byte) 0x80, 0, 0, 0}, ShadowLeaf.slots[0]);
        ListView list = activity.getListView();
        // Clicking on the connected screen enables slot 0 by clearing the top bit of byte 1.
        list.getChildAt(0).findViewById(R.id.on_off).performClick();
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, ShadowLeaf.slots[0]);

        // Rebinding row 2's view to the enabled slot 1, and back to slot 2, only shows them.
        byte[] marked = {9, 9, 9, 9, 9};
        // ShadowLeaf stores a clone on every trigger write, so these arrays are only still the
        // same objects if nothing was written.
        ShadowLeaf.slots[0] = marked;
        ShadowLeaf.slots[1] = marked;
        // Reuses row 2's view for slot 1 and then for slot 2, so each bind flips the switch's
        // checked state.
        View row = list.getAdapter().getView(1, list.getChildAt(2), list);
        list.getAdapter().getView(2, row, list);
        assertTrue(ShadowLeaf.slots[0] == marked && ShadowLeaf.slots[1] == marked);
    }

    @Test
    public void editsATriggerOrCancels() {
        MainActivity activity = Start.launch().get();
        ListView list = activity.getListView();
        View row = list.getChildAt(2);
        ShadowActivity shadow = shadowOf(activity);

        // A cancelled edit leaves both the row and slot 2 as they were.
        list.performItemClick(row, 2, 2);
        Intent request = shadow.getNextStartedActivity();
        ActivityController<TriggerActivity> editor = Robolectric.buildActivity(TriggerActivity.class, request).setup();
        editor.get().findViewById(R.id.btCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultCode());
        shadow.receiveResult(request, Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultIntent());
        assertEquals("One shot", text(row, R.id.week_day));
        assertArrayEquals(new byte[] {2, (byte) 0x80, 0, 0, 0}, ShadowLeaf.slots[2]);

        list.performItemClick(row, 2, 2);
        request = shadow.getNextStartedActivity();
        editor = Robolectric.buildActivity(TriggerActivity.class, request).setup();
        TriggerActivity edit = editor.get();
        edit.findViewById(R.id.tbSun).performClick();
        edit.findViewById(R.id.tbTue).performClick();
        TimePicker picker = edit.findViewById(R.id.timePicker);
        picker.setCurrentHour(13);
        picker.setCurrentMinute(5);
        ((SeekBar) edit.findViewById(R.id.seekBar)).setProgress(75);
        edit.findViewById(R.id.btOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadow.receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        assertEquals("13:05--(75%)", text(row, R.id.time));
        // Days are listed Monday first, so Sunday comes last.
        assertEquals("Tue,Sun", text(row, R.id.week_day));
        // Still disabled (MSB), Tuesday and Sunday shifted past the PM bit, 1:05 PM = 3900 s = 0x0F3C.
        assertArrayEquals(new byte[] {2, (byte) (0x80 | 75), (byte) (0x42 << 1 | 1), 0x3C, 0x0F}, ShadowLeaf.slots[2]);
    }

    @Test
    public void connectsAgainWhenBackInFront() {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        // Set after launch, so the bar only shows 70 if resuming reads the power again.
        ShadowLeaf.power = 70;
        controller.pause().resume();
        idle();
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.sbPower)).getProgress());
        Intent data = new Intent("com.norlatec.bluetimer.ACTION_DATA_AVAILABLE");
        // Exactly one receiver after the pause and resume: it was unregistered and registered
        // again, not doubled.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(data).size());

        // The link drops and comes back: all 20 slots are read again and shown, and the clock is set.
        shadowOf(gatt()).notifyDisconnection(Start.ADDRESS);
        idle();
        // Clearing the clock makes the later assertNotNull prove a fresh clock write.
        ShadowLeaf.clock = null;
        // The first 20 reads wrapped nextSlot back to 0, so the fourth read of the new chain
        // returns this enabled slot at power 100.
        ShadowLeaf.slots[3] = new byte[] {3, 100, 0, 0, 0};
        shadowOf(gatt()).notifyConnection(Start.ADDRESS);
        // Bounded, as a read chain that never ends would never let idle() return.
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        View row = activity.getListAdapter().getView(3, null, activity.getListView());
        assertEquals("00:00--(Fully on)", text(row, R.id.time));
        assertNotNull(ShadowLeaf.clock);

        // Lost again, then back in front: onResume connects through the service it still holds.
        shadowOf(gatt()).notifyDisconnection(Start.ADDRESS);
        idle();
        // The service kept its gatt for this address, so onResume's connect calls gatt.connect(),
        // and ShadowLeaf posts the connection.
        controller.pause().resume();
        idle();
        assertEquals(activity.getString(R.string.connected), activity.getActionBar().getSubtitle());
    }
}
