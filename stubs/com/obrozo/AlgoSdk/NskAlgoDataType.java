/*
 * Stand-in for the EEG algorithm SDK (a closed native library that is not to be had here):
 * the kinds of data handed to NskAlgoSdk.NskAlgoDataStream.
 */
package com.obrozo.AlgoSdk;

public enum NskAlgoDataType {
    /** Poor-signal values, 0 (good contact) to 200 (no contact). */
    NSK_ALGO_DATA_TYPE_PQ(1),
    /** Raw EEG samples at 512 Hz. */
    NSK_ALGO_DATA_TYPE_EEG(2);

    public final int value;

    NskAlgoDataType(int value) {
        this.value = value;
    }
}
