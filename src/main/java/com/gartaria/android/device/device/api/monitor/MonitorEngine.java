package com.gartaria.android.device.device.api.monitor;

import io.reactivex.Observable;

/**
 * Watches a value: start() publishes its changes on values(), failures on events().
 */
public interface MonitorEngine<T> {
    Observable<T> start();

    Observable<T> start(Options options);

    void stop();

    void pause();

    Observable<T> values();

    Observable<Object> events();

    class Options {
        private final long period;
        private final boolean forceChange;

        /**
         * @param period      milliseconds between two reads
         * @param forceChange publish every value read, even an unchanged one
         */
        public Options(long period, boolean forceChange) {
            this.period = period;
            this.forceChange = forceChange;
        }

        public long getPeriod() {
            return period;
        }

        public boolean isForceChange() {
            return forceChange;
        }
    }
}
