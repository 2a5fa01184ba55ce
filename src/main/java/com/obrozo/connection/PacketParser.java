package com.obrozo.connection;

import android.util.Log;

/**
 * The parser for MCU(Thinkgear protocol).
 * 
 *
 */
final class PacketParser implements ByteParser {
	/**
	 * Waiting for the first 0xAA sync byte.
	 */
	private static final byte START = 1;
	
	/**
	 * First sync byte received; a second 0xAA moves to PAYLOAD_LENGTH, anything else returns to START.
	 */
	private static final byte FIRST_SYNC_GOT = 2;

	/**
	 * Next byte is the payload length.
	 */
	private static final byte PAYLOAD_LENGTH = 3;
	
	/**
	 * Collecting payload bytes until payloadLength bytes have been received.
	 */
	private static final byte PAYLOAD = 4;
	
	/**
	 * Next byte is the checksum; a valid payload is then parsed into data rows.
	 */
	private static final byte CHKSUM = 5;
	
	
	/**
	 * MAX payload length.
	 */
	private static final int MAX_PAYLOAD_LEN = 256;
	
	
	//---------------------------------------------------
	// members	
	private byte[] payload;
	private int state;
	private int payloadLength;
	private int payloadIndex;
	private int checksum;
	private int receivedChecksum;
	private TgStreamReader reader;	
	private TgStreamHandler handler = null;
	private byte currentByte = 0;
	
	/**
	 * The payload buffer holds 256 bytes, enough for any one-byte length value from 0 to 255.
	 */
	public PacketParser(TgStreamReader reader, TgStreamHandler publisher) {
		this.reader = reader;
		this.payloadLength = 0;
		this.payload = new byte[MAX_PAYLOAD_LEN];
		this.handler = publisher;
		this.state = START;
	}	
	
	
	/**
	 * Parse the raw up to parseLen length data.
	 * Not thread safe.
	 * 
	 * Return values:
	 * -2 : check sum error.
	 * -3 : length long than byte array
	 * 0  : no complete packet
	 * 1  : success
	 */
	@Override
	public int parseBytes(byte[] buffer, int parseLen) {
		int returnValue = 0;

		if (parseLen > buffer.length) {
			return -3;
		}

		// State persists between calls, so a packet may span several buffers; the result reflects
		// the last packet finished in this call.
		for (int i = 0; i < parseLen; i++) {

			currentByte = buffer[i];
			
			switch (this.state) {
			case START:
				if ((currentByte & 0xFF) == 0xAA) {
					state = FIRST_SYNC_GOT;
				}
				break;

			case FIRST_SYNC_GOT:
				if ((currentByte & 0xFF) == 0xAA) {
					state = PAYLOAD_LENGTH;
				} else {
					state = START;				
				}
				break;
			case PAYLOAD_LENGTH:
				payloadLength = currentByte & 0xFF;				
				payloadIndex = 0;
				checksum = 0;
				state = PAYLOAD;					
				break;
			case PAYLOAD:
				payload[payloadIndex++] = currentByte;
				checksum += currentByte&0xff;					
				if (payloadIndex >= payloadLength) {//payload receive enough.
					this.state = CHKSUM;
				}
				break;

			case CHKSUM:
				receivedChecksum = (currentByte & 0xff);
				// State returns to START before validating, so the next packet is searched for
				// either way.
				state = START;
				// The checksum is the inverted low byte of the payload sum. Example: a payload sum
				// of 0x1F0 has low byte 0xF0, so 0x0F is expected.
				if (receivedChecksum != ((~checksum) & 0xff)) {
					if (handler != null) {
						handler.onChecksumFail(payload,payloadLength,receivedChecksum);
					}
					returnValue = -2;
					reader.logDebug("Parser", "CheckSum ERROR!!!!!");
				} else {						
					int pos = 0;
					int code = 0;
					int numBytes = 0;
					while (pos < payloadLength) {
						// Leading 0x55 bytes before a row code are skipped.
						while (pos < payloadLength && payload[pos] == (byte) 0x55) {
							pos++;
						}
						if (pos >= payloadLength) {
							break;
						}
						code = payload[pos++]&0xff;
						// codes above 0x7F carry their value length in the next byte
						if (code > 0x7F) {
							if (pos >= payloadLength) {
								break;
							}
							numBytes = payload[pos++]&0xff;
						} else {
							numBytes = 1;
						}
						// A row whose value would run past the payload ends parsing of this
						// packet; rows already reported stay delivered.
						if (pos + numBytes > payloadLength) {
							break;
						}
						switch (code) {
						case 4:
							int attValue = payload[pos]&0xff;
							pos += numBytes;
							if (handler != null) {
								handler.onDataReceived(4, attValue, null);
							}
							break;
						case 5:
							int medValue = payload[pos]&0xff;
							pos += numBytes;
							if (handler != null) {
								handler.onDataReceived(5, medValue, null);
							}
							break;
						case 2:
							int pqValue = payload[pos]&0xff;
							pos += numBytes;
							if (handler != null) {
								handler.onDataReceived(2, pqValue, null);
							}
							break;
						case 3:
							int hrValue = payload[pos]&0xff;
							pos += numBytes;
							if (handler != null) {
								handler.onDataReceived(3, hrValue, null);
							}
							break;
						case 0x80:
							if (numBytes == 2) {
								// The big-endian 16-bit raw sample is made signed. Example: 0xFF
								// 0xF0 gives 65520, reported as -16. Values from 32768 on become
								// negative.
								int rawValue = ((payload[pos]&0xff) << 8)
										| (payload[pos + 1]&0xff);
								if (rawValue >= 32768) {
									rawValue = rawValue - 65536;
								}
								if (handler != null) {
									handler.onDataReceived(128, rawValue, null);
								}
							}
							pos += numBytes;
							break;
						case 0x83:
							// Power values are reported only when EEGPower accepts the row; an
							// invalid row is logged and skipped.
							EEGPower power = new EEGPower(payload, pos, numBytes);

							if (power.isValidate()) {
								if (handler != null) {
									handler.onDataReceived(131, 0, power);
								}
							} else {
								Log.e("Parser", "EEGPower object is invalidate, start is: "+pos+" length is: "+numBytes);
							}

							pos += numBytes;
							break;
						// Rows that carry nothing reported, 0x84, 0x85 and unknown codes, are
						// skipped whole, whatever their length.
						case 0x84:
						case 0x85:
						default:
							pos += numBytes;
							break;
						}// switch
					}// while
					returnValue = 1;
				}// else
				break;
			
			}// switch
		}// for

		return returnValue;
	}
}
