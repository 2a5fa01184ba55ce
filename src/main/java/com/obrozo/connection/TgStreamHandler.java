package com.obrozo.connection;

/**
 * Receives the reader's connection states and the parsed data.
 */
public interface TgStreamHandler {

	void onStatesChanged(int connectionStates);

	void onRecordFail(int flag);

	void onChecksumFail(byte[] payload, int length, int checksum);

	void onDataReceived(int datatype, int data, Object obj);
}
