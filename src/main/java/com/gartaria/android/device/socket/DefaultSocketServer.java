/*
 * TCP server on a settable port (default 2000) whose accept loop runs on a background thread
 * started by runAsync. Each client runs in a SocketConnectionHandler on its own thread. Live
 * handlers sit in a concurrent set shared by handler threads, broadcast and shutdown, and each is
 * closed and removed through terminateSocketHandler. status and the OnEventListener callbacks
 * follow the lifecycle: RUNNING after binding, then FINISHED once the accept loop exits. Errors on
 * the run thread are reported through onError. The port is read only when binding, so setPort
 * affects the next start.
 */
package com.gartaria.android.device.socket;

import android.os.AsyncTask;
import android.util.Log;

import com.gartaria.android.communication.protocol.socket.SocketConnectionHandler;
import com.gartaria.android.core.filter.Filter;
import com.gartaria.android.core.util.Helper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Socket server handing each client connection to its own SocketConnectionHandler thread.
 */
public class DefaultSocketServer {

    /**
     * Socket Server Event Listener
     *
     */
    public interface OnEventListener {
        void onStart();

        void onError(Throwable error);

        void onStop();
    }

    private static final String TAG = "SocketServer";
    private Set<SocketConnectionHandler> mConnections;
    private ServerSocket serverListener;
    private SocketConnectionHandler.Event listener;
    /**
     * AsyncTask.Status is used only as a marker: PENDING before the first start, RUNNING, then
     * FINISHED; runAsync checks only for RUNNING, so a stopped server can be started again.
     */
    private AsyncTask.Status status = AsyncTask.Status.PENDING;
    private OnEventListener eventListener;
    private int port;
    private Thread runThread;

    public static final int DEFAULT_SERVER_PORT = 2000;

    public DefaultSocketServer() throws IOException {
        // Changed by the accept thread and by each handler thread
        mConnections = ConcurrentHashMap.newKeySet();

        // Defaults
        port = DEFAULT_SERVER_PORT;
        // Created unbound so connect can enable address reuse before binding.
        serverListener = new ServerSocket();
    }

    public DefaultSocketServer setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * Bind Port to Server Socket
     *
     * @throws IOException
     */
    public void connect() throws IOException {
        // A stopped server's socket is closed and cannot be bound again
        if (serverListener.isClosed()) {
            serverListener = new ServerSocket();
        }
        // SO_REUSEADDR only takes effect if set before bind; it lets a restart bind the port while
        // earlier connections linger in TIME_WAIT.
        serverListener.setReuseAddress(true);
        serverListener.bind(new InetSocketAddress(port));
    }

    public DefaultSocketServer setSocketListener(SocketConnectionHandler.Event listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Blocks the calling thread; the loop ends only by an exception, e.g. accept failing once the
     * server socket is closed, and finally then runs onStop. A bind failure also passes through
     * finally, so onStop runs even when onStart did not.
     */
    public void run() throws IOException {

        Socket nextSocket;
        Log.d(TAG, "run on port " + port);
        try {
            connect();
            onStart();

            while (true) {
                Log.d(TAG, "Waiting for client connection...");
                nextSocket = serverListener.accept();
                Log.d(TAG, "New client connection: " + nextSocket);
                final SocketConnectionHandler socketConnectionHandler = new SocketConnectionHandler(nextSocket, listener);
                // Added before its thread starts, so a connection that ends at once is still removed
                mConnections.add(socketConnectionHandler);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        socketConnectionHandler.run();
                        // Runs after the handler's run returns, so a finished connection is closed
                        // and dropped from the set.
                        terminateSocketHandler(socketConnectionHandler);
                    }
                }).start();
            }
        } finally {
            onStop();
        }
    }


    private void onStart() {
        Log.i(TAG, "Server is running");
        this.status = AsyncTask.Status.RUNNING;
        if (this.eventListener != null) {
            this.eventListener.onStart();
       }


    }

    /**
     * Closing the server socket makes the blocked accept throw, which ends run; an interrupt alone
     * does not unblock accept. Does nothing unless a thread started by runAsync is still alive.
     */
    public void stopAsync() {
        Log.d(TAG, "Ask for async server stop");
        if (runThread != null && runThread.isAlive()) {
            safeCloseSocket();
            runThread.interrupt();
        }
    }

    private void safeCloseSocket() {
        if (this.serverListener != null && !this.serverListener.isClosed()) {
            try {
                this.serverListener.close();
            } catch (IOException e) {
                Log.d(TAG, "Cannot close properly: " + e.getMessage(), e);
            }
        }
    }

    private void onStop() {
        Log.i(TAG, "Server is stopped");
        this.status = AsyncTask.Status.FINISHED;
        safeCloseSocket();
        // Iterates over a copy because terminateSocketHandler removes entries from the set.
        for (SocketConnectionHandler connection : new ArrayList<>(mConnections)) {
            terminateSocketHandler(connection);
        }
        if (this.eventListener != null) {
            this.eventListener.onStop();
        }
    }

    /**
     * Can be reached more than once for one handler, from its own thread and from onStop or
     * broadcast; the second removal is a no-op.
     */
    public void terminateSocketHandler(SocketConnectionHandler connection) {
        Log.i(TAG, "Removing handler: " + connection + "...");
        connection.close();
        mConnections.remove(connection);
    }

    /**
     * Sends the bytes to every connection not excluded by the filter
     */

    public void broadcast(byte[] bytes, Filter<SocketConnectionHandler> filter) {
        Log.d(TAG, "broadcast 0x" + Helper.ByteArrayToHexString(bytes) + " to other connections");
        // A copy is iterated so a failed connection can be removed mid-loop; a failed send closes
        // and removes only that connection, and the others still receive the bytes.
        for (SocketConnectionHandler connection : new ArrayList<>(mConnections)) {
            if (filter.isFiltered(connection)) {
                Log.d(TAG, "    - connection " + connection + " is filtered");

                continue;
            }
            try {
                Log.d(TAG, "    - sending to " + connection);
                connection.send(bytes);
            } catch (IOException e) {
                Log.e(TAG, "    - Cannot broadcast to mSocket: " + connection + " due to error: " + e.getMessage(), e);
                terminateSocketHandler(connection);
            }
        }
    }

    public DefaultSocketServer setEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    public void runAsync() {
        // A start while RUNNING is ignored; the live-thread check below only logs and a new thread
        // is still started.
        if (status == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "Server is already running");
            return;
        }
        if (runThread != null && runThread.isAlive()) {
            Log.wtf(TAG, "Server is already running");
        }
        Log.d(TAG, "ask for async server start");
        runThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultSocketServer.this.run();
                } catch (BindException ex) {
                    if (DefaultSocketServer.this.eventListener != null) {
                        DefaultSocketServer.this.eventListener.onError(ex);
                    }
                } catch (SocketException ex) {
                    // Raised e.g. when the server socket gets closed while accepting
                    Log.w(TAG, "Ignoring error: " + ex.getMessage(), ex);

                } catch (Exception e) {
                    Log.e(TAG, "Server crashed: " + e.getMessage(), e);
                    if (DefaultSocketServer.this.eventListener != null) {
                        DefaultSocketServer.this.eventListener.onError(e);
                    }
                }
            }

        });
        runThread.start();
    }

    public AsyncTask.Status getStatus() {
        return status;
    }

    /**
     * The instance changes when connect replaces a closed socket, so callers should fetch it again
     * after a restart.
     */
    public ServerSocket getSocketServer() {
        return serverListener;
    }

    public int getPort() {
        return port;
    }
}
