package com.obrozo.connection;

/**
 * A thread to connect device directly.
 *
 */
final class DirectConnectThread extends StreamThread {
	
	private TgStreamReader parent = null;

	DirectConnectThread(TgStreamReader parent) {
		this.parent = parent;
	}

	/**
	 * Connects to the selected device and exits if the connection fails.
	 * When connected, reading is started if the reader asked for it.
	 */
	@Override
	public void run() {
		
		// Marked as started before the blocking connect, so a stop requested during it is seen at
		// the end.
		this.setStopped(false);
		this.markStarted();
		
		try {
			parent.bluetoothSocket = parent.bluetoothDevice.createRfcommSocketToServiceRecord(TgStreamReader.serviceUuid);
			parent.logDebug("TgStreamReader", "will connect device: " + parent.bluetoothDevice.getName() + ", " + parent.bluetoothDevice.getAddress());
			parent.bluetoothSocket.connect();
			parent.changeState(2);
		}
		catch (Exception e) {
			// On connect failure state 100 is reported, any pending read request is dropped and no
			// streams are taken.
			parent.changeState(100);
			if (parent.readOnConnect) {
				parent.setReadOnConnect(false);
			}
			parent.logDebug("TgStreamReader", "Connect to Device failed:" + e.toString());
			return;
		}
		
		try {
			parent.inputStream = parent.bluetoothSocket.getInputStream();
			parent.outputStream = parent.bluetoothSocket.getOutputStream();
			if (parent.readOnConnect) {//start reading once connected.
				parent.setReadOnConnect(false);
				parent.start();
			}
		} catch (Exception e) {
			parent.changeState(100);
			if (parent.readOnConnect) {
				parent.setReadOnConnect(false);
			}
			parent.closeConnection();
			parent.logError("TgStreamReader", "get input stream: " + e.toString(), true);
		}
		
		// A stop requested during the connect closes the new connection.
		if (this.isStopped()) {
			parent.closeConnection();
		}
		return;		
	}
}
