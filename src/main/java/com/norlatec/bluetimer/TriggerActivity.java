/*
 * Edits one trigger in a form: the extras it is started with fill a switch, seven day toggles, a
 * time picker and a power bar. OK returns the same keys, read back from those controls, with
 * RESULT_OK, while Cancel returns RESULT_CANCELED with no data. Key names and defaults (hour 12,
 * minute 0, power 0) must stay in step with MainActivity's onListItemClick and onActivityResult.
 */
package com.norlatec.bluetimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class TriggerActivity extends Activity {
    /**
     * These fields hold the values passed in and are overwritten from the controls when OK is
     * pressed.
     */
    private boolean enabled;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    /**
     * Unlike the other fields, powerLevel is updated live by the seek bar listener, and OK sends
     * it as it stands.
     */
    private int powerLevel;                 // seek from 0 - 100
    private int hour;
    private int minute;

    /**
     * Appends the level to the open_level string: 0 and 100 use the fully_off and fully_on
     * strings, other values a percentage, so 40 gives open_level followed by (40%).
     */
    public void updateOpenLevelText() {
        String text = getString(R.string.open_level);
        if (powerLevel == 0) {
            text += "(" + getString(R.string.fully_off) + ")";
        } else if (powerLevel == 100) {
            text += "(" + getString(R.string.fully_on) + ")";
        } else {
            // The %% in the pattern prints a literal percent sign after the number.
            text = String.format(text + "(%d%%)", powerLevel);
        }
        TextView txtOpen = (TextView)findViewById(R.id.txtOpen);
        txtOpen.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger);

        Intent intent = getIntent();
        enabled = intent.getBooleanExtra("Enable", false);
        monday = intent.getBooleanExtra("Monday", false);
        tuesday = intent.getBooleanExtra("Tuesday", false);
        wednesday = intent.getBooleanExtra("Wednesday", false);
        thursday = intent.getBooleanExtra("Thursday", false);
        friday = intent.getBooleanExtra("Friday", false);
        saturday = intent.getBooleanExtra("Saturday", false);
        sunday = intent.getBooleanExtra("Sunday", false);
        powerLevel = intent.getIntExtra("PowerLevel", 0);
        hour = intent.getIntExtra("Hour", 12);
        minute = intent.getIntExtra("Minute", 0);

        ((Switch) findViewById(R.id.swEnable)).setChecked(enabled);
        ((ToggleButton) findViewById(R.id.tbMon)).setChecked(monday);
        ((ToggleButton) findViewById(R.id.tbTue)).setChecked(tuesday);
        ((ToggleButton) findViewById(R.id.tbWed)).setChecked(wednesday);
        ((ToggleButton) findViewById(R.id.tbThu)).setChecked(thursday);
        ((ToggleButton) findViewById(R.id.tbFri)).setChecked(friday);
        ((ToggleButton) findViewById(R.id.tbSat)).setChecked(saturday);
        ((ToggleButton) findViewById(R.id.tbSun)).setChecked(sunday);

        final TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
        // setCurrentHour takes 0 to 23, the same range MainActivity keeps in a trigger's hour.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        // Called once here because setProgress below runs before the listener is attached and so
        // updates no text.
        updateOpenLevelText();

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setProgress(powerLevel);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Fires for user drags and for changes made in code alike, keeping powerLevel and
                // its label in step.
                powerLevel = i;
                updateOpenLevelText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button btn = (Button)findViewById(R.id.btCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result intent is set, and MainActivity acts only on RESULT_OK.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        btn = (Button)findViewById(R.id.btOk);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enabled = ((Switch) findViewById(R.id.swEnable)).isChecked();
                monday = ((ToggleButton) findViewById(R.id.tbMon)).isChecked();
                tuesday = ((ToggleButton) findViewById(R.id.tbTue)).isChecked();
                wednesday = ((ToggleButton) findViewById(R.id.tbWed)).isChecked();
                thursday = ((ToggleButton) findViewById(R.id.tbThu)).isChecked();
                friday = ((ToggleButton) findViewById(R.id.tbFri)).isChecked();
                saturday = ((ToggleButton) findViewById(R.id.tbSat)).isChecked();
                sunday = ((ToggleButton) findViewById(R.id.tbSun)).isChecked();

                // getCurrentHour returns 0 to 23, which MainActivity stores as it is.
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();

                // The same keys onCreate reads, so MainActivity can pass them straight back on the
                // next edit.
                Intent intent = new Intent();
                intent.putExtra("Enable", enabled);
                intent.putExtra("Monday", monday);
                intent.putExtra("Tuesday", tuesday);
                intent.putExtra("Wednesday", wednesday);
                intent.putExtra("Thursday", thursday);
                intent.putExtra("Friday", friday);
                intent.putExtra("Saturday", saturday);
                intent.putExtra("Sunday", sunday);
                intent.putExtra("PowerLevel", powerLevel);
                intent.putExtra("Hour", hour);
                intent.putExtra("Minute", minute);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
