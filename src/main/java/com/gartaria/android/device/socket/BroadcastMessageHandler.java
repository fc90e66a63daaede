/*
 * Accept loop run as an AsyncTask on the ServerSocket borrowed from a DefaultSocketServer, which
 * must already be bound. Each accepted client gets its own reader thread, and each reader writes
 * what it receives to every other open client in the shared list. A client joins the list when
 * accepted and leaves it when its reader loop ends. That happens once its socket is closed by end
 * of stream or a non-timeout read error. The task runs until it is cancelled.
 */
package com.gartaria.android.device.socket;

import android.os.AsyncTask;
import android.util.Log;

import com.gartaria.android.core.util.Helper;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts client sockets on the server, reads the bytes each one sends and broadcasts them to
 * the other connected clients.
 */
public class BroadcastMessageHandler extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "BroadcastMessageHandler";

    private final DefaultSocketServer server;
    /**
     * CopyOnWriteArrayList lets reader threads iterate while other threads add or remove sockets,
     * without locking.
     */
    private List<Socket> mSockets;

    public BroadcastMessageHandler(DefaultSocketServer server) {
        this.server = server;
        mSockets = new CopyOnWriteArrayList<>();
    }

    /**
     * One read returns at most 1240 bytes, so a longer message arrives over several reads and is
     * broadcast as several chunks.
     */
    private static final int BUFFER_LENGTH = 1240;
    /**
     * Read timeout in milliseconds; a blocked read returns with SocketTimeoutException each
     * second, letting the loop check isClosed again.
     */
    private static final int TIMEOUT_SOCKET = 1000;


    protected Socket getNextSocket() throws IOException {
        // Waiting for new socket, blocking method
        Socket socket = server.getSocketServer().accept();
        // Arguments rank connection time, latency and bandwidth, here in that order of importance.
        socket.setPerformancePreferences(2,1,0);
        socket.setKeepAlive(true);
        socket.setSoTimeout(TIMEOUT_SOCKET);
        mSockets.add(socket);
        return socket;
    }

    /**
     * Runs on its own thread per client until the socket is closed; a read result of -1 (end of
     * stream) or 0 closes it.
     */
    protected void readSocket(Socket socket) {
        int nbBytes;
        byte[] buffer = new byte[BUFFER_LENGTH];
        while (socket != null && !socket.isClosed()) {
            try {
                nbBytes = socket.getInputStream().read(buffer);
                Log.d(TAG, "Received bytes: " + nbBytes);
                if (nbBytes > 0) {
                    Log.d(TAG, "Socket relay received: payload = " + Helper.ByteArrayToHexString(buffer, nbBytes) + ", length = " + nbBytes);
                    // Copies only the bytes read, because the buffer is reused and may hold old
                    // bytes past nbBytes; e.g. 5 bytes read gives a 5-byte array.
                    byte[] data = new byte[nbBytes];
                    System.arraycopy(buffer, 0, data, 0, nbBytes);
                    broadcastData(socket, data);
                } else {
                    Log.d(TAG, "Client has closed the mSocket");
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "ReadSocket exception: " + e.getMessage(), e);
                // A read timeout keeps the socket; any other error means the connection is lost
                if (!(e instanceof SocketTimeoutException)) {
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        Log.e(TAG, "Cannot close socket: " + closeError.getMessage(), closeError);
                    }
                }
            } catch (Exception e) {
                // Any other exception is logged and the loop continues with the socket left open.
                Log.e(TAG, "Invalid command type: " + e.getMessage(), e);
            }
        }
        // Reached once the socket is closed, so it is no longer a broadcast target.
        mSockets.remove(socket);

    }

    /**
     * Skips the sender and closed sockets; a write failure to one client is logged and the rest
     * still receive the data.
     */
    private void broadcastData(Socket originalSocket, byte[] data) throws IOException {
        Log.d(TAG, "Broadcasting bytes: " + data.length + " " + Helper.ByteArrayToHexString(data));
        for (Socket socket : mSockets) {
            if (originalSocket.equals(socket)) continue;
            if (socket.isClosed()) {
                Log.w(TAG, "Socket is closed: " + socket);
                continue;
            }
            Log.d(TAG, "Sending data to " + socket);
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                // A lost client is closed by its own reader; the other clients still get the data
                Log.e(TAG, "Cannot send to " + socket + ": " + e.getMessage(), e);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Socket nextSocket ;
        Log.d(TAG, "doInBackground start");

        while (!isCancelled()) {
            try {
                // Waiting for new socket, blocking method

                nextSocket = getNextSocket();
                final Socket clientSocket = nextSocket;
                // Each client gets its own thread so the loop can return to accept at once.
                new Thread(() -> readSocket(clientSocket)).start();
            } catch (IOException e) {
                // Accept errors are only logged and the loop tries again until the task is
                // cancelled.
                Log.e(TAG, "Error mSocket: ", e);
            }
        }
        Log.d(TAG, "doInBackground end");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "Socket finish...");
    }
}
