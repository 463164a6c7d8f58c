/*
 * Checks the splash screen's pin gate. When the pin under config matches the one saved in the
 * settings preferences, no dialog appears and the main activity opens once idle(2000) has run.
 * Otherwise a dialog asks for the pin, comes back after a wrong entry, and saves the right one
 * before opening the main activity. Cancelling the dialog, or a config node that may not be read,
 * finishes the splash without starting anything.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.a.g_2;
import com.google.firebase.c_2;

import de.lanbevan.multioberhausen.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppHarness {


    @Test
    public void savedPinOpensMainAfterTheSplash() throws Exception {
        // Config holds the pin as a number while the preferences hold the text "1234", so the
        // match must not depend on the stored type.
        db("config").a(map("pin", 1234L), null);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("pin", "1234").commit();
        Activity splash = launch();
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing starts straight away; the main activity follows only after idle(2000).
        assertNull(shadowOf(splash).getNextStartedActivity());

        idle(2000);
        follow(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pinDialogAsksUntilTheRightPinAndSavesIt() throws Exception {
        db("config").a(map("pin", "1234"), null);
        Activity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("9999");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A wrong pin replaces the dialog with a new one rather than keeping the first one open.
        assertNotSame(dialog, again);
        assertNull(shadowOf(splash).getNextStartedActivity());

        find(again.getWindow().getDecorView(), EditText.class).setText("1234");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertEquals("1234", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("pin", null));
        follow(splash, MainActivity.class);
    }

    @Test
    public void cancelOrConfigErrorClosesTheSplash() throws Exception {
        db("config").a(map("pin", "1234"), null);
        Activity splash = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        freshBackend();
        g_2.a(c_2.d()).setReadable("config", false);
        Activity denied = launch();
        assertTrue(denied.isFinishing());
    }
}
