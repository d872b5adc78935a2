/*
 * Checks the main screen's jobs that work with no order server reachable, plus the recommend
 * button's failure toast, all in one Robolectric JVM with nothing started beside it. Each test
 * builds a fresh activity through create, start and resume, drives it by clicking views, and reads
 * the result from views, Robolectric's toast shadow or the intents the activity started. The
 * browser-address checks and the shared polling come from ShopJobsTest's package-private helpers.
 * One test reaches a private inner task by reflection to feed it list text directly.
 */
package com.alrovio.test3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Jobs 1, 4, 5 and 6, which need no shop's server, and recommend when the shop can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so views and the clock are live when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheClockAndWhatWasSavedBefore() {
        Context app = RuntimeEnvironment.getApplication();
        // Written with commit() before the activity is built, so both values are already stored
        // when it starts and can appear in the two fields below.
        app.getSharedPreferences("phone_number", Context.MODE_PRIVATE).edit()
                .putString("key_phone_number", "0912345678").commit();
        app.getSharedPreferences("serial_number", Context.MODE_PRIVATE).edit()
                .putString("key_serial_number", "saved1").commit();

        SimpleDateFormat minute = new SimpleDateFormat("MM/dd HH:mm");
        // The minute is taken on both sides of setup, so the prefix check below still passes if
        // setup crosses a minute boundary.
        String before = minute.format(new Date());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String after = minute.format(new Date());

        String clock = ((TextView) activity.findViewById(R.id.time_label)).getText().toString();
        // The label carries seconds, so only its first eleven characters, the minute part, can be
        // compared.
        assertTrue(clock, clock.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d")
                && (clock.startsWith(before) || clock.startsWith(after)));
        assertEquals("0912345678", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        assertEquals("saved1", ((EditText) activity.findViewById(R.id.serial_num_input)).getText().toString());

        // After destroy, a still-running tick would overwrite the marker text within the two idled
        // seconds.
        controller.pause().stop().destroy();  // the clock stops with the screen
        TextView label = activity.findViewById(R.id.time_label);
        label.setText("stopped");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("stopped", label.getText().toString());
    }

    @Test
    public void mainSiteButtonOpensTheShop() throws Exception {
        // Passes only if the click starts an ACTION_VIEW intent with exactly this address.
        assertEquals("https://www.shop.example", ShopJobsTest.clickAndWaitForAddress(start(), R.id.Button00));
    }

    @Test
    public void runningButtonOpensTheRunningPage() throws Exception {
        assertEquals("https://www.shop.example/runing.htm",
                ShopJobsTest.clickAndWaitForAddress(start(), R.id.Button02));
    }

    @Test
    public void recommendSaysSoWhenTheShopCannotBeReached() throws Exception {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.input)).setText("0912345678");
        activity.findViewById(R.id.Button01).performClick();
        // Waits for whichever comes first, a toast or a started activity, so a wrong success fails
        // on the assertions below rather than by timing out.
        ShopJobsTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                || shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("連線失敗，請稍後再試", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the latest toast, which can be an earlier call's if this click shows none.
     */
    private static String save(MainActivity activity, String serial) {
        EditText field = activity.findViewById(R.id.serial_num_input);
        field.setText(serial);
        activity.findViewById(R.id.save_serail_num).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void saveRefusesAWrongSerialAndClearsIt() {
        MainActivity activity = start();
        assertEquals("開通序號輸入錯誤，請重新輸入", save(activity, "100000"));
        assertEquals("", ((EditText) activity.findViewById(R.id.serial_num_input)).getText().toString());
        // An empty stored serial means the refused value was not kept.
        assertEquals("", activity.getInputSerialNumber());
    }

    @Test // the wrong check character is saveRefusesAWrongSerialAndClearsIt's case
    public void serialCheckRefusals() {
        MainActivity activity = start();
        assertEquals("請輸入開通序號", save(activity, "  "));
        assertEquals("開通序號輸入錯誤，請重新輸入", save(activity, "a0000"));          // shorter than six
        assertEquals("Character must be a digit or a lowercase letter.", save(activity, "0ABCDE"));
        // None of the three refused inputs was stored.
        assertEquals("", activity.getInputSerialNumber());
    }

    @Test
    public void buyListKeepsButtonsThatItDoesNotFill() throws Exception {
        MainActivity activity = start();
        // The task is a private inner class, so its constructor takes the outer activity and both
        // members must be opened by reflection.
        Class<?> task = Class.forName("com.alrovio.test3.MainActivity$RetrieveBuyTypeTask");
        Constructor<?> create = task.getDeclaredConstructor(MainActivity.class);
        create.setAccessible(true);
        Method post = task.getDeclaredMethod("onPostExecute", StringBuffer.class);
        post.setAccessible(true);
        Button first = activity.findViewById(R.id.BuyButton1);
        Button second = activity.findViewById(R.id.BuyButton2);
        Button third = activity.findViewById(R.id.BuyButton3);

        post.invoke(create.newInstance(activity), new StringBuffer("甲,>1\n乙,>2\n"));  // fewer lines than buttons
        assertEquals("購買一", first.getText().toString());
        assertFalse(first.isEnabled());

        // Only the first line has the two comma-separated fields; the second has one and the third
        // has three, so only the first button takes a label and becomes enabled.
        post.invoke(create.newInstance(activity), new StringBuffer("甲,>1\n乙\n丙,>3,x\n"));
        assertEquals("甲", first.getText().toString());
        assertTrue(first.isEnabled());
        assertEquals("購買二", second.getText().toString());
        assertFalse(second.isEnabled());
        assertEquals("購買三", third.getText().toString());
        assertFalse(third.isEnabled());
    }
}
