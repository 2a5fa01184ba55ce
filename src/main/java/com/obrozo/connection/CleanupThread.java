/*
 * Destroys the reader's shared process, if one exists, and clears it.
 */
package com.obrozo.connection;

final class CleanupThread extends Thread {	
	
	@Override
	public void run() {
		if (TgStreamReader.process != null) {
			TgStreamReader.process.destroy();
			TgStreamReader.setProcess(null);
		}
	}
}
