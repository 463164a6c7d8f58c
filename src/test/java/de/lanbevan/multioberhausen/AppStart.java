/*
 * Runs the app under Robolectric from its launcher activity, lets three seconds of looper time
 * pass, and prints the visible text of the launched activity and of the latest dialog if that
 * dialog is showing. print walks the view tree depth first. It skips any view that is not VISIBLE
 * along with all of its children, prints EditText contents marked as fields, and prints every
 * other non-empty TextView as a plain line.
 */
package de.lanbevan.multioberhausen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: Robolectric hosts the app as a device would. It starts the Application
 * and the launcher activity that the manifest names, lets the app run for three seconds, and
 * prints what the first screen shows. README: mvn -q test -Dtest=AppStart -Dfirebase.data=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        // launch already idles 100 ms; the extra three seconds let the first screen settle. The
        // screen printed is this launched activity, not any activity it starts.
        Activity activity = launch();
        idle(3000);

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is printed, and only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Checked first, so a hidden group is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is tested before TextView because it is a subclass; an empty field still prints
        // its marker.
        if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
