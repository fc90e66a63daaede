/*
 * Splits a byte array into packets for sending, each led by one byte giving its offset in the
 * array. With wrapWithChecksum, one checksum byte is first appended to the data. Packets come out
 * from the highest offset down to offset 0, and only the packet at offset 0 is short. A packet
 * builder on the receiving side can treat that final packet as the end of the message.
 */
package com.gartaria.android.communication.protocol.ble;

public class BLEPacketSplitter {

    private final int lastPacketSize;
    public byte[] data;
    public int maxPacketSize;
    /**
     * Counts down from the last packet to 0; -1 means every packet has been returned.
     */
    public int currentPacketIndex;

    public BLEPacketSplitter(byte[] data, int packetSize) {
        if (packetSize < 1) {
            throw new IllegalArgumentException("Packet size must be greater than 0");
        }
        this.data = data;
        this.maxPacketSize = packetSize;
        this.currentPacketIndex = getTotalNumberOfPacket() - 1;
        this.lastPacketSize = getLastPacketSize();
    }

    public static BLEPacketSplitter wrapWithChecksum(byte[] data, int packetSize) {
        byte[] wrappedData = new byte[data.length + 1];
        System.arraycopy(data, 0, wrappedData, 0, data.length);
        int checkSum = computeChecksum(data);
        // Keeps only the low 8 bits of the int sum, which equals the wrapping byte sum that
        // BLEPacketBuilder.computeChecksum computes.
        wrappedData[wrappedData.length - 1] = (byte) (checkSum & 0xFF);
        return new BLEPacketSplitter(wrappedData, packetSize);
    }

    public int getTotalNumberOfPacket() {
        // Ceiling division: 10 bytes in packets of 4 gives 2 + 1 = 3 packets.
        return (data.length / maxPacketSize) + ((data.length % maxPacketSize == 0) ? 0 : 1);
    }

    public int getLastPacketSize() {
        // A length that divides evenly gives a full last packet; empty data also gives
        // maxPacketSize here, but no packet is produced then.
        int result = data.length % maxPacketSize;
        if (result == 0) {
            result = maxPacketSize;
        }
        return result;
    }

    public byte[] getNextPacket() {
        // Packets go out from the highest offset down to 0; the packet at offset 0 carries the remainder
        int offset;
        int packetSize;
        if (currentPacketIndex > 0) {
            // Example with 10 bytes in packets of 4: lastPacketSize is 2, so index 2 gives offset
            // 6 (bytes 6-9), index 1 gives offset 2 (bytes 2-5), and index 0 gives offset 0 with 2
            // bytes.
            offset = lastPacketSize + ((currentPacketIndex - 1) * maxPacketSize);
            packetSize = maxPacketSize;
        } else {
            offset = 0;
            packetSize = lastPacketSize;
        }
        byte[] packet = new byte[packetSize + 1];
        // The cast keeps only the low 8 bits, so offsets above 255 don't survive.
        packet[0] = (byte) offset;
        for (int i = 0; i < packetSize; i++) {
            packet[i + 1] = data[offset + i];
        }
        currentPacketIndex--;
        return packet;
    }

    public boolean hasNextPacket() {
        return currentPacketIndex >= 0;
    }

    public static int computeChecksum(byte[] data) {
        int checkSum = 0;
        for (int i = 0; i < data.length; i++) {
            checkSum += data[i];
        }
        return checkSum;
    }

    public int getTotalSize() {
        return data.length;
    }

    public int getCurrentPacketNumber() {
        // The 1-based number of the packet that getNextPacket returns next; a fresh 3-packet
        // splitter gives 3 - 2 = 1.
        return getTotalNumberOfPacket() - currentPacketIndex;
    }

    /**
     * Shares the cursor with getNextPacket, so it returns every packet only on a splitter from
     * which no packet has been taken yet.
     */
    public byte[][] getChunks() {
        int total = getTotalNumberOfPacket();
        byte[][] result = new byte[total][];
        for(int i=0; i < total; i ++) {
            result[i] = getNextPacket();
        }

        return result;
    }
}
