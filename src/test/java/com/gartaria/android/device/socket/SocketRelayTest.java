/*
 * Exercises DefaultSocketServer over real loopback sockets. The cases cover a filtered broadcast
 * driven by a socket listener, BroadcastMessageHandler relaying between clients, a client that
 * resets its connection, and a stop and restart seen through the event listener. Each client
 * socket is recorded so that close can shut it down, then stop the server and close its server
 * socket.
 */
package com.gartaria.android.device.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.AsyncTask;

import com.gartaria.testing.BleFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SocketRelayTest {

    /**
     * With port 0 the system picks a free port, and client reads back the actual one from the
     * server socket.
     */
    private final DefaultSocketServer server = new DefaultSocketServer().setPort(0);
    private final List<Socket> clients = new ArrayList<>();

    /**
     * The constructor declares IOException because the field initializers run inside it and may
     * throw it.
     */
    public SocketRelayTest() throws IOException {
    }

    private Socket client() throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getSocketServer().getLocalPort());
        // A 3-second timeout makes a missing reply fail with SocketTimeoutException instead of
        // blocking the test.
        socket.setSoTimeout(3000);
        clients.add(socket);
        return socket;
    }

    private static byte[] read(Socket socket, int length) throws IOException {
        byte[] data = new byte[length];
        // A single read may return fewer bytes than requested, so the loop keeps going until
        // length bytes have arrived.
        for (int n = 0; n < length; ) {
            n += socket.getInputStream().read(data, n, length - n);
        }
        return data;
    }

    @After
    public void close() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
        server.stopAsync();
        server.getSocketServer().close();
    }

    @Test
    public void theServerBroadcastsAClientsBytesToTheConnectionsItsFilterKeeps() throws Exception {
        // The filter is true only for the sending connection. The assertions below expect the
        // bytes at the other client and nothing at the sender.
        server.setSocketListener((connection, message) -> server.broadcast(message, other -> other == connection)).runAsync();
        BleFixture.await(() -> server.getStatus() == AsyncTask.Status.RUNNING);
        Socket receiver = client();
        Socket sender = client();

        sender.getOutputStream().write(new byte[]{1, 2, 3});

        assertArrayEquals(new byte[]{1, 2, 3}, read(receiver, 3));
        // Nothing should come back to the sender, so a read that times out after 300 ms passes the
        // check.
        sender.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, () -> sender.getInputStream().read());
    }

    @Test
    public void theBroadcastHandlerRelaysToEveryOtherClient() throws Exception {
        // Here BroadcastMessageHandler drives the relaying instead of runAsync with a listener.
        server.connect();
        BroadcastMessageHandler handler = new BroadcastMessageHandler(server);
        handler.execute();
        Socket first = client();
        Socket second = client();
        Socket sender = client();

        sender.getOutputStream().write(new byte[]{9, 8});

        assertArrayEquals(new byte[]{9, 8}, read(first, 2));
        assertArrayEquals(new byte[]{9, 8}, read(second, 2));
        // Writing from another client checks that relaying works from any client, not only from
        // the first sender.
        first.getOutputStream().write(new byte[]{7});
        assertEquals(7, read(sender, 1)[0]);
        handler.cancel(true);
    }

    private static long logsContaining(String text) {
        // Robolectric's ShadowLog captures android.util.Log output, so this counts the handler's
        // log lines that contain text.
        return ShadowLog.getLogsForTag("BroadcastMessageHandler").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void theBroadcastHandlerClosesAResetClientOnceAndStillRelaysToTheOthers() throws Exception {
        server.connect();
        BroadcastMessageHandler handler = new BroadcastMessageHandler(server);
        handler.execute();
        Socket reset = client();
        Socket receiver = client();
        Socket sender = client();
        // SO_LINGER on with zero makes close send a TCP reset instead of a normal close, so the
        // server side sees a connection reset.
        reset.setSoLinger(true, 0);
        reset.close();
        BleFixture.await(() -> logsContaining("Connection reset") > 0);
        // The pause leaves time for any second report of the reset to be logged before the count
        // of exactly one is checked below.
        Thread.sleep(200);

        sender.getOutputStream().write(new byte[]{5});

        assertEquals(5, read(receiver, 1)[0]);
        assertEquals(1, logsContaining("Connection reset"));
        handler.cancel(true);
    }

    @Test
    public void aStoppedServerClosesItsClientsAndStartsAgain() throws Exception {
        // Listener callbacks run on the server's thread while the test thread reads the list,
        // hence a thread-safe list.
        List<Object> events = new CopyOnWriteArrayList<>();
        server.setEventListener(new DefaultSocketServer.OnEventListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onError(Throwable error) {
                events.add(error);
            }

            @Override
            public void onStop() {
                events.add("stop");
            }
        }).setSocketListener((connection, message) -> events.add(message[0])).runAsync();
        BleFixture.await(() -> events.contains("start"));
        Socket before = client();
        before.getOutputStream().write(new byte[]{1});
        BleFixture.await(() -> events.contains((byte) 1));

        server.stopAsync();

        BleFixture.await(() -> events.contains("stop"));
        // A read returning -1 means the stop closed the server's end of this client's connection.
        assertEquals(-1, before.getInputStream().read());
        server.runAsync();
        // Four events mean start, the byte 1, stop, and the second start, so the restarted server
        // is ready for a new client.
        BleFixture.await(() -> events.size() == 4);
        client().getOutputStream().write(new byte[]{2});
        BleFixture.await(() -> events.contains((byte) 2));
        assertEquals(List.of("start", (byte) 1, "stop", "start", (byte) 2), events);
    }
}
