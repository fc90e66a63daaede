/*
 * Runs a background loop that pulls data log packets one at a time from a connected device,
 * publishes each packet's raw body over MQTT, and reports progress to an optional listener.
 * Setters are chained before execute, and the device client and MQTT client must both be set
 * because the loop dereferences them. getNextPacket stores each packet in lastMessage, and
 * publishLastPacket clears that field only after delivery completes. A non-null lastMessage
 * therefore marks a packet that was read but not delivered, and the finally block retries that
 * packet once before the task ends.
 */
package com.gartaria.android.device.datalog;

import android.os.AsyncTask;
import android.util.Log;

import com.gartaria.android.communication.protocol.mqtt.GartaRiaMQTTClient;
import com.gartaria.android.core.kotlin.KtType;
import com.gartaria.android.device.api.client.exceptions.DeviceClientException;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.model.SinglePacket;
import com.gartaria.android.device.device.impl.response.TapResponse;
import com.gartaria.android.device.device.impl.response.UnexpectedCodeRetException;

import kotlin.UInt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;

public class DataLogEngine extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DataLogEngine";

    private static final long DEFAULT_DELAY_BETWEEN_TWO_DATALOG = 100;

    private static final long DEVICE_DISCONNECTED_WAIT = 5000;

    private static final long NO_MORE_PACKET_WAIT_DELAY = 5000;

    private TapResponse lastMessage = null;

    private GartaRiaDevice mGartaRiaDevice;

    private GartaRiaMQTTClient mqttClient;

    private long mPeriod = DEFAULT_DELAY_BETWEEN_TWO_DATALOG;

    /**
     * A negative value means no limit; otherwise the loop stops once readCount reaches it.
     */
    private int mLimit = -1;

    /**
     * Counts dequeue attempts made in getNextPacket, including those answered with a non-packet
     * code.
     */
    private int readCount = 0;

    private Listener mListener;

    public DataLogEngine setMqttClient(GartaRiaMQTTClient mqttClient) {
        this.mqttClient = mqttClient;
        return this;
    }

    public DataLogEngine setDeviceClient(GartaRiaDevice client) {
        mGartaRiaDevice = client;
        return this;
    }

    public DataLogEngine setPeriod(long millis) {
        mPeriod = millis;
        return this;
    }

    public DataLogEngine setNoLimit() {
        mLimit = -1;
        return this;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // With mLimit 2, the loop ends after two dequeue calls even if one of them only
            // reported an empty queue, because readCount is bumped before the return code is
            // checked.
            while((mLimit < 0 || mLimit > readCount) && !isCancelled()) {
                Log.d(TAG, "Data log iteration " + readCount);
                if(!mGartaRiaDevice.isConnected()) {
                    // A disconnected device is polled every five seconds, without touching
                    // readCount and without the period sleep.
                    Thread.sleep(DEVICE_DISCONNECTED_WAIT);
                } else {
                    try {
                        // We first read the next data log packet
                        lastMessage= getNextPacket();

                        // /!\ If we cannot publish this message
                        // we can't go forward because the device has
                        // already erased this data log packet.
                        publishLastPacket();

                        if(mListener != null) {
                            mListener.onPacketSent(lastMessage);
                        }
                    } catch(UnexpectedCodeRetException ex) {
                        // if error is "no packet left", then we wait for a certain period
                        // of time to read it again and test it again
                        Log.i(TAG, "Check data log packet count...");
                        UInt packetCount = mGartaRiaDevice
                                .service
                                .datalog
                                .getPacketCount()
                                .get();
                        if(mListener != null) {
                            mListener.onPacketCountUpdate(KtType.toInt(packetCount));
                        }
                        // 163: no more packet in the data log queue
                        if(ex.codeRet == 163) {
                            Log.d(TAG, "Waiting for more packet");
                            Thread.sleep(NO_MORE_PACKET_WAIT_DELAY);
                        } else {
                            // Any code other than 163 leaves the loop through the outer catch,
                            // which reports it as an upload error and ends the task.
                            throw ex;
                        }
                    } catch(DeviceClientException ex) {
                        Log.e(TAG, "Error while reading packet due to error: " + ex.getMessage(), ex);
                        if(mListener != null) {
                            mListener.onGetNextPacketError(ex, lastMessage);
                        }
                        // Nothing to do here because the
                        // packet has not been read so we try
                        // again the next loop
                    } catch(MqttException e) {
                        // In this case, this error is critical!
                        // Packet is read but not sent, and device already
                        // removed this packet from its FIFO buffer
                        Log.e(TAG, "Packet read from device but not sent to the cloud: " + lastMessage);
                        Log.e(TAG, "Error detail: " + e.getMessage(), e);
                        Log.i(TAG, "Cancelling data logging due to this error");
                        // cancel(true) interrupts this worker thread, so the sleep below throws
                        // InterruptedException and ends the loop. lastMessage stays set, so the
                        // finally block tries once more to publish it. Being cancelled, the task
                        // finishes through onCancelled rather than onPostExecute.
                        cancel(true);
                        if(mListener != null) {
                            mListener.onUploadPacketError(e, lastMessage);
                        }
                    }

                    // Runs after every connected iteration, whether the packet was sent or an
                    // error was handled, which paces the requests sent to the device.
                    Thread.sleep(mPeriod);
                }
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "Data log engine task is being interrupted!");
        } catch(Exception ex) {
            // Catching unexpected exception
            // otherwise the application may crash for unknow reason
            Log.e(TAG, "Unexpected error: " + ex);
            if(mListener != null) {
                mListener.onUploadPacketError(ex, lastMessage);
            }
        } finally {
            // Runs on every exit path, interruption included, so an undelivered packet gets one
            // last publish attempt.
            publishLastPacketIgnoreError();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        Log.i(TAG, "Data logging task is now terminated");
    }

    private void publishLastPacketIgnoreError() {
        // -> We check immediately if there is a remaining lastMessage to send
        if(lastMessage != null) {
            try {
                Log.i(TAG, "There is a last packet to publish before stopping service: " + lastMessage);
                publishLastPacket();
            } catch(MqttException e) {
                Log.e(TAG, "PACKET LOST " + lastMessage + " due to error: " + e.getMessage(), e);
                if(mListener != null) {
                    mListener.onUploadPacketError(e, lastMessage);
                }
            }
        }
    }

    /**
     * Publishes at QoS 0 and blocks until the client reports completion or throws MqttException;
     * in the failure case lastMessage stays set for a retry.
     */
    private void publishLastPacket() throws MqttException {
        IMqttDeliveryToken token = mqttClient.publish(lastMessage.rawBody(), 0);
        token.waitForCompletion();
        lastMessage = null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "Datalogging finished");
        super.onPostExecute(aVoid);
        if(mListener != null) {
            mListener.onStop();
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute; the listener still learns that logging stopped.
        if(mListener != null) {
            mListener.onStop();
        }
    }

    /**
     * The listener sees every response before its code is checked. The response is returned, and
     * so stored in lastMessage, only after assertCodeRetEquals(69) passes.
     */
    protected TapResponse getNextPacket() throws Exception {
        TapResponse<SinglePacket> response = mGartaRiaDevice
                .service
                .datalog
                .dequeueOnePacket()
                .execute();
        ++ readCount;
        if(mListener != null) {
            mListener.onPacketFromDevice(response);
        }
        // 69: a data log packet was returned
        response.assertCodeRetEquals(69);
        return response;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
    public long getPeriod() {
        return mPeriod;
    }
    public DataLogEngine setLimit(int limit) {
        this.mLimit = limit;
        return this;
    }
    public int getLimit() {
        return mLimit;
    }

    /**
     * Callbacks other than onStop are invoked from doInBackground on the worker thread; onStop
     * comes from onPostExecute or onCancelled on the main thread.
     */
    public interface Listener {
        void onPacketFromDevice(TapResponse response);
        void onPacketSent(TapResponse response);
        void onPacketCountUpdate(int count);
        void onGetNextPacketError(Exception ex, TapResponse lastMessage);
        void onUploadPacketError(Exception ex, TapResponse lastMessage);
        void onStop();
    }
}
