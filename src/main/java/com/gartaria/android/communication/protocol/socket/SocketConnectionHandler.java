/*
 * Serves one accepted client socket: run() blocks reading the client's bytes and passes each read
 * to the Event listener together with this handler, while send() and close() act on the same
 * socket. A read is not a message boundary, so one client write may reach the listener split or
 * merged with another, at most 1240 bytes a call.
 */
package com.gartaria.android.communication.protocol.socket;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * One client connection of a socket server: run() reads the client's bytes until it closes and
 * hands each read to the listener.
 */
public class SocketConnectionHandler {

    public interface Event {
        void onNewMessage(SocketConnectionHandler connection, byte[] message);
    }

    private static final String TAG = "SocketConnectionHandler";
    private static final int BUFFER_LENGTH = 1240;

    private final Socket socket;
    private final Event listener;

    public SocketConnectionHandler(Socket socket, Event listener) {
        this.socket = socket;
        this.listener = listener;
    }

    public void run() {
        byte[] buffer = new byte[BUFFER_LENGTH];
        try {
            InputStream input = socket.getInputStream();
            int nbBytes;
            // Each read is copied because the next read reuses the buffer; read returns -1 once
            // the client closes, which ends the loop.
            while ((nbBytes = input.read(buffer)) > 0) {
                byte[] message = new byte[nbBytes];
                System.arraycopy(buffer, 0, message, 0, nbBytes);
                if (listener != null) {
                    listener.onNewMessage(this, message);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Connection " + this + " ended: " + e.getMessage());
        }
    }

    public void send(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "Cannot close " + this + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "SocketConnectionHandler{" + socket.getRemoteSocketAddress() + '}';
    }
}
