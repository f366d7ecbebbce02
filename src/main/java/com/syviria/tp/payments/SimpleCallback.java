/*
 * Callback with no arguments, signalling that work is done.
 */
package com.syviria.tp.payments;

public interface SimpleCallback {
    void onDone();
}
