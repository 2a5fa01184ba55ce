package com.obrozo.connection;

import android.util.Log;

/**
 * A thread reading live data from the input stream and passing it to the parser.
 * 
 *
 */
final class StreamReadThread extends StreamThread {

	private TgStreamReader reader = null;
	private boolean readStarted = false;
	private long waitStart = 0;
	private long now = 0;


	StreamReadThread(TgStreamReader reader) {
		this.reader = reader;
	}

	@Override
	public void run() {		
		this.setStopped(false);
		this.markStarted();
		
		this.reader.changeState(3);
		
		int count = 0;
		this.reader.logDebug("TgStreamReader", "ReadThread: " + Thread.currentThread().getName() );
		readStarted = false;
		while (!this.isStopped()) {
			try {
				count = 0;	
				while ((count == 0) && !this.isStopped()) {
					// The timeout clock starts when waiting begins and is reset after each
					// successful read.
					if (!readStarted) { 
						readStarted = true;
						waitStart = System.currentTimeMillis(); //for reading timeout.
					}
					count = this.reader.inputStream.available();

					if (count == 0) { //nothing to read, then check timeout.
						now = System.currentTimeMillis();
						// No data for longer than readTimeout ms ends the thread with state 9.
						if ((now - waitStart) > this.reader.readTimeout) {
							this.reader.changeState(9);
							return;
						}
						try {
							// sleep(0) gives no real pause between polls.
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}//end try
					}//end if
				}//end while
				
				readStarted = false;
				byte[] buffer = new byte[count];
				count = this.reader.inputStream.read(buffer, 0, count);
				this.reader.parser.parseBytes(buffer, count); //pass the data to the parser.
				// Bytes are recorded only after parsing, and only when recording is on and a
				// record stream exists.
				if(this.reader.recordEnabled && this.reader.recordStream != null){
					this.reader.recordStream.write(buffer, 0, count);
				}
			} catch (Exception e) {
				this.reader.logError("TgStreamReader", "Read thread Ex: " + e.toString(), true);
			}
		}
		
		Log.d("TgStreamReader", "ReadThread end");
	}
}
