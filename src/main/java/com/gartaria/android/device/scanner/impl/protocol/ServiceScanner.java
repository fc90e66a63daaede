/*
 * Device scanner whose results are pushed in from outside through notifyResult rather than
 * discovered by the scanner itself. start and stop only switch whether those results reach the
 * registered callback. ScanResult describes one entry by icon, title, subtitle and protocol
 * factory, and its MOCK helpers build fixed entries.
 */
package com.gartaria.android.device.scanner.impl.protocol;

import com.gartaria.android.communication.client.impl.protocol.ProtocolFactory;
import com.gartaria.android.device.api.device.scanner.IDeviceScanner;
import com.gartaria.android.device.api.device.scanner.IOnDeviceDiscovered;

public class ServiceScanner implements IDeviceScanner<ServiceScanner.ScanResult> {

    private IOnDeviceDiscovered<ScanResult> callback;
    /**
     * Starts false, so results notified before start are dropped, not queued.
     */
    private boolean isStarted;

    @Override
    public void setOnDeviceDiscoveredCallback(IOnDeviceDiscovered<ScanResult> onDeviceDiscovered) {
        this.callback = onDeviceDiscovered;
    }

    @Override
    public void start() {
        isStarted = true;
    }

    @Override
    public void stop() {
        isStarted = false;
    }

    /**
     * Delivers on the caller's thread, and only when a callback is set and the scanner is started;
     * otherwise the result is discarded.
     */
    public void notifyResult(ScanResult result) {
        if (callback != null && isStarted) {
            callback.onDeviceDiscovered(result);
        }
    }

    public interface ScanResult {

        /**
         * Returns an anonymous result with icon 0 and the given values; factory may be null.
         */
        static ScanResult MOCK(final String title, final String subtitle, final ProtocolFactory factory) {
            return new ScanResult() {
                @Override
                public ProtocolFactory<?> getProtcolFactory() {
                    return factory;
                }

                @Override
                public int getIcon() {
                    return 0;
                }

                @Override
                public String getTitle() {
                    return title;
                }

                @Override
                public String getSubTitle() {
                    return subtitle;
                }
            };
        }

        /**
         * Same as the three-argument form with no factory, so getProtcolFactory returns null.
         */
        static ScanResult MOCK(final String title, final String subtitle) {
            return MOCK(title, subtitle, null);
        }

        int getIcon();

        String getTitle();

        String getSubTitle();

        ProtocolFactory<?> getProtcolFactory();

    }
}
