package com.obrozo.connection;

/**
 * A connect or read thread of the reader, which can be asked to stop.
 */
abstract class StreamThread extends Thread {

	private volatile boolean stopped = false;
	private volatile boolean started = false;

	void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	boolean isStopped() {
		return stopped;
	}

	void markStarted() {
		started = true;
	}

	/**
	 * True once run() has marked the thread started, until it is stopped or ends.
	 */
	boolean isRunning() {
		return started && !stopped && isAlive();
	}
}
