// Stand-in for the Philips display's SICP port, which can't be had here: a small working replacement
// that receives the app's SICP frames, checks them and prints them. Not the display's firmware.
// Start: java stubs/SicpMonitor.java [port, default 5000]
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class SicpMonitor {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("SICP monitor listening on port " + port);
            while (true) {
                try (Socket client = server.accept()) {
                    byte[] bytes = client.getInputStream().readAllBytes();
                    // each frame starts with its length
                    for (int i = 0, length; i < bytes.length; i += length) {
                        length = Math.max(bytes[i] & 0xFF, 1);
                        System.out.println(describe(Arrays.copyOfRange(bytes, i, Math.min(i + length, bytes.length))));
                    }
                }
            }
        }
    }

    static String describe(byte[] frame) {
        StringBuilder text = new StringBuilder("frame");
        byte checksum = 0;
        for (byte b : frame) {
            text.append(String.format(" %02X", b));
            checksum ^= b;
        }
        int length = frame[0] & 0xFF;
        if (length < 4 || frame.length != length) {
            return text + ": INVALID, length byte says " + length + ", got " + frame.length + " bytes";
        }
        if (checksum != 0) { // the XOR of all bytes before the checksum equals it
            return text + String.format(": INVALID checksum, expected %02X", (checksum ^ frame[length - 1]) & 0xFF);
        }
        text.append(String.format(": valid, monitor %d, group %d", frame[1], frame[2]));
        if (length == 9 && (frame[3] & 0xFF) == 0xF3) {
            text.append(frame[4] == 0x01 ? String.format(", light strip ON, colour #%02X%02X%02X", frame[5], frame[6], frame[7])
                    : frame[4] == 0x00 ? ", light strip OFF" : String.format(", light strip %02X?", frame[4]));
        }
        return text.toString();
    }
}
