package com.alrovio.test3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 1, 4, 5 and 6: the ones that need no shop's server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheClockAndWhatWasSavedBefore() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("phone_number", Context.MODE_PRIVATE).edit()
                .putString("key_phone_number", "0912345678").commit();
        app.getSharedPreferences("serial_number", Context.MODE_PRIVATE).edit()
                .putString("key_serial_number", "saved1").commit();

        MainActivity activity = start();

        String now = new SimpleDateFormat("MM/dd HH:mm").format(new Date());
        String clock = ((TextView) activity.findViewById(R.id.time_label)).getText().toString();
        assertEquals(now, clock.substring(0, now.length()));
        assertEquals("0912345678", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        assertEquals("saved1", ((EditText) activity.findViewById(R.id.serial_num_input)).getText().toString());
    }
}
