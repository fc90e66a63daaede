/*
 * Base for a connection protocol that tracks connection state, fans events out to listeners and
 * runs request-reply exchanges. connect and disconnect move the state through CONNECTING or
 * DISCONNECTING to CONNECTED or DISCONNECTED, calling the subclass hooks _connect and _disconnect
 * in between. send works only while CONNECTED and holds a lock across the write and the read, so
 * one caller's reply can't be taken by another. Every failure goes through notifyError, which
 * stores it as the last error and tells the error listeners before it is rethrown.
 */
package com.gartaria.android.communication.client.impl.protocol;

import android.util.Log;

import com.gartaria.android.communication.client.impl.protocol.exception.ProtocolNotConnectedException;
import com.gartaria.android.communication.client.impl.protocol.exception.TimeOutException;
import com.gartaria.android.core.util.Helper;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractComProtocol implements ComProtocol {
  private final static String TAG = "AbstractComProtocol";

  /**
   * Default connection timeout in milliseconds
   */
  private static final long DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5000;

  /**
   * Default send timeout in milliseconds
   */
  private static final long DEFAULT_SEND_TIMEOUT_MILLIS = 5000;
  /**
   * Maximum time to wait for the send lock, in milliseconds
   */
  protected static final long DEFAULT_LOCK_TIMEOUT_MILLISECONDS = 15000;
  /**
   * Set only through notifyError or setLastError and never cleared, so it keeps the most recent
   * failure even after a later success.
   */
  private Throwable lastError;


  private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

  @Override
  public ConnectionState getConnectionStatus() {
    return mConnectionState;
  }

  @Override
  public void notifyNewMessage(byte[] message) {
    Log.d(TAG, this.getClass().getCanonicalName() + " notifyNewMessage: 0x" + Helper.ByteArrayToHexString(message) + " to " + onNewMessageListeners.size() + " listener(s)");
    // The listener lists are plain LinkedLists, so a callback that adds or removes a listener
    // while this loop runs causes ConcurrentModificationException.
    for (IOnEvent<byte[]> callback : onNewMessageListeners) {
      callback.onEvent(message);
    }
  }

  @Override
  public void sendAsync(byte[] responseMessage, IOnEvent<byte[]> event) {
    // Each call starts a new thread. The callback receives the reply only on success; on failure
    // it is never called and the error is reported through send's own error path.
    new Thread(() -> {
      try {
        event.onEvent(send(responseMessage));
      } catch (Exception ex) {
        // send() has already stored the error and passed it to the error listeners.
        Log.d(TAG, this.getClass().getCanonicalName() + " sendAsync failed: " + ex.getMessage());
      }
    }).start();
  }

  /**
   * Reads true after connect and false after disconnect, so a drop while this is still true was
   * not requested through disconnect.
   */
  public boolean isUnwantedDisconnection() {
    return unwantedDisconnecting;
  }

  @Override
  public void addOnMessageListener(IOnEvent<byte[]> callback) {
    this.onNewMessageListeners.add(callback);
  }

  private LinkedList<IOnEvent<byte[]>> onNewMessageListeners = new LinkedList<>();

  public void setConnectionStatus(ConnectionState newState) {
    Log.d(TAG, this.getClass().getCanonicalName() + " Changing connection status to " + newState);
    // Listeners are told only when the state really changes, so setting the current state again is
    // logged but silent.
    if (mConnectionState != newState) {
      ConnectionState oldState = ConnectionState.valueOf(mConnectionState.toString());
      mConnectionState = newState;
      notifyConnectionStateChanged(newState, oldState);
    }
  }

  protected void notifyConnectionStateChanged(ConnectionState newState, ConnectionState oldState) {
    // Re-checks for null and equality so that a direct call from a subclass also can't announce a
    // null state or a non-change.
    if (newState != null && !newState.equals(oldState)) {
      for (OnConnectionStatusChangeListener callback : onConnectionStatusChangeListener) {
        callback.onConnectionStatusChange(newState, oldState);
      }
    }
  }

  @Override
  public void addOnConnectionStatusChangeListener(OnConnectionStatusChangeListener listener) {
    this.onConnectionStatusChangeListener.add(listener);
  }

  @Override
  public boolean removeOnConnectionStatusChangeListener(OnConnectionStatusChangeListener listener) {
    boolean success = this.onConnectionStatusChangeListener.remove(listener);
    return success;
  }

  protected void notifyError(Throwable e) {
    Log.e(TAG, this.getClass().getCanonicalName() + " Notify error: " + e.getMessage(), e);
    setLastError(e);
    for (OnErrorListener listener : onErrorListeners) {
      listener.onError(e);
    }
  }

  public void setLastError(Throwable e) {
    this.lastError = e;
  }

  @Override
  public Throwable getLastError() {
    return this.lastError;
  }

  @Override
  public void addOnErrorListener(OnErrorListener listener) {
    this.onErrorListeners.add(listener);
  }

  @Override
  public boolean removeOnErrorListener(OnErrorListener listener) {
    return this.onErrorListeners.remove(listener);
  }

  @Override
  public byte[] send(byte[] message) throws Exception {
    try {
      // This check comes before the lock, so a closed connection fails at once instead of waiting
      // up to 15 seconds for the lock.
      if (getConnectionStatus() != ConnectionState.CONNECTED) {
        throw new ProtocolNotConnectedException();
      }
      Log.v(TAG, "send() request lock for " + this);
      // Waits at most DEFAULT_LOCK_TIMEOUT_MILLISECONDS (15000 ms) for the sender ahead to finish,
      // then fails with TimeOutException.
      boolean isLocked = sendLock.tryLock(DEFAULT_LOCK_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
      if (!isLocked) {
        throw new TimeOutException("Command timeout over " + getType());
      }
      Log.v(TAG, "send() lock granted for " + this);
      // The message is written and its reply read inside one lock hold, and the finally block
      // frees the lock even when write or read throws.
      try {
        write(message);

        return read();
      } finally {
        Log.v(TAG, "send() release lock for " + this);
        sendLock.unlock();
      }
    } catch (Exception ex) {
      // Every failure here, including not connected and lock timeout, reaches the error listeners
      // before the caller sees it.
      notifyError(ex);
      throw ex;
    }
  }

  protected Lock sendLock = new ReentrantLock();

  protected final Configuration protocolConfiguration;

  /**
   * The connection and send timeouts both start at 5000 ms in the shared Configuration, which
   * getConfiguration exposes for change; the lock wait is a separate constant.
   */
  public AbstractComProtocol() {
    protocolConfiguration = new Configuration();
    protocolConfiguration.connectionTimeoutMillis = DEFAULT_CONNECTION_TIMEOUT_MILLIS;
    protocolConfiguration.sendTimeoutMillis = DEFAULT_SEND_TIMEOUT_MILLIS;
  }

  @Override
  public void connect() throws Exception {
    // The flag is set before the early return, so calling connect again on a live link still marks
    // any later drop as unwanted.
    unwantedDisconnecting = true;
    // Only CONNECTED counts as connected, so a call made while CONNECTING runs _connect again.
    if (isConnected()) {
      Log.d(TAG, this.getClass().getCanonicalName() + " Already connected");
      return;
    }
    try {
      setConnectionStatus(ConnectionState.CONNECTING);
      _connect();
      setConnectionStatus(ConnectionState.CONNECTED);
    } catch (Exception ex) {
      // A failed attempt always ends in DISCONNECTED, so listeners never stay at CONNECTING.
      setConnectionStatus(ConnectionState.DISCONNECTED);
      notifyError(ex);
      throw ex;
    }
  }

  @Override
  public void disconnect() throws Exception {
    unwantedDisconnecting = false;
    // Only DISCONNECTED returns early; a CONNECTING or CONNECTED link goes through _disconnect.
    if (mConnectionState == ConnectionState.DISCONNECTED) {
      Log.d(TAG, "Already disconnected");
      return;
    }
    try {
      setConnectionStatus(ConnectionState.DISCONNECTING);
      _disconnect();
      setConnectionStatus(ConnectionState.DISCONNECTED);
    } catch (Exception ex) {
      // Even if _disconnect throws, the state ends at DISCONNECTED before the error is reported
      // and rethrown.
      setConnectionStatus(ConnectionState.DISCONNECTED);
      notifyError(ex);
      throw ex;
    }
  }

  @Override
  public boolean isConnected() {
    return mConnectionState == ConnectionState.CONNECTED;
  }

  public void disconnectIgnoreError() {
    try {
      disconnect();
    } catch (Exception e) {
      Log.e(TAG, this.getClass().getCanonicalName() + "Ignored error while disconnecting: " + e.getMessage(), e);
    }
  }

  protected abstract void _connect() throws Exception;

  protected abstract void _disconnect() throws Exception;

  @Override
  public Configuration getConfiguration() {
    return protocolConfiguration;
  }

  public boolean unwantedDisconnecting = false;
  private LinkedList<OnConnectionStatusChangeListener> onConnectionStatusChangeListener = new LinkedList<>();
  private LinkedList<OnErrorListener> onErrorListeners = new LinkedList<>();
}
