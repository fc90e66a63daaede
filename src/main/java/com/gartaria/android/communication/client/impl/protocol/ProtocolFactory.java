package com.gartaria.android.communication.client.impl.protocol;

import android.content.Context;
import android.os.Parcelable;

/**
 * Makes a protocol for one device; parcelable so that it can travel between Android components.
 */
public interface ProtocolFactory<T extends ComProtocol> extends Parcelable {
    T create(Context context) throws Exception;

    HostProtocol getType();
}
