/*
 * Checks two-way code mapping in UniqMaskConverter and its handling of unmapped or duplicate
 * entries.
 */
package com.gartaria.android.communication.client.impl.converter.body;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UniqMaskConverterTest {

    @Test
    public void codesMapBothWays() throws Exception {
        Map<Integer, String> modes = new HashMap<>(Map.of(1, "auto", 2, "manual"));
        UniqMaskConverter<String> converter = UniqMaskConverter.create(modes).map(0x104, "off");

        assertEquals("manual", converter.decode(new byte[]{0, 2}));
        // Codes are read big-endian: bytes 1, 4 make 0x104, the code added by map().
        assertEquals("off", converter.decode(new byte[]{1, 4}));
        assertArrayEquals(new byte[]{2}, converter.encode("manual"));
        // Encoding keeps only the low byte of a code: 0x104 comes out as 4.
        assertArrayEquals(new byte[]{4}, converter.encode("off"));
        assertNull(converter.decode(null));
    }

    @Test
    public void anUnmappedCodeOrValueIsRefused() {
        UniqMaskConverter<String> converter = UniqMaskConverter.create(new HashMap<>(Map.of(1, "auto")));
        // An unknown code decodes to null, whereas an unknown value fails to encode with
        // InternalError.
        assertNull(converter.decode(new byte[]{3}));
        assertThrows(InternalError.class, () -> converter.encode("manual"));
        // Two codes for one value are refused at creation, so each value encodes to a single code.
        assertThrows(IllegalStateException.class, () -> UniqMaskConverter.create(Map.of(1, "auto", 2, "auto")));
    }
}
