/*
 * Checks value semantics of the model classes. Equality compares nested models by value and byte
 * arrays by content. toString prints arrays as upper-case hex inside a "Name[ field: value, ... ]"
 * layout that leaves a trailing ", " before the bracket.
 */
package com.gartaria.android.device.device.impl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ModelsTest {

    @Test
    public void modelsCompareArraysByContentAndPrintInHex() {
        MemoryInfo info = new MemoryInfo(16, 2);
        // Distinct MemoryInfo objects and distinct arrays with the same content must still be
        // equal.
        assertEquals(new MemoryWriteInfo(new MemoryInfo(16, 2), new byte[]{0x0A, 0x1B}), new MemoryWriteInfo(info, new byte[]{0x0A, 0x1B}));
        assertNotEquals(new MemoryWriteInfo(info, new byte[]{1}), new MemoryWriteInfo(info, new byte[]{2}));
        assertEquals("MemoryWriteInfo[ info: MemoryInfo[ address: 16, length: 2,  ], data: 0A1B,  ]", new MemoryWriteInfo(info, new byte[]{0x0A, 0x1B}).toString());

        ModbusOptions options = new ModbusOptions(1, 40001, 2);
        assertEquals(new ModbusWriteOptions(new ModbusOptions(1, 40001, 2), new byte[]{1}), new ModbusWriteOptions(options, new byte[]{1}));
        assertEquals(new EncryptedIVRequest(new byte[]{1}, new byte[]{2}), new EncryptedIVRequest(new byte[]{1}, new byte[]{2}));
        assertNotEquals(new EncryptedIVResponse(new byte[]{1}, new byte[]{2}), new EncryptedIVResponse(new byte[]{1}, new byte[]{3}));
        // -1 prints as FF and 0 as 00, two hex digits per byte.
        assertEquals("LoginCredentialHashed[ username: admin, password: FF00,  ]", new LoginCredentialHashed("admin", new byte[]{-1, 0}).toString());
        // The username takes part in equality too.
        assertNotEquals(new LoginCredentialHashed("admin", new byte[]{1}), new LoginCredentialHashed("root", new byte[]{1}));
    }
}
