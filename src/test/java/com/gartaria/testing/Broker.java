/*
 * Starts a Moquette broker in memory on a loopback port, found by briefly binding port 0.
 * Anonymous clients are allowed, and persistence and telemetry are off. close stops it.
 */
package com.gartaria.testing;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Properties;

/**
 * A real MQTT broker (Moquette) in this JVM, on a free loopback port.
 */
public class Broker implements AutoCloseable {
    public final int port;
    private final Server server = new Server();

    public Broker() throws Exception {
        // The socket is closed as soon as its port is read, leaving the port free for the broker
        // to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
        properties.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        properties.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        server.startServer(new MemoryConfig(properties));
    }

    /**
     * Has the same form as the endpoint the relay test expects from exportRelayInfos.
     */
    public String endpoint() {
        return "tcp://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        server.stopServer();
    }
}
