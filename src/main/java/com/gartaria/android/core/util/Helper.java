package com.gartaria.android.core.util;

/**
 * Byte helpers shared by the protocol layers: hexadecimal dumps and big-endian integers.
 */
public class Helper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String ByteArrayToHexString(byte[] data) {
        return ByteArrayToHexString(data, data.length);
    }

    /**
     * Upper-case hexadecimal of the first length bytes, without separators.
     */
    public static String ByteArrayToHexString(byte[] data, int length) {
        StringBuilder result = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            result.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]).append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Reads one to four bytes as a big-endian unsigned number.
     */
    public static int OpaqueToInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Writes the value big-endian on length bytes.
     */
    public static byte[] IntToOpaque(int value, int length) {
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }
}
