package com.norlatec.bluetimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, run with `mvn -B test -Dtest=Start`. Robolectric is the host; this does the host's
 * part and no more: it hands bindService the real BluetoothLeService, launches MainActivity at the
 * leaf (the stand-in ShadowLeaf), runs the main looper through the connect and read chain, prints
 * what the screen shows and the clock the leaf holds, and saves the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static final String NAME = "Leaf";
    public static final String ADDRESS = "00:11:22:33:44:55";

    /** Binds the real service and launches MainActivity as a scanner would, then runs the looper. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("DEVICE_NAME", NAME)
                .putExtra("DEVICE_ADDRESS", ADDRESS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        System.out.println("title:  " + activity.getActionBar().getTitle());
        System.out.println("status: " + activity.getActionBar().getSubtitle());
        System.out.println("power:  " + ((SeekBar) activity.findViewById(R.id.sbPower)).getProgress());
        ListView list = activity.getListView();
        for (int i = 0; i < 20 && list.getAdapter() != null; i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.printf("row %2d: %-22s %-28s %s%n", i,
                    ((TextView) row.findViewById(R.id.time)).getText(),
                    ((TextView) row.findViewById(R.id.week_day)).getText(),
                    ((Switch) row.findViewById(R.id.on_off)).isChecked() ? "on" : "off");
        }
        byte[] clock = ShadowLeaf.clock;
        if (clock == null) {
            System.out.println("leaf clock: not set");
        } else {
            int seconds = (clock[0] & 0xFF) | (clock[1] & 0xFF) << 8;
            System.out.printf("leaf clock: %02X %02X %02X = day of week %d, %02d:%02d:%02d%n",
                    clock[0], clock[1], clock[2], (clock[2] & 0xFF) >> 1,
                    seconds / 3600 + ((clock[2] & 1) == 1 ? 12 : 0), seconds / 60 % 60, seconds % 60);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }
}
