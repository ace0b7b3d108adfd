/*
 * Checks that the object the main activity registers on its WebView as "jsbridge" sends SICP
 * light-strip frames over TCP, which arrive at a ServerSocket on loopback port 5000 standing in
 * for the display. Each test binds that socket before it runs and closes it afterwards.
 * receivedFrame takes one connection and returns its bytes as hex. assertNothingSent passes when
 * no connection arrives within the socket's timeout. Tests set the device model through
 * ShadowBuild before starting the activity, and the activities come from MainActivityTest's
 * helpers.
 */
package com.elmenix.geolys.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** The page's jsbridge and the SICP frames it makes, received where the display listens. */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

    private ServerSocket display;

    @Before
    public void listen() throws IOException {
        display = new ServerSocket();
        // Lets the next test bind port 5000 again while the previous test's closed socket may
        // still hold the address.
        display.setReuseAddress(true);
        display.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5000));
        // Bounds every accept at 500 ms, so a missing connection ends in SocketTimeoutException
        // instead of hanging.
        display.setSoTimeout(500);
    }

    @After
    public void close() throws IOException {
        display.close();
    }

    /**
     * Reads until the sender closes the connection, so all bytes of that one connection are
     * returned as uppercase hex pairs joined by spaces, e.g. bytes 0x09, 0xF3 give "09 F3".
     */
    private String receivedFrame() throws IOException {
        StringBuilder hex = new StringBuilder();
        try (Socket connection = display.accept()) {
            for (byte b : connection.getInputStream().readAllBytes()) {
                hex.append(String.format("%02X ", b));
            }
        }
        return hex.toString().trim();
    }

    private void assertNothingSent() {
        assertThrows(SocketTimeoutException.class, display::accept);
    }

    private static JSBridge bridge(MainActivity activity) {
        // The cast fails if the object registered under this name is not a JSBridge.
        return (JSBridge) MainActivityTest.webView(activity).getJavascriptInterface("jsbridge");
    }

    @Test
    public void colourOnALightStripModelSendsOneSicpFrame() throws IOException {
        ShadowBuild.setModel("10BDL3051T");
        bridge(MainActivityTest.startConfigured("pad-1")).setLightStripColor("#FF8000");
        // Length 9, monitor 0, group 0, command F3, state 01, then red FF, green 80, blue 00; the
        // last byte is the XOR of the others: 09^F3=FA, ^01=FB, ^FF=04, ^80=84.
        assertEquals("09 00 00 F3 01 FF 80 00 84", receivedFrame());
        // A second connection would mean the colour was sent twice.
        assertNothingSent();
    }

    @Test
    public void otherModelOrColourWithoutHashSendsNothing() {
        MainActivity activity = MainActivityTest.startConfigured("pad-1");
        // Robolectric's default model is not a light-strip model here, so nothing is sent.
        bridge(activity).setLightStripColor("#FF8000");
        assertNothingSent();

        ShadowBuild.setModel("10BDL4151T");
        bridge(activity).setLightStripColor("FF8000");
        assertNothingSent();
        String log = ((TextView) activity.findViewById(R.id.log)).getText().toString();
        // The colour still reaches the log even though no frame was sent.
        assertTrue(log, log.contains("Color received : FF8000"));
    }

    @Test
    public void getDeviceIdGivesTheSavedIdentifier() {
        assertEquals("pad-7", bridge(MainActivityTest.startConfigured("pad-7")).getDeviceId());
    }

    @Test
    public void finishingTheActivitySwitchesTheLightsOff() throws IOException {
        MainActivityTest.prefs().edit().putString("urlServeur", MainActivityTest.URL).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing without finishing must leave the lights alone.
        controller.pause();
        assertNothingSent();

        controller.resume();
        controller.get().finish();
        controller.pause();
        // State 00 and colour 000000 switch the strip off; the checksum FA is 09 XOR F3 because
        // every other byte is zero.
        assertEquals("09 00 00 F3 00 00 00 00 FA", receivedFrame());
    }
}
