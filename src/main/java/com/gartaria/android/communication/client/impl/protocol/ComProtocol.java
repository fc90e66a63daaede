/*
 * Contract each link type implements: connection control and state, listeners for status, errors
 * and messages, and request exchange either as one blocking send or as separate write and read.
 */
package com.gartaria.android.communication.client.impl.protocol;

/**
 * A link to a device: connection state, listeners, and one request answered by one response.
 */
public interface ComProtocol {

    ConnectionState getConnectionStatus();

    void notifyNewMessage(byte[] message);

    void sendAsync(byte[] message, IOnEvent<byte[]> event);

    void addOnMessageListener(IOnEvent<byte[]> callback);

    void addOnConnectionStatusChangeListener(OnConnectionStatusChangeListener listener);

    boolean removeOnConnectionStatusChangeListener(OnConnectionStatusChangeListener listener);

    Throwable getLastError();

    void addOnErrorListener(OnErrorListener listener);

    boolean removeOnErrorListener(OnErrorListener listener);

    /**
     * Returns the response bytes; TapClient decodes them as a whole response frame.
     */
    byte[] send(byte[] message) throws Exception;

    void write(byte[] message) throws Exception;

    byte[] read() throws Exception;

    void connect() throws Exception;

    void disconnect() throws Exception;

    boolean isConnected();

    Configuration getConfiguration();

    HostProtocol getType();
}
