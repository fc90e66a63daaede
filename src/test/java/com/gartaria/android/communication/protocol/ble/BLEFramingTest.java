/*
 * Checks the BLE framing pair. BLEPacketSplitter cuts a frame plus a checksum into packets whose
 * first byte is an offset. BLEPacketBuilder writes each packet at that offset into its buffer and
 * then validates the checksum. The tests cover a clean round trip, a corrupted chunk, a chunk that
 * would run past the buffer, and a frame still missing its start.
 */
package com.gartaria.android.communication.protocol.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BLEFramingTest {

    /**
     * Fills the bytes with i * 7 + 200 cast to byte, so the values wrap into the negative range (i
     * = 0 gives -56) and neighbouring bytes always differ.
     */
    private static byte[] frame(int length) {
        byte[] frame = new byte[length];
        for (int i = 0; i < length; i++) {
            frame[i] = (byte) (i * 7 + 200);
        }
        return frame;
    }

    @Test
    public void aSplitFrameIsRebuiltWithItsChecksum() {
        byte[] frame = frame(45);
        // The expected offsets 27, 8 and 0 fit 46 bytes sent 19 at a time from the end: 46 - 19 =
        // 27, 27 - 19 = 8, and the last 8 bytes go at 0.
        BLEPacketSplitter splitter = BLEPacketSplitter.wrapWithChecksum(frame, 19);
        BLEPacketBuilder builder = new BLEPacketBuilder(255);
        int[] offsets = new int[3];
        for (int i = 0; splitter.hasNextPacket(); i++) {
            byte[] packet = splitter.getNextPacket();
            assertTrue(packet.length <= 20);
            offsets[i] = packet[0];
            // The frame may only count as complete after the last packet, so the builder must
            // still be incomplete before each append.
            assertFalse(builder.hasAllChunks());
            builder.append(packet);
        }
        assertArrayEquals(new int[]{27, 8, 0}, offsets);
        assertTrue(builder.hasAllChunks());
        assertTrue(builder.isChecksumValid());
        assertArrayEquals(frame, builder.getData());
    }

    @Test
    public void aCorruptedChunkFailsTheChecksum() {
        byte[][] chunks = BLEPacketSplitter.wrapWithChecksum(frame(30), 19).getChunks();
        // Bumps a payload byte of the first chunk, since index 0 is the offset. The assertion
        // below expects this to raise the computed checksum by exactly one against the stored one.
        chunks[0][3]++;
        BLEPacketBuilder builder = new BLEPacketBuilder(255);
        for (byte[] chunk : chunks) {
            builder.append(chunk);
        }
        assertFalse(builder.isChecksumValid());
        assertEquals((byte) (builder.readChecksumInData() + 1), builder.computeChecksum());
    }

    @Test
    public void aChunkPastTheBufferOrAnIncompleteFrameIsRefused() {
        BLEPacketBuilder builder = new BLEPacketBuilder(10);
        // With a 10-byte buffer, offset 8 plus three bytes would reach index 10, so that chunk is
        // refused. Offset 7 fills indices 7 to 9, which is why index 9 then holds 3.
        assertThrows(IllegalArgumentException.class, () -> builder.append(new byte[]{8, 1, 2, 3}));
        builder.append(new byte[]{7, 1, 2, 3});
        assertEquals(3, builder.getBuffer()[9]);
        builder.append(new byte[]{5, 1, 2});
        // The chunks at offsets 7 and 5 never reach offset 0, so the frame is incomplete and
        // getData refuses it.
        assertThrows(IllegalStateException.class, builder::getData);
        // A chunk size of zero is rejected when the splitter is built.
        assertThrows(IllegalArgumentException.class, () -> new BLEPacketSplitter(new byte[4], 0));
    }
}
