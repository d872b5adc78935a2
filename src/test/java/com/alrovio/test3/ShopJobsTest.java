/*
 * Checks the jobs that need the order server by starting stubs/ShopServer.java in a separate JVM
 * once for the class and stopping it afterwards. Tests build the activity, poll with waitFor until
 * background results reach the main looper, then check button labels, the background bitmap or the
 * ACTION_VIEW address the activity starts. That address comes from the server's pageFor, which
 * takes the first word of the sent line and the text in parentheses. waitFor and
 * clickAndWaitForAddress are shared with MainActivityTest.
 */
package com.alrovio.test3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Jobs 2, 3, 7 and 8, against the shop's stand-in that stubs/ holds, started as its README says. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * One process for the whole class, created in startShop and ended in stopShop.
     */
    private static Process shop;

    @BeforeClass
    public static void startShop() throws Exception {
        // Uses the running JVM's own java binary, which launches the single source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Both paths are relative, so the tests must run from the project root.
        shop = new ProcessBuilder(java, "stubs/ShopServer.java").redirectErrorStream(true)
                .redirectOutput(new File("target/shop.log")).start();
        // Polls about 30 seconds, 300 tries of 100 ms; the probe sends nothing, so the server
        // reads a null line and goes back to accepting.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 23)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the shop's stand-in did not start");
    }

    @AfterClass
    public static void stopShop() throws InterruptedException {
        // waitFor lets the process exit so its ports are free before anything else runs.
        shop.destroy();
        shop.waitFor();
    }

    /**
     * Robolectric's paused main looper runs posted results only when idled, so each round sleeps,
     * then idles; about 10 seconds at most, and an immediate true costs nothing.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * An enabled third buy button means the list was read and all three buttons filled.
     */
    private static MainActivity startWithList() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.BuyButton3).isEnabled());
        return activity;
    }

    static String clickAndWaitForAddress(MainActivity activity, int buttonId) throws InterruptedException {
        activity.findViewById(buttonId).performClick();
        // peek leaves the intent in place; the get below takes it, so a later call sees the next
        // one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void buyButtonsTakeTheShopsList() throws Exception {
        MainActivity activity = startWithList();
        assertEquals("方案一", ((Button) activity.findViewById(R.id.BuyButton1)).getText().toString());
        assertEquals("方案二", ((Button) activity.findViewById(R.id.BuyButton2)).getText().toString());
        assertEquals("方案三", ((Button) activity.findViewById(R.id.BuyButton3)).getText().toString());
    }

    @Test
    public void backgroundIsTheShopsPicture() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.main_layout).getBackground() != null);
        Bitmap picture = ((BitmapDrawable) activity.findViewById(R.id.main_layout).getBackground()).getBitmap();
        assertEquals(64, picture.getWidth());
        assertEquals(40, picture.getHeight());
    }

    @Test
    public void recommendNeedsAPhoneThenOpensTheShopsAnswer() throws Exception {
        MainActivity activity = startWithList();
        activity.findViewById(R.id.Button01).performClick();
        assertEquals("請輸入電話號碼", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.input)).setText("0912345678");
        // The server answers with the first word of the sent line as code, here the two characters
        // greater-than and tilde, percent-encoded as %3E%7E.
        assertEquals("https://www.shop.example/order.htm?code=%3E%7E&phone=0912345678",
                clickAndWaitForAddress(activity, R.id.Button01));
        assertEquals("0912345678", activity.getInputNumber());
    }

    @Test
    public void eachBuyButtonSendsItsOwnCode() throws Exception {
        MainActivity activity = startWithList();
        ((EditText) activity.findViewById(R.id.input)).setText("0911000222");
        // Each button's code reaches the address percent-encoded: greater-than followed by dollar,
        // percent and caret in turn.
        assertEquals("https://www.shop.example/order.htm?code=%3E%24&phone=0911000222",
                clickAndWaitForAddress(activity, R.id.BuyButton1));
        assertEquals("https://www.shop.example/order.htm?code=%3E%25&phone=0911000222",
                clickAndWaitForAddress(activity, R.id.BuyButton2));
        assertEquals("https://www.shop.example/order.htm?code=%3E%5E&phone=0911000222",
                clickAndWaitForAddress(activity, R.id.BuyButton3));
    }
}
