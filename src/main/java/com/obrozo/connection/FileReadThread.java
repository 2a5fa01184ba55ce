package com.obrozo.connection;

/**
 * A thread reading recorded data from the input stream in chunks and passing it to the parser.
 * 
 *
 */
final class FileReadThread extends StreamThread {
	
	private TgStreamReader parent = null;

	FileReadThread(TgStreamReader parent) {
		this.parent = parent;
	}

	@Override
	public void run() {		
		this.setStopped(false);
		this.markStarted();
		
		parent.changeState(3);

		byte[] buffer = new byte[parent.fileReadSize];
		parent.logDebug("TgStreamReader", "ReadFileThread: " + Thread.currentThread().getName());
		while (!isStopped()) {//read data from file util end of file.
			try {
				// At most fileReadSize bytes are read per pass; zero available bytes is taken as
				// end of file and reported as state 6.
				int canReadCount = parent.inputStream.available();						
				if (canReadCount > parent.fileReadSize) {
					canReadCount = parent.fileReadSize;
				} else if (canReadCount == 0) {

					// end of the file.
					parent.changeState(6);
					return;
				}

				canReadCount = parent.inputStream.read(buffer, 0, canReadCount);
				parent.parser.parseBytes(buffer, canReadCount);

				// Sleeping fileReadInterval ms between chunks paces playback of the recorded data.
				Thread.sleep(parent.fileReadInterval);

			} catch (Exception e) {
				// A failing stream ends playback instead of being read again.
				parent.logError("TgStreamReader", e.toString(), true);
				return;
			}

		}

		return;
	}
}
