package com.obrozo.connection;

/**
 * A parser fed with the bytes read from the stream.
 */
interface ByteParser {

	int parseBytes(byte[] buffer, int parseLen);
}
