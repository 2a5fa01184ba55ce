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
		int[] values = new int[8];
		for (int i = 0; i < 8; i++) {
			int p = start + i * 3;
			values[i] = ((payload[p] & 0xff) << 16) | ((payload[p + 1] & 0xff) << 8) | (payload[p + 2] & 0xff);
		}
		delta = values[0];
		theta = values[1];
		lowAlpha = values[2];
		highAlpha = values[3];
		lowBeta = values[4];
		highBeta = values[5];
		lowGamma = values[6];
		middleGamma = values[7];
	}

	public boolean isValidate() {
		return valid;
	}
}
