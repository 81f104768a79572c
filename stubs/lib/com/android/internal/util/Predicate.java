// Stand-in for the platform interface com.android.internal.util.Predicate, gone since API 30, which
// Fresco 0.12 links against.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
