/*
 * Stand-in for the EEG algorithm SDK (a closed native library that is not to be had here),
 * written from its callers: signal quality from poor-signal values, and band powers from each
 * block of 512 raw samples, computed with commons-math3's FFT.
 */
package com.obrozo.AlgoSdk;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class NskAlgoSdk {

    public interface OnSignalQualityListener {
        void onSignalQuality(int level);
    }

    public interface OnBPAlgoIndexListener {
        void onBPAlgoIndex(float delta, float theta, float alpha, float beta, float gamma);
    }

    private static final int SAMPLE_RATE = 512;
    /** Band limits in Hz, inclusive: delta, theta, alpha, beta, gamma. */
    private static final int[][] BANDS = {{1, 3}, {4, 7}, {8, 12}, {13, 29}, {30, 50}};

    private static volatile boolean initialised = false;
    private static volatile boolean started = false;

    private OnSignalQualityListener signalQualityListener;
    private OnBPAlgoIndexListener bpListener;

    public void setOnSignalQualityListener(OnSignalQualityListener listener) {
        signalQualityListener = listener;
    }

    public void setOnBPAlgoIndexListener(OnBPAlgoIndexListener listener) {
        bpListener = listener;
    }

    /** 0 when band power is among the types and the SDK was not initialised yet. */
    public int NskAlgoInit(int algoTypes, String dataPath) {
        if (initialised || (algoTypes & NskAlgoType.NSK_ALGO_TYPE_BP.value) == 0) {
            return -1;
        }
        initialised = true;
        return 0;
    }

    public static void NskAlgoUninit() {
        initialised = false;
    }

    public static void NskAlgoStart(boolean baseline) {
        started = true;
    }

    public static void NskAlgoStop() {
        started = false;
    }

    public void NskAlgoDataStream(int type, short[] data, int length) {
        if (!initialised || !started) {
            return;
        }
        if (type == NskAlgoDataType.NSK_ALGO_DATA_TYPE_PQ.value) {
            for (int i = 0; i < length; i++) {
                if (signalQualityListener != null) {
                    signalQualityListener.onSignalQuality(level(data[i]));
                }
            }
        } else if (type == NskAlgoDataType.NSK_ALGO_DATA_TYPE_EEG.value) {
            for (int start = 0; start + SAMPLE_RATE <= length; start += SAMPLE_RATE) {
                bandPowers(data, start);
            }
        }
    }

    private static int level(int poorSignal) {
        if (poorSignal <= 0) {
            return 0;
        } else if (poorSignal <= 50) {
            return 1;
        } else if (poorSignal < 200) {
            return 2;
        }
        return 3;
    }

    /** One second of samples gives 1 Hz bins; each band's power is the sum of its bins' powers. */
    private void bandPowers(short[] data, int start) {
        double[] samples = new double[SAMPLE_RATE];
        for (int i = 0; i < SAMPLE_RATE; i++) {
            samples[i] = data[start + i];
        }
        Complex[] spectrum = new FastFourierTransformer(DftNormalization.STANDARD)
                .transform(samples, TransformType.FORWARD);
        float[] power = new float[BANDS.length];
        for (int b = 0; b < BANDS.length; b++) {
            for (int k = BANDS[b][0]; k <= BANDS[b][1]; k++) {
                double amplitude = 2 * spectrum[k].abs() / SAMPLE_RATE;
                power[b] += (float) (amplitude * amplitude / 2);
            }
        }
        if (bpListener != null) {
            bpListener.onBPAlgoIndex(power[0], power[1], power[2], power[3], power[4]);
        }
    }
}
