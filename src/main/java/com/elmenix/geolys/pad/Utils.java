/*
 * Appends numbered lines to an on-screen TextView from any thread. setContainer must run first, as
 * MainActivity.onCreate does it.
 */
package com.elmenix.geolys.pad;

import android.app.Activity;
import android.widget.TextView;

public class Utils {

    private static Activity mActivity;
    private static TextView mLog;
    private static int compteur = 0;

    static void setContainer(Activity act, TextView v) {
        mActivity = act;
        mLog = v;
    }

    /**
     * Posts to the UI thread, so the counter and the view change only there.
     */
    static void log(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compteur++;
                mLog.append(compteur + " : " + text + "\n");
            }
        });
    }
}
