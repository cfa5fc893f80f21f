/*
 * Stand-in for the platform's internal com.android.internal.util.Predicate, which ACRA 4.9.2 calls
 * (org.acra.util.IOUtils) and which Android 15, the Robolectric host, no longer holds.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
