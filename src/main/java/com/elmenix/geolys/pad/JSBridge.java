/*
 * Gives JavaScript in the WebView two methods. One sends a light strip colour to the display
 * through SICPClient, and the other returns the saved device id. WebView calls these methods on a
 * background thread, not the UI thread.
 */
package com.elmenix.geolys.pad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

public class JSBridge {

    Context ctx;

    public JSBridge (Context ctx) {
        this.ctx = ctx;
    }

    @JavascriptInterface
    public void setLightStripColor(String colorStr) {
        try{
            // Only these two display models get the command, and other models ignore the call.
            if(Build.MODEL.contains("10BDL3051T") || Build.MODEL.contains("10BDL4151T")) {
                Utils.log("Color received : " + colorStr);
                // For example, "#FF8000" splits to "" and "FF8000", which gives red 255, green 128
                // and blue 0. Input without "#" or with bad hex throws, and the exception is only
                // logged.
                String[] parts = colorStr.split("#");
                int color = Integer.parseInt(parts[1], 16);

                int red = (color >> 16) & 0xFF;
                int green = (color >> 8) & 0xFF;
                int blue = (color >> 0) & 0xFF;

                byte[] data = {SICPClient.COMMAND_SET,
                        SICPClient.LIGHT_SWITCH_ON,
                        (byte) red,
                        (byte) green,
                        (byte) blue};
                SICPMessage sicpMessage = new SICPMessage((byte) 0x00, (byte) 0x00, data);
                SICPClient.sendCommand(sicpMessage);
            }
        }catch (Exception ex) {
            Utils.log(ex.getMessage());
        }
    }

    @JavascriptInterface
    public String getDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns the text "null", not a null reference, when no id has been saved.
        return prefs.getString("deviceId", "null");
    }

}
