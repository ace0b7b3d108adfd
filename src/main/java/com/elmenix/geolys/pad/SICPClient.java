/*
 * Sends SICP display commands to a service on the loopback address at port 5000 and opens a new
 * socket for each message. sendCommand carries every message, and switchLightsOff and
 * JSBridge.setLightStripColor build SICPMessage payloads and pass them to it.
 */
package com.elmenix.geolys.pad;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SICPClient {

    public static final byte COMMAND_GET = (byte) 0xF4;
    static final byte COMMAND_SET = (byte) 0xF3;
    static final byte LIGHT_SWITCH_OFF = (byte) 0x00;
    static final byte LIGHT_SWITCH_ON = (byte) 0x01;
    private static final String monitorIPAddress = "127.0.0.1";
    private static final int port = 5000;

    private static SICPClient sInstance;

    /**
     * Writes one framed message and closes the connection. I/O errors are logged and not thrown,
     * so callers never see a failure, and the finally block closes the socket on every path.
     */
    static void sendCommand(SICPMessage sicpMessage) {
        Socket monitorSocket = null;
        try {
            monitorSocket = new Socket(monitorIPAddress, port);
            if (monitorSocket.isConnected()) {
                DataOutputStream outToMonitor = new DataOutputStream(monitorSocket.getOutputStream());
                outToMonitor.write(sicpMessage.toByteArray());
                outToMonitor.flush();
                outToMonitor.close();
            } else {
                Utils.log("Socket isn't connected");
            }
        } catch (IOException e) {
            Utils.log("Error sending command" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (monitorSocket != null) {
                    monitorSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same five-byte payload shape as setLightStripColor, with the off switch and all
     * three channels parsed to 0.
     */
    static void switchLightsOff() {
        String colorStr = "000000";
        int color = Integer.parseInt(colorStr, 16);

        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;

        byte[] data = {COMMAND_SET,
                LIGHT_SWITCH_OFF,
                (byte) red,
                (byte) green,
                (byte) blue};
        SICPMessage sicpMessage = new SICPMessage((byte) 0x00, (byte) 0x00, data);
        SICPClient.sendCommand(sicpMessage);
    }

}
