/*
 * Checks that TriggerActivity shows the trigger passed in its launch extras: Enable, one boolean
 * per day name, Hour, Minute and PowerLevel. It also checks that after edits and OK it returns the
 * same keys, with the edited values, in a RESULT_OK intent.
 */
package com.norlatec.bluetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TriggerActivityTest {
    /**
     * DAYS and TOGGLES share the order Monday to Sunday. Each day name is used as its extra key
     * and as the assertion message, and its first three letters are the expected button text.
     */
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final int[] TOGGLES = {R.id.tbMon, R.id.tbTue, R.id.tbWed, R.id.tbThu, R.id.tbFri, R.id.tbSat, R.id.tbSun};

    @Test
    public void showsTheTriggerAndReturnsItsEdits() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TriggerActivity.class)
                .putExtra("Enable", true).putExtra("Wednesday", true).putExtra("Saturday", true)
                .putExtra("Hour", 21).putExtra("Minute", 45).putExtra("PowerLevel", 0);
        TriggerActivity activity = Robolectric.buildActivity(TriggerActivity.class, intent).setup().get();

        assertTrue(((CompoundButton) activity.findViewById(R.id.swEnable)).isChecked());
        for (int i = 0; i < 7; i++) {
            CompoundButton day = activity.findViewById(TOGGLES[i]);
            // Only Wednesday (index 2) and Saturday (index 5) were passed in.
            assertEquals(DAYS[i], i == 2 || i == 5, day.isChecked());
            assertEquals(DAYS[i].substring(0, 3), day.getText().toString());
        }
        TimePicker picker = activity.findViewById(R.id.timePicker);
        assertEquals(21, (int) picker.getCurrentHour());
        assertEquals(45, (int) picker.getCurrentMinute());
        TextView label = activity.findViewById(R.id.txtOpen);
        // Power 0 shows Fully off, 100 shows Fully on, and other values show a percentage.
        assertEquals("Open level(Fully off)", label.getText().toString());
        SeekBar bar = activity.findViewById(R.id.seekBar);
        bar.setProgress(100);
        assertEquals("Open level(Fully on)", label.getText().toString());
        bar.setProgress(33);
        assertEquals("Open level(33%)", label.getText().toString());

        // The clicks turn Enable off, Wednesday off and Monday on, leaving Monday and Saturday.
        // The time stays untouched, and power keeps the last progress, 33.
        activity.findViewById(R.id.swEnable).performClick();
        activity.findViewById(R.id.tbWed).performClick();
        activity.findViewById(R.id.tbMon).performClick();
        activity.findViewById(R.id.btOk).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default of true makes a false result prove the extra was written.
        assertFalse(result.getBooleanExtra("Enable", true));
        for (int i = 0; i < 7; i++) {
            assertEquals(DAYS[i], i == 0 || i == 5, result.getBooleanExtra(DAYS[i], false));
        }
        assertEquals(21, result.getIntExtra("Hour", 0));
        assertEquals(45, result.getIntExtra("Minute", 0));
        assertEquals(33, result.getIntExtra("PowerLevel", 0));
    }
}
