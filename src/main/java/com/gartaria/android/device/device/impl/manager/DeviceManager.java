/*
 * Keeps a registry of devices keyed by tag and builds each device by connecting if needed, reading
 * its basic info and registering it, while reporting progress codes to one progress listener. The
 * create overloads all end in create(device, tag), which calls readRequiredInfo and then
 * registerDevice. Lookups, registration, removal and clear lock the devices map, and the created
 * and removed listeners are called while that lock is held. getDefaultInstance hands out one
 * shared manager, while newInstance gives an independent one.
 */
package com.gartaria.android.device.device.impl.manager;

import android.util.Log;

import com.gartaria.android.communication.client.impl.protocol.ComProtocol;
import com.gartaria.android.core.util.ListenerList;
import com.gartaria.android.device.device.api.exception.UnknownDeviceException;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.response.TapResponse;
import com.gartaria.android.device.util.CallableWithEmitter;
import com.gartaria.android.device.util.OAsync;

import io.reactivex.Emitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceManager {
  private static final String TAG = "DeviceManager";

  public interface OnEvent {
    void onDeviceManagerEvent(CreateDeviceProgressCode progressCode);
  }
  private static DeviceManager sInstance;

  /**
   * Lazily builds one shared manager on the first call and returns it afterwards; managers from
   * newInstance never share devices or listeners with it.
   */
  public static DeviceManager getDefaultInstance() {
    if (sInstance == null) {
      sInstance = new DeviceManager();
    }
    return sInstance;
  }

  public static DeviceManager newInstance() {
    return new DeviceManager();
  }

  public interface OnDeviceCreatedListener {
    void onDeviceCreated(GartaRiaDevice device);
  }
  public interface OnDeviceRemovedListener {
    void onDeviceRemoved(GartaRiaDevice device);
  }

  /**
   * Maps each tag to its device; registerDevice replaces an entry with the same tag, so at most
   * one device is kept per tag.
   */
  private final HashMap<String, GartaRiaDevice> devices;
  /**
   * Both listener lists are created on the first add, so until then removeListener returns false
   * and notifications are skipped.
   */
  private ListenerList<OnDeviceCreatedListener> onDeviceCreatedListeners;
  private ListenerList<OnDeviceRemovedListener> onDeviceRemovedListeners;

  private OnEvent progressListener;

  private DeviceManager() {
    devices = new HashMap<>();
  }

  public DeviceManager addListener(OnDeviceCreatedListener listener) {
    if (onDeviceCreatedListeners == null) {
      onDeviceCreatedListeners = new ListenerList<>();
    }
    onDeviceCreatedListeners.add(listener);
    return this;
  }

  public void addListener(OnDeviceRemovedListener listener) {
    if (onDeviceRemovedListeners == null) {
      onDeviceRemovedListeners = new ListenerList<>();
    }
    onDeviceRemovedListeners.add(listener);
  }

  public boolean removeListener(OnDeviceCreatedListener listener) {
    return onDeviceCreatedListeners != null && onDeviceCreatedListeners.remove(listener);
  }

  public boolean removeListener(OnDeviceRemovedListener listener) {
    return onDeviceRemovedListeners != null && onDeviceRemovedListeners.remove(listener);
  }

  public OnEvent getProgressListener() {
    return progressListener;
  }

  public void setProgressListener(OnEvent progressListener) {
    this.progressListener = progressListener;
  }

  /**
   * Throws UnknownDeviceException instead of returning null for an unregistered tag; getIfExists
   * and getSafely turn that into null or IllegalArgumentException.
   */
  public GartaRiaDevice get(String tag) throws UnknownDeviceException {
    synchronized (devices) {
      GartaRiaDevice device = devices.get(tag);
      if (device == null) {
        throw new UnknownDeviceException();
      }
      return device;
    }
  }

  /**
   * Sends five queries (serial number, app name, app path, firmware version, config version) in
   * one commands call. Any failure is rethrown with a prefixed message and the original exception
   * as cause; create ignores the response and only needs the call not to throw.
   */
  public static TapResponse<List<TapResponse<?>>> readRequiredInfo(final GartaRiaDevice device) throws Exception {
    try {
      return device.commands(
              device.service.device.getSerialNumber(),
              device.service.gartaria.getAppName(),
              device.service.gartaria.getAppPath(),
              device.service.device.getFirmwareVersion(),
              device.service.gartaria.getConfigVersion());
    } catch (Exception err) {
      throw new Exception("Reading basic configuration info failed: " + err.getMessage(), err);
    }
  }

  public GartaRiaDevice create(final GartaRiaDevice device, final String deviceTag) throws Exception {
    try {
      // Progress order on success is READ_BASIC_DEVICE_INFO_START, READ_BASIC_DEVICE_INFO_END,
      // DEVICE_REGISTERED; a failure ends the sequence and is logged and rethrown, leaving the
      // device unregistered.
      notifyCreateDeviceProgress(CreateDeviceProgressCode.READ_BASIC_DEVICE_INFO_START, null);
      readRequiredInfo(device);
      notifyCreateDeviceProgress(CreateDeviceProgressCode.READ_BASIC_DEVICE_INFO_END, device);
      // The tag must be set before registering because registerDevice keys the map by it; a null
      // tag here makes registerDevice use the serial number instead.
      device.setTag(deviceTag);
      registerDevice(device);
      notifyCreateDeviceProgress(CreateDeviceProgressCode.DEVICE_REGISTERED, device);
      return device;
    } catch (Exception ex) {
      Log.e(TAG, "Cannot create client due to error " + ex.getMessage(), ex);
      throw ex;
    }
  }

  /**
   * Uses the fixed tag "default", so a second device created this way replaces the first.
   */
  public GartaRiaDevice create(final GartaRiaDevice device) throws Exception {
    return create(device, "default");
  }

  /**
   * Connects only when not already connected. CONNECTED_TO_DEVICE is emitted in both cases. A
   * connection opened here is closed again when the device cannot be created.
   */
  public GartaRiaDevice create(final ComProtocol protocol, final String deviceTag) throws Exception {
    GartaRiaDevice device = GartaRiaDevice.Companion.fromProtocol(protocol);
    boolean connectedHere = false;
    if (!device.isConnected()) {
      notifyCreateDeviceProgress(CreateDeviceProgressCode.CONNECTING_TO_DEVICE, null);
      device.connect();
      connectedHere = true;
    }
    notifyCreateDeviceProgress(CreateDeviceProgressCode.CONNECTED_TO_DEVICE, null);
    try {
      return create(device, deviceTag);
    } catch (Exception ex) {
      if (connectedHere) {
        try {
          device.disconnect();
        } catch (Exception err) {
          Log.e(TAG, "Cannot disconnect device: " + device, err);
        }
      }
      throw ex;
    }
  }

  /**
   * Passes a null tag, so the device ends up stored under its serial number.
   */
  public GartaRiaDevice create(final ComProtocol protocol) throws Exception {
    return create(protocol, null);
  }

  public void registerDevice(final GartaRiaDevice device) {
    synchronized(devices) {
      String deviceTag = device.getTag();
      if (deviceTag == null) {
        device.setTag(device.getSerialNumber());
        deviceTag = device.getTag();
      }
      // A different instance with the same tag is removed first (disconnected if connected,
      // removed listeners notified), then the new one is stored and created listeners are
      // notified. The same instance returns with no notification.
      GartaRiaDevice prevDevice = getIfExists(deviceTag);
      if (prevDevice != null) {
        if (device == prevDevice) {
          // Already registered
          return;
        }
        remove(prevDevice);
      }
      devices.put(device.getTag(), device);
      if (onDeviceCreatedListeners != null) {
        onDeviceCreatedListeners.notifyListeners(onDeviceCreatedListener ->
                onDeviceCreatedListener.onDeviceCreated(device));
      }
    }
  }

  public HashMap<String, GartaRiaDevice> getDevices() {
    return devices;
  }

  /**
   * HashMap order is unspecified, so with several connected devices the one returned is whichever
   * the map yields first; null when none is connected.
   */
  public GartaRiaDevice getFirstConnectedDevice() {
    synchronized (devices) {
      Set<Map.Entry<String, GartaRiaDevice>> deviceEntries = devices.entrySet();
      for(Map.Entry<String, GartaRiaDevice>deviceEntry: deviceEntries) {
        if (deviceEntry.getValue().isConnected()) {
          return deviceEntry.getValue();
        }
      }
      return null;
    }
  }

  public void remove(final GartaRiaDevice device) {
    Log.i(TAG, "Removing device " + device + " from manager");
    // The disconnect is handed to OAsync.runAsyncCall and not awaited; the map entry is removed
    // and listeners notified without waiting for it.
    if (device.isConnected()) {
      OAsync.runAsyncCall(new CallableWithEmitter<Object>() {
        @Override
        public Object call(Emitter<Object> emitter) throws Throwable {
          device.disconnect();
          return null;
        }
      });
    }
    synchronized (devices) {
      // Removal goes by tag, and listeners hear only when an entry was actually removed, receiving
      // the device that was stored under that tag.
      GartaRiaDevice prevDevice = devices.remove(device.getTag());
      if (prevDevice != null) {
        if (onDeviceRemovedListeners != null) {
          onDeviceRemovedListeners.notifyListeners(
                  onDeviceRemovedListener -> {
                    onDeviceRemovedListener.onDeviceRemoved(prevDevice);
                  });
        }
      }
    }
  }

  /**
   * Disconnects each connected device in turn, logging failures and carrying on, then empties the
   * map; unlike remove, no removed listener is notified.
   */
  public void clear() {
    synchronized (devices) {
      for(GartaRiaDevice device: devices.values()) {
        if (device.isConnected()) {
          try {
            device.disconnect();
          } catch (Exception err) {
            Log.e(TAG, "Cannot disconnect device: " + device, err);
          }
        }
      }
      devices.clear();
    }
  }

  public boolean hasDevice(String deviceTag) {
    return devices.containsKey(deviceTag);
  }

  public GartaRiaDevice getSafely(String deviceTag) {
    try {
      return get(deviceTag);
    } catch (UnknownDeviceException e) {
      throw new IllegalArgumentException("Device "+deviceTag + " does not exist");
    }
  }

  public GartaRiaDevice getIfExists(String deviceTag) {
    try {
      return get(deviceTag);
    } catch (UnknownDeviceException e) {
      return null;
    }
  }

  /**
   * The data argument appears only in the debug log; the listener receives just the code.
   */
  private void notifyCreateDeviceProgress(CreateDeviceProgressCode progressCode, Object data) {
    Log.d(TAG, "Notify progress with code " + progressCode + ". Payload: " + data);
    if (progressListener != null) {
      progressListener.onDeviceManagerEvent(progressCode);
    }
  }

}
