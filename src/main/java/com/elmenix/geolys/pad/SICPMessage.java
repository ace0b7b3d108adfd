/*
 * Frames an SICP packet as a length byte, the monitor id, the group id, the payload and a trailing
 * XOR checksum.
 */
package com.elmenix.geolys.pad;

import java.util.ArrayList;

public class SICPMessage {

    public byte monitorId;
    public byte groupId;
    public byte[] data;

    public SICPMessage(byte monitorId, byte groupId, byte[] data) {
        this.monitorId = monitorId;
        this.groupId = groupId;
        this.data = data;
    }

    public byte[] toByteArray() {
        ArrayList<Byte> message = new ArrayList<>();
        message.add(monitorId);
        message.add(groupId);
        for(byte b : this.data) {
            message.add(b);
        }
        // Length counts the length byte itself and the trailing checksum
        byte messageLength = (byte) (message.size() + 2);
        message.add(0, messageLength);
        message.add(calculateChecksum(message));
        byte[] bytes = new byte[messageLength];
        for (int i = 0; i < message.size(); i++) {
            bytes[i] = message.get(i);
        }

        return bytes;
    }

    /**
     * XORs every byte in the list, including the length byte, so the XOR of the whole finished
     * packet is zero.
     */
    private static byte calculateChecksum(ArrayList<Byte> bytes) {
        byte checksum = 0x00;
        for (Byte b : bytes) {
            checksum ^= b;
        }
        return checksum;
    }
}
