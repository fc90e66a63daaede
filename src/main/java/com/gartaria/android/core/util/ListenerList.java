package com.gartaria.android.core.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Listeners that may be added or removed while they are being notified.
 */
public class ListenerList<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        listeners.add(listener);
    }

    public boolean remove(T listener) {
        return listeners.remove(listener);
    }

    public void notifyListeners(Consumer<T> action) {
        for (T listener : listeners) {
            action.accept(listener);
        }
    }
}
