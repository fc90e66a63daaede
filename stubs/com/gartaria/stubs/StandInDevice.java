package com.gartaria.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a GartaRia device, the one host these machines lack. It decodes each Tap request
 * frame itself (method, path length, ASCII path, body) and answers from its own state: resources
 * by path, a memory area for target reads and writes, and a data-log FIFO. Its BLE radio is
 * StandInBleDevice, its MQTT relay StandInMqttRelay.
 */
public class StandInDevice {

    static final int GET = 1, POST = 2, PUT = 3;
    static final int CHANGED = 68, CONTENT = 69, BAD_REQUEST = 128, NOT_FOUND = 132, METHOD_NOT_ALLOWED = 133, NO_MORE_DATA = 163;

    private final Map<String, byte[]> resources = new HashMap<>();
    private final byte[] memory = new byte[256];
    private final Deque<byte[]> dataLog = new ArrayDeque<>();

    public StandInDevice(String serialNumber) {
        set("/3//2", serialNumber);
        set("/3//3", "8.4 2026-11-02");
        set("/33000//0", "Pump controller");
        set("/33000//1", "/apps/pump");
        set("/33000//2", "12");
    }

    public synchronized void set(String path, String value) {
        resources.put(path, value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized String get(String path) {
        return new String(resources.get(path), StandardCharsets.UTF_8);
    }

    /**
     * The MQTT relay settings that the device's service.mqtt reads return.
     */
    public void setMqttRelay(String host, int port, String clientId, String username, String password, String netKey) {
        set("/33002//0", host);
        set("/33002//1", String.valueOf(port));
        set("/33002//2", clientId);
        set("/33002//3", username);
        set("/33002//4", password);
        set("/33002//5", netKey);
    }

    public synchronized void logPacket(byte[] packet) {
        dataLog.add(packet);
    }

    public synchronized int dataLogSize() {
        return dataLog.size();
    }

    public synchronized byte[] memory(int address, int length) {
        return Arrays.copyOfRange(memory, address, address + length);
    }

    /**
     * @return the response frame: the body, then the status on two bytes, big-endian
     */
    public synchronized byte[] answer(byte[] request) {
        if (request.length < 2 || request.length < 2 + (request[1] & 0xFF)) {
            return frame(new byte[0], BAD_REQUEST);
        }
        int method = request[0] & 0xFF;
        int pathEnd = 2 + (request[1] & 0xFF);
        String path = new String(request, 2, pathEnd - 2, StandardCharsets.US_ASCII);
        byte[] body = Arrays.copyOfRange(request, pathEnd, request.length);
        switch (path) {
            case "/33001//0":
                return method != GET ? frame(new byte[0], METHOD_NOT_ALLOWED) : frame(number(dataLog.size(), 4), CONTENT);
            case "/33001//1":
                if (method != POST) {
                    return frame(new byte[0], METHOD_NOT_ALLOWED);
                }
                return dataLog.isEmpty() ? frame(new byte[0], NO_MORE_DATA) : frame(dataLog.poll(), CONTENT);
            case "/33003//0":
                return memoryAccess(method, body);
            default:
                if (!resources.containsKey(path)) {
                    return frame(new byte[0], NOT_FOUND);
                }
                return method != GET ? frame(new byte[0], METHOD_NOT_ALLOWED) : frame(resources.get(path), CONTENT);
        }
    }

    /**
     * A read takes the address (4 bytes) and the length (2 bytes); a write, the address and the
     * data. Anything outside the memory area is a bad request.
     */
    private byte[] memoryAccess(int method, byte[] body) {
        if (method != GET && method != PUT) {
            return frame(new byte[0], METHOD_NOT_ALLOWED);
        }
        if (body.length < 4) {
            return frame(new byte[0], BAD_REQUEST);
        }
        int address = (int) value(body, 0, 4);
        int length = method == GET ? (body.length == 6 ? (int) value(body, 4, 2) : -1) : body.length - 4;
        if (address < 0 || length < 0 || address + length > memory.length) {
            return frame(new byte[0], BAD_REQUEST);
        }
        if (method == GET) {
            return frame(Arrays.copyOfRange(memory, address, address + length), CONTENT);
        }
        System.arraycopy(body, 4, memory, address, length);
        return frame(new byte[0], CHANGED);
    }

    private static long value(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    private static byte[] number(int value, int length) {
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>= 8) {
            result[i] = (byte) value;
        }
        return result;
    }

    static byte[] frame(byte[] body, int status) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(body);
        out.writeBytes(number(status, 2));
        return out.toByteArray();
    }
}
