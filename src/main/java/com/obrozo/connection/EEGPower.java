/*
 * Decodes one EEG power row: eight unsigned big-endian 3-byte bands read from a payload slice,
 * left at 0 with isValidate() false unless the slice is exactly 24 bytes inside the array.
 */
package com.obrozo.connection;

/**
 * The eight band values of a ThinkGear EEG power row (0x83), each 3 bytes, big-endian, unsigned.
 */
public class EEGPower {
	public int delta;
	public int theta;
	public int lowAlpha;
	public int highAlpha;
	public int lowBeta;
	public int highBeta;
	public int lowGamma;
	public int middleGamma;

	private final boolean valid;

	public EEGPower(byte[] payload, int start, int length) {
		valid = length == 24 && start >= 0 && start + length <= payload.length;
		if (!valid) {
			return;
		}
		delta = band(payload, start, 0);
		theta = band(payload, start, 1);
		lowAlpha = band(payload, start, 2);
		highAlpha = band(payload, start, 3);
		lowBeta = band(payload, start, 4);
		highBeta = band(payload, start, 5);
		lowGamma = band(payload, start, 6);
		middleGamma = band(payload, start, 7);
	}

	private static int band(byte[] payload, int start, int index) {
		int p = start + index * 3;
		// Masking with 0xff keeps negative bytes from sign-extending: bytes 01 02 03 give
		// 0x010203.
		return ((payload[p] & 0xff) << 16) | ((payload[p + 1] & 0xff) << 8) | (payload[p + 2] & 0xff);
	}

	public boolean isValidate() {
		return valid;
	}
}
