/*
 * Stand-in for the EEG algorithm SDK (a closed native library that is not to be had here):
 * the algorithm types, bit flags that are added up for NskAlgoSdk.NskAlgoInit.
 */
package com.obrozo.AlgoSdk;

public enum NskAlgoType {
    NSK_ALGO_TYPE_BP(0x01);

    public final int value;

    NskAlgoType(int value) {
        this.value = value;
    }
}
