/*
 * Reassembles one message from chunks whose first byte is the unsigned offset of the rest of that
 * chunk in a fixed buffer. The chunk at offset 0 marks the message as complete, so the sender must
 * send it last. The last byte of the assembled data is a checksum: the byte sum, wrapping at 256,
 * of all the bytes before it. reset must be called before the builder takes the next message.
 */
package com.gartaria.android.communication.protocol.ble;

import com.gartaria.android.core.util.Helper;

/**
 * BLEPacketBuilder
 */
public class BLEPacketBuilder {

    /**
     * Lowest offset seen since reset; it starts at the buffer length so that the first real offset
     * always lowers it.
     */
    private int minimalOffsetReceived;
    /**
     * Sum of the payload lengths appended, not the highest byte written, so a chunk appended twice
     * is counted twice.
     */
    private int dataLength;

    public BLEPacketBuilder(int bufferLength) {
        this.data = new byte[bufferLength];
        reset();
    }

    /**
     * Append chunk to buffer
     * @param dataChunk Chunk to append
     */
    public void append(byte[] dataChunk) {
        if (dataChunk.length == 0) {
            return;
        }
        // Masked to 0-255, so one chunk can start at most 255 bytes into the buffer.
        int currentOffset = (dataChunk[0] & 0xFF);
        if (currentOffset < minimalOffsetReceived) {
            minimalOffsetReceived = currentOffset;
        }
        // Example: with a 20-byte buffer, a chunk with offset 16 and 5 payload bytes needs bytes
        // 16 to 20, and 4 + 16 = 20 does not exceed 20, so it is accepted.
        if (dataChunk.length - 1 + currentOffset > data.length) {
            throw new IllegalArgumentException("Buffer size exceeded (offset = " + currentOffset + " and chunk size = " + dataChunk.length + ")");
        }
        for (int i = 1; i < dataChunk.length; i ++) {
            data[currentOffset + i - 1] = dataChunk[i];
        }
        dataLength += dataChunk.length - 1;
    }

    /**
     * Empty buffer
     */
    public void reset() {
        dataLength = 0;
        minimalOffsetReceived = data.length;
        for (int i = 0; i < data.length; i ++) {
            data[i] = 0;
        }
    }

    /**
     * Returns true once the chunk at offset 0 has been received
     * @return True if all chunks have been received, false otherwise
     */
    public boolean hasAllChunks() {
        // With a zero-length buffer, reset already sets this value to 0, so such a builder reports
        // complete before any chunk arrives.
        return minimalOffsetReceived == 0;
    }

    public boolean isChecksumValid() {
        byte computedChecksum = computeChecksum();

        byte readChecksum = readChecksumInData();

        return readChecksum == computedChecksum;
    }

    public byte readChecksumInData() {
        if (dataLength <= 0) {
            return 0;
        }
        return data[dataLength - 1];
    }

    /**
     * Byte addition wraps, so for data 10 20 30 (hex) the sum of the first two is 30, which
     * matches the last byte and passes isChecksumValid; empty data gives 0 == 0 and also passes.
     */
    public byte computeChecksum() {
        byte computedChecksum = 0x00;
        for(int i = 0; i< dataLength - 1; i++)
        {
            computedChecksum += data[i];
        }
        return computedChecksum;
    }

    /**
     * Throws until offset 0 has arrived, and returns the first dataLength - 1 bytes with the
     * checksum byte removed.
     */
    public byte[] getData() {
        if (hasAllChunks() == false) {
            throw new IllegalStateException("You cannot get data, not all chunks have been received yet");
        }
        if (dataLength <= 0) {
            return new byte[0];
        }
        byte[] result = new byte[dataLength - 1]; // remove last byte (checksum)
        if (data.length < result.length) {
            throw new IllegalStateException("Buffer is too small... Buffer has a size of " + data.length + " bytes but result should be " + result.length + " bytes");
        }
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    public byte[] getBuffer() {
        return data;
    }

    @Override
    public String toString() {
        return "BLEPacketBuilder{" +
                "bufferOffset=" + minimalOffsetReceived +
                ", data=" + Helper.ByteArrayToHexString(getBuffer()) +
                ", dataLength=" + dataLength +
                '}';
    }

    public byte[] data;

}
