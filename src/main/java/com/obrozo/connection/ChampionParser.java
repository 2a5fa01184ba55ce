package com.obrozo.connection;

/**
 * The parser for champion MCU.
 */
final class ChampionParser implements ByteParser {
	/**
	 * Waiting for the first 0xFF sync byte.
	 */
	private static final byte START = 1;
	
	/**
	 * First sync byte received; a second 0xFF moves to PAYLOAD, anything else returns to START.
	 */
	private static final byte FIRST_SYNC_GOT = 2;

	/**
	 * Collecting payload bytes until payloadLength bytes have been received.
	 */
	private static final byte PAYLOAD = 4;
	
	/**
	 * Next byte is the checksum; a valid packet is delivered as TgStreamReader.ChampionData.
	 */
	private static final byte CHKSUM = 5;
	
	
	//---------------------------------------------------
	// members	
	private byte[] payload;
	private int state = START;
	private int payloadLength = 0;
	private int payloadIndex;
	private int checksum;
	private int receivedChecksum;
	private TgStreamReader reader;	
	private TgStreamHandler handler = null;
	private byte currentByte = 0;
	
	/**
	 * Packets have a fixed 64-byte payload after two 0xFF sync bytes, followed by one checksum
	 * byte.
	 */
	public ChampionParser(TgStreamReader reader, TgStreamHandler publisher) {
		this.reader = reader;
		this.handler = publisher;
		this.state = START;
		this.payloadLength = 64;
		this.payload = new byte[payloadLength];
	}	
	
	/**
	 * Uses a fixed 128-byte payload.
	 */
	public ChampionParser(TgStreamReader reader, TgStreamHandler publisher, int payloadLen) {
		this.reader = reader;
		this.handler = publisher;
		this.state = START;
		this.payloadLength = 128;
		this.payload = new byte[payloadLength];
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

		// State persists between calls, so a packet may span several buffers; returnValue reflects
		// the last packet completed in this call.
		for (int i = 0; i < parseLen; i++) {
			currentByte = buffer[i];

			switch (state) {
			case START:
				if ((currentByte & 0xFF) == 0xFF) {
					state = FIRST_SYNC_GOT;
				}
				break;

			case FIRST_SYNC_GOT:
				if ((currentByte & 0xFF) == 0xFF) {
					state = PAYLOAD;
					payloadIndex = 0;
					checksum = 0;
				} else {
					state = START;				
				}
				break;
			
			case PAYLOAD:
				payload[payloadIndex++] = currentByte;
				checksum += currentByte&0xff;					
				if (payloadIndex >= payloadLength) { //payload receive enough.
					state = CHKSUM;
				}
				break;

			case CHKSUM:
				receivedChecksum = (currentByte & 0xff);
				// The checksum is 256 minus the sum of the sync and payload bytes mod 256, so all
				// bytes plus the checksum sum to 0 mod 256. Example: a sum of 0x2FE gives 0xFE, so
				// the checksum is 0x02.
				checksum += 0xff;//include the two 0xFF sync bytes in the check sum.
				checksum += 0xff;
				checksum %= 256;
				// A zero sum keeps the checksum at 0 rather than 256, which keeps it in the byte
				// range 0..255.
				if(checksum==0)	checksum = 0;
				else checksum = 256 - checksum;
				state = START;
				if (receivedChecksum != checksum) {
					if (handler != null) {
						handler.onChecksumFail(payload, payloadLength, receivedChecksum);
					}
					returnValue = -2;
					reader.logError("ChampionParser", "CheckSum ERROR!!!!!", true);
				} else {					
					TgStreamReader.ChampionData data = reader.new ChampionData(payload, payloadLength);
					if (handler != null) {								
						handler.onDataReceived(128,0,data);
					}
					
					returnValue = 1;
				}
				
				break;

			default:
				break;
			}// switch
		}// for

		return returnValue;
	}
}
