/*
 * Shows and edits the twenty triggers of one device over a BLE connection made through a bound
 * service. Connection events and read results arrive as broadcasts. After discovery the activity
 * reads the power level, then reads the trigger characteristic again and again, decoding one
 * trigger per reply, until all twenty are known; it then shows the list and writes the current
 * time to the clock characteristic. Changes from the power bar, the toggle, a row switch or the
 * trigger editor are encoded and written back.
 */
package com.norlatec.bluetimer;

import android.app.ListActivity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;

public class MainActivity extends ListActivity {
    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Set once the bound service connects; onResume reconnects only when it is already set, since
     * the first connect is made in onServiceConnected.
     */
    private BluetoothLeService bleService;
    /**
     * Filled by initCharacteristics after each service discovery; sendPowerLevel and sendTrigger
     * skip writing while theirs is null.
     */
    private BluetoothGattCharacteristic triggerCharacteristic;
    private BluetoothGattCharacteristic clockCharacteristic;
    private BluetoothGattCharacteristic powerCharacteristic;

    private String deviceName;
    private String deviceAddress;

    /**
     * Set and cleared by the connection broadcasts; both send methods return early while it is
     * false.
     */
    private boolean connected = false;
    /**
     * Counts distinct trigger indexes decoded since the last disconnect; reaching 20 ends the read
     * chain in handleData.
     */
    private int receivedCount = 0;              // indicate the number of received trigger from leaf.

    private SeekBar powerBar;
    /**
     * Last level set from the toggle, the bar or a read; it is kept in step with powerBar.
     */
    private int powerLevel = 0;                 // current power level

    private TriggerAdapter adapter;
    /**
     * clickedView and selectedTrigger are stored in onListItemClick so onActivityResult knows
     * which row and trigger the editor's result belongs to.
     */
    private View clickedView;

    private Trigger selectedTrigger;            // the trigger user selected.

    /*
     * member class to define a trigger item
     * index         - the trigger's index defined on leaf
     * hour          - the hour of the specific trigger
     * minute        - the minute of the specific trigger
     * power         - the power level of the specific trigger
     * days          - the week days that trigger will be applied.
     * enabled       - tell whether the specific trigger is enabled.
     * received      - tell whether the trigger has been received from leaf.
     */
    public class Trigger {
        int index;
        /**
         * hour runs 0 to 23 here; on the wire it is split into a 12-hour time in seconds plus a PM
         * bit, as handleData and sendTrigger show.
         */
        int hour;
        int minute;
        /**
         * power is a percentage; decoded values above 100 are clamped, and 0 and 100 get their own
         * labels in updateRow.
         */
        int power;
        /**
         * days holds one bit per weekday, 0x01 for Monday up to 0x40 for Sunday, as updateRow,
         * onListItemClick and onActivityResult read it.
         */
        int days;

        boolean enabled;
        /**
         * Marks that this index has been decoded since the last disconnect, so a repeated reply is
         * not counted twice.
         */
        boolean received;
    };

    /*
     * Holds the views of a trigger row.
     */
    static class ViewHolder {
        TextView timeText;
        TextView weekDayText;
        Switch enableSwitch;
    }

    /*
     * Trigger List Adapter to bind the listview, stores the info. of the triggers.
     */
    public class TriggerAdapter extends BaseAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        /**
         * Fixed at 20 slots indexed by trigger index; handleData and clearTriggers also assume
         * exactly 20.
         */
        private Trigger[] triggers = new Trigger[20];

        public TriggerAdapter() {
            for (int i = 0; i < 20; i++) {
                triggers[i] = new Trigger();
                triggers[i].index = i;
                triggers[i].enabled = false;
                // hour starts at the index, so the rows show distinct times until real values are
                // read.
                triggers[i].hour = i;
                triggers[i].minute = 0;
                triggers[i].power = 0;
                triggers[i].days = 0;
                triggers[i].received = false;
            }
        }

        @Override
        public int getCount() {
            return 20;
        }

