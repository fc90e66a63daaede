/*
 * Callback receiving a Throwable that a protocol reports.
 */
package com.gartaria.android.communication.client.impl.protocol;

public interface OnErrorListener {
    void onError(Throwable error);
}
