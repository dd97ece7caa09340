/*
 * Declares an empty interface that has no methods to implement.
 */
package com.quarinia.audio.connection;

public interface ConnectionObserver {
}
