package com.gartaria.android.core.filter;

public interface Filter<T> {
    /**
     * @return true when the item is left out
     */
    boolean isFiltered(T item);
}