        @Override
        public Object getItem(int position) {
            return triggers[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listitem_trigger, null);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
                viewHolder.weekDayText = (TextView) convertView.findViewById(R.id.week_day);
                viewHolder.enableSwitch = (Switch) convertView.findViewById(R.id.on_off);

                convertView.setTag(viewHolder);

                // The listener is attached once per new view and finds its trigger through the
                // switch's tag, which updateRow resets each time the row is bound to another
                // position.
                viewHolder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Trigger trigger = (Trigger) buttonView.getTag();
                        // updateRow sets the tag before calling setChecked, so a check change it
                        // causes sees enabled already equal and sends nothing; only a user toggle
                        // reaches sendTrigger.
                        if (trigger.enabled != isChecked) {
                            trigger.enabled = isChecked;
                            sendTrigger(trigger);
                        }
                    }
                });
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Trigger item = triggers[position];
            updateRow(viewHolder, item);

            return convertView;
        }
    }

    /*
     * Utility function to send power level
     */
    private void sendPowerLevel(int power) {
        if (!connected || powerCharacteristic == null) return;
        byte[] value = new byte[1];
        value[0] = (byte) (power & 0x7F);

        powerCharacteristic.setValue(value);
        bleService.writeCharacteristic(powerCharacteristic);
    }

    /*
     * Android Listener for LEAF service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BluetoothLeService.LocalBinder)iBinder).getService();
            // Binding is requested in onCreate, but the service is only available here, so the
            // first connect to deviceAddress happens in this callback.
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    /*
     * Android Listener for GATT messages.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // These action strings must match makeIntentFilter, or the broadcast never reaches
            // this receiver.
            if ("com.norlatec.bluetimer.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                showStatus(R.string.connected);
                invalidateOptionsMenu();
            } else if ("com.norlatec.bluetimer.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                // Nulling these makes sendPowerLevel and sendTrigger return early until services
                // are discovered again. bleService stays bound, so onResume can connect again.
                triggerCharacteristic = null;
                clockCharacteristic = null;
                powerCharacteristic = null;

                showStatus(R.string.disconnected);
                invalidateOptionsMenu();
                // Resets the count and the received flags, and detaches the list. The adapter field
                // still holds its triggers, and the list comes back once all 20 are read again.
                clearTriggers();
            } else if ("com.norlatec.bluetimer.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Starts the read chain: power first, then the triggers one by one.
                initCharacteristics();
            } else if ("com.norlatec.bluetimer.ACTION_DATA_AVAILABLE".equals(action)) {
                handleData(intent);
            }
        }
    };

    /*
     * function to handle the data received from LEAF
     */
    private void handleData(Intent intent) {
        // Type 1 carries the power level as an int and type 3 a trigger as a byte array; any other
        // type, including the default 0 when the extra is missing, is ignored.
        switch (intent.getIntExtra("com.norlatec.bluetimer.EXTRA_DATA_TYPE", 0)) {
            case 1:     // power level
                powerLevel = intent.getIntExtra("com.norlatec.bluetimer.EXTRA_DATA", 0);
                powerBar.setProgress(powerLevel);

                // Reading the trigger characteristic after the power reply continues the chain;
                // each trigger reply then asks for the next one.
                bleService.readCharacteristic(triggerCharacteristic);
                break;
            case 3:     // trigger
                final byte[] value = intent.getByteArrayExtra("com.norlatec.bluetimer.EXTRA_DATA");

                // Retreive the triggers
                if (value[0] < 20) {
                    Trigger trigger = (Trigger) adapter.getItem(value[0]);
                    // enable switch is the MSB, power level is the lower 7 bits.
                    trigger.enabled = (value[1] & 0x80) != 0x80;
                    trigger.power = value[1] & 0x7F;
                    if (trigger.power > 100) trigger.power = 100;

                    // week days and hours
                    trigger.days = value[2] >> 1;           // one byte for days.
                    // Byte 2 holds the days above a PM flag in bit 0, and bytes 3 and 4 hold
                    // seconds, low byte first, masked with 0xFF against sign extension. Example:
                    // {3, 0x32, 0x0B, 0x10, 0x0E} gives index 3, enabled, power 50, days 5 (Monday
                    // and Wednesday), PM set, and 0x0E10 = 3600 seconds, so hour 1 + 12 = 13 and
                    // minute 0.
                    trigger.minute = value[4] & 0xFF;
                    trigger.minute <<= 8;
                    trigger.minute += value[3] & 0xFF;      // 2 bytes for time in seconds

                    // The hour is taken modulo 12 before the PM bit adds 12, so the result stays
                    // within 0 to 23.
                    trigger.hour = trigger.minute / 3600;   // hour
                    trigger.hour %= 12;
                    if ((value[2] & 0x01) == 0x01) {
                        trigger.hour += 12;                 // P.M
                    }
                    // The seconds left within the hour become whole minutes; any remaining seconds
                    // are dropped.
                    trigger.minute %= 3600;
                    trigger.minute /= 60;

                    // Only a first reply for an index counts, so receivedCount reaches 20 only
                    // once every index has been seen.
                    if (!trigger.received) {
                        ++receivedCount;
                    }

                    trigger.received = true;
                    adapter.notifyDataSetChanged();

                    if (receivedCount < 20) {
                        bleService.readCharacteristic(triggerCharacteristic);
                    } else {
                        setListAdapter(adapter);    // shows the list again after a disconnect
                        // set clock
                        byte[] clock = new byte[3];

                        // The clock goes out as three bytes: seconds into the current 12-hour
                        // half, low byte first, then Calendar's day of week (Sunday 1 to Saturday
                        // 7) shifted left with the PM flag in bit 0. Example: Wednesday 3:00:10 PM
                        // gives 10810 = 0x2A3A seconds, so bytes 0x3A and 0x2A, then 4 << 1 | 1 =
                        // 0x09.
                        Calendar now = Calendar.getInstance();
                        int time = now.get(Calendar.HOUR) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
                        clock[0] = (byte)(time & 0xFF);
                        clock[1] = (byte)(time >> 8 & 0xFF);
                        clock[2] = (byte)(now.get(Calendar.DAY_OF_WEEK) & 0xFF);

                        clock[2] <<= 1;
                        if (now.get(Calendar.AM_PM) != 0) clock[2] |= 0x01;     // P.M.

                        clockCharacteristic.setValue(clock);
                        bleService.writeCharacteristic(clockCharacteristic);
                    }
                }
                break;
        }
    }

    /*
     * Function to update trigger
     */
    private void sendTrigger(Trigger trigger) {
        // Five bytes in the same layout handleData decodes: index, power with a disabled flag,
        // days with a PM bit, and seconds low and high. Like sendPowerLevel, it returns silently
        // while disconnected or before discovery has found the characteristic.
        if (!connected || triggerCharacteristic == null) return;
        // Example: index 3, enabled, power 50, days 5, 13:30 gives {3, 0x32, 0x0B, 0x18, 0x15};
        // the PM bit is set and hour becomes 1, so time is 3600 + 1800 = 5400 = 0x1518.
        byte[] value = new byte[5];

        value[0] = (byte)trigger.index;

        // the first byte is composed with enable and power level
        value[1] = (byte)trigger.power;
        if (!trigger.enabled) value[1] |= 0x80;     // enable bit is MSB

        // the second byte is composed with days of mon - sun.
        value[2] = (byte) (trigger.days & 0x7F);
        // Masking days to seven bits before this shift keeps them in bits 1 to 7, leaving bit 0
        // free for the PM flag.
        value[2] <<= 1;                             // shift left for AM/PM

        int hour =  trigger.hour;
        if (hour >= 12) {
            hour -= 12;
            value[2] |= 0x01;
        }

        // At most 11 * 3600 + 59 * 60 = 43140 seconds, which fits in the two bytes below.
        int time = hour * 3600 + trigger.minute * 60;
        value[3] = (byte)(time &0xFF);
        value[4] = (byte) (time >> 8 & 0xFF);
        triggerCharacteristic.setValue(value);
        bleService.writeCharacteristic(triggerCharacteristic);
    }

    /*
     * Set the string to display trigger info.
     */
    private void updateRow(ViewHolder viewHolder, Trigger trigger) {
        // Builds the day label from the days bits: all seven give every_day, none gives one_shot,
        // and otherwise the chosen day names are joined with commas from Monday on, so days 5
        // gives the monday string, a comma, then the wednesday string.
        String daysString = "";

        if ((trigger.days & 0x7F) == 0x7F) {
            daysString = getString(R.string.every_day);
        } else {
            if ((trigger.days & 0x7F) == 0x00) {
                daysString = getString(R.string.one_shot);
            } else {
                if ((trigger.days & 0x01) != 0) {
                    daysString += getString(R.string.monday) + ",";
                }

                if ((trigger.days & 0x02) != 0) {
                    daysString += getString(R.string.tuesday) + ",";
                }

                if ((trigger.days & 0x04) != 0) {
                    daysString += getString(R.string.wednesday) + ",";
                }

                if ((trigger.days & 0x08) != 0) {
                    daysString += getString(R.string.thursday) + ",";
                }

                if ((trigger.days & 0x10) != 0) {
                    daysString += getString(R.string.friday) + ",";
                }

                if ((trigger.days & 0x20) != 0) {
                    daysString += getString(R.string.saturday) + ",";
                }

                if ((trigger.days & 0x40) != 0) {
                    daysString += getString(R.string.sunday) + ",";
                }

                // Drops the trailing comma; this branch always has at least one day set, so the
                // string is never empty here.
                daysString = daysString.substring(0, daysString.length() - 1);
            }
        }

        viewHolder.weekDayText.setText(daysString);

        // The same variable is reused for the time label, e.g. 13:05--(50%), with 0 and 100 shown
        // as fully off and fully on.
        if (trigger.power == 0) {
            daysString = String.format("%02d:%02d--(%s)", trigger.hour, trigger.minute, getString(R.string.fully_off));
        } else if (trigger.power == 100) {
            daysString = String.format("%02d:%02d--(%s)", trigger.hour, trigger.minute, getString(R.string.fully_on));
        } else {
            daysString = String.format("%02d:%02d--(%d%%)", trigger.hour, trigger.minute, trigger.power);
        }
        viewHolder.timeText.setText(daysString);
        // The tag must be set before setChecked so the switch listener sees this trigger, not the
        // one a recycled row showed before.
        viewHolder.enableSwitch.setTag(trigger);
        viewHolder.enableSwitch.setChecked(trigger.enabled);
    }

    /*
     * Initialize the characteristics for BLE service.
     */
    private void initCharacteristics() {
        // Runs on each services-discovered broadcast, restoring the characteristics a disconnect
        // cleared.
        BluetoothGattService service = bleService.getGattService(BluetoothLeService.SERVICE_UUID);
        triggerCharacteristic = service.getCharacteristic(BluetoothLeService.TRIGGER_UUID);
        clockCharacteristic = service.getCharacteristic(BluetoothLeService.CLOCK_UUID);
        powerCharacteristic = service.getCharacteristic(BluetoothLeService.POWER_UUID);

        // Only power is read here; its reply in handleData starts the trigger reads.
        bleService.readCharacteristic(powerCharacteristic);
    }

    /*
     * Set connection status
     */
    private void showStatus(int resId) {
        // Posted with runOnUiThread so the action bar is changed on the UI thread whichever thread
        // calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActionBar().setSubtitle(resId);
            }
        });

    }

    /*
     * Clear the trigger item of list view.
     */
    private void clearTriggers() {
        // Resetting every received flag lets the next 20 replies count again before the list is
        // shown.
        receivedCount = 0;
        for (int i = 0; i < 20; i++) ((Trigger) adapter.getItem(i)).received = false;
        setListAdapter(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Update the trigger here
                if (RESULT_OK == resultCode) {
                    // The row saved in onListItemClick is redrawn at once rather than waiting for
                    // the adapter to refresh.
                    ViewHolder viewHolder = (ViewHolder) clickedView.getTag();
                    selectedTrigger.enabled = data.getBooleanExtra("Enable", false);
                    // days is rebuilt from zero out of the seven flags, Monday 0x01 to Sunday
                    // 0x40, the reverse of onListItemClick.
                    selectedTrigger.days = 0;

                    if (data.getBooleanExtra("Monday", false)) selectedTrigger.days += 0x01;
                    if (data.getBooleanExtra("Tuesday", false)) selectedTrigger.days += 0x02;
                    if (data.getBooleanExtra("Wednesday", false)) selectedTrigger.days += 0x04;
                    if (data.getBooleanExtra("Thursday", false)) selectedTrigger.days += 0x08;
                    if (data.getBooleanExtra("Friday", false)) selectedTrigger.days += 0x10;
                    if (data.getBooleanExtra("Saturday", false)) selectedTrigger.days += 0x20;
                    if (data.getBooleanExtra("Sunday", false)) selectedTrigger.days += 0x40;

                    selectedTrigger.power = data.getIntExtra("PowerLevel", 0);
                    selectedTrigger.hour = data.getIntExtra("Hour", 12);
                    selectedTrigger.minute = data.getIntExtra("Minute", 0);

                    updateRow(viewHolder, selectedTrigger);
                    // Sent on every OK result; while disconnected sendTrigger writes nothing, but
                    // the local trigger keeps the edit.
                    sendTrigger(selectedTrigger);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The adapter is created before binding, so it exists before any broadcast handler reaches
        // it.
        adapter = new TriggerAdapter();
        setListAdapter(adapter);

        Intent intent = getIntent();
        // The address read here is used for every connect, both in onServiceConnected and in
        // onResume.
        deviceName = intent.getStringExtra("DEVICE_NAME");
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");

        getActionBar().setTitle(deviceName);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Bind the service.
        intent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connect follows in
        // onServiceConnected.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        powerBar = (SeekBar)findViewById(R.id.sbPower);
        ToggleButton tb = (ToggleButton)findViewById(R.id.on_off);
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The toggle only sends the two extremes, 100 when checked and 0 otherwise.
                powerLevel = b ? 100 : 0;
                powerBar.setProgress(powerLevel);
                sendPowerLevel(powerLevel);
            }
        });

        powerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sending only when the drag ends gives one write per gesture rather than one per
                // progress step.
                powerLevel = seekBar.getProgress();
                sendPowerLevel(powerLevel);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, TriggerActivity.class);

        // The trigger's fields go out as extras under the keys TriggerActivity reads and returns,
        // one boolean per day bit.
        Trigger trigger = (Trigger) adapter.getItem(position);
        intent.putExtra("Monday", (trigger.days & 0x01) != 0);
        intent.putExtra("Tuesday", (trigger.days & 0x02) != 0);
        intent.putExtra("Wednesday", (trigger.days & 0x04) != 0);
        intent.putExtra("Thursday", (trigger.days & 0x08) != 0);
        intent.putExtra("Friday", (trigger.days & 0x10) != 0);
        intent.putExtra("Saturday", (trigger.days & 0x20) != 0);
        intent.putExtra("Sunday", (trigger.days & 0x40) != 0);

        intent.putExtra("Enable", trigger.enabled);
        intent.putExtra("Hour", trigger.hour);
        intent.putExtra("Minute", trigger.minute);
        intent.putExtra("PowerLevel", trigger.power);

        clickedView = v;
        selectedTrigger = trigger;
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_scan:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norlatec.bluetimer.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.norlatec.bluetimer.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.norlatec.bluetimer.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.norlatec.bluetimer.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are not seen.
        registerReceiver(gattReceiver, makeIntentFilter());
        if (bleService != null) {
            final boolean result = bleService.connect(deviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(gattReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        bleService = null;
    }
}
