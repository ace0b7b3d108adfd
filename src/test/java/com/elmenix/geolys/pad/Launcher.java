package com.elmenix.geolys.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: MainActivity run by its host, Robolectric, printing what the screen shows.
 * mvn -q test -Dtest=Launcher [-DdeviceId=ID -DserverUrl=URL]
 * With both properties it types them into the configuration dialog, presses its button and prints again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        Dialog dialog = print(activity);
        if (dialog != null && System.getProperty("deviceId") != null && System.getProperty("serverUrl") != null) {
            System.out.println("-- typing them in and pressing the button");
            MainActivityTest.answered(MainActivityTest.configure(System.getProperty("deviceId"), System.getProperty("serverUrl")));
            print(activity);
        }
    }

    /** Prints the screen; returns the configuration dialog when it shows. */
    private static Dialog print(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Configuration dialog");
            for (int id : new int[] {R.id.input_id, R.id.input_server}) {
                EditText field = dialog.findViewById(id);
                System.out.println("  " + field.getHint() + ": [" + field.getText() + "]"
                        + (field.getError() != null ? " error: " + field.getError() : ""));
            }
            String error = MainActivityTest.errorLine(dialog);
            System.out.println("  error line: " + (error != null ? error : "(hidden)"));
        } else {
            dialog = null;
            System.out.println("WebView loads: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        System.out.println("Log view:\n" + ((TextView) activity.findViewById(R.id.log)).getText());
        return dialog;
    }
}
