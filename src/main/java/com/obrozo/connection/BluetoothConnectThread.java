package com.obrozo.connection;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * A thread to establish the socket and stream channel to bluetooth device.
 *
 */
final class BluetoothConnectThread extends StreamThread {
	
	private TgStreamReader parent = null;
	private Set<BluetoothDevice> bondedDevices = null;
	
	public BluetoothConnectThread(TgStreamReader parent) {
		this.parent = parent;
		// The bonded set is captured once here, so devices bonded later are not tried by this
		// thread.
		bondedDevices = parent.bluetoothAdapter.getBondedDevices();
	}

	/**
	 * Bonded devices are tried one by one until one of them connects
	 * or all of them have been tried.
	 */
	@Override
	public void run() {		
		if (bondedDevices.isEmpty()) {
			parent.logError("TgStreamReader", "There is no bonded device!", true);
			return;
		}

		// Discovery is cancelled before connecting, since an ongoing scan slows RFCOMM connection
		// attempts.
		if (parent.bluetoothAdapter.isDiscovering()) {
			parent.bluetoothAdapter.cancelDiscovery();
		}
		
		this.setStopped(false);
		this.markStarted();

		boolean connected = false;
		for (BluetoothDevice device : this.bondedDevices) {
			try {
				parent.bluetoothSocket = device.createRfcommSocketToServiceRecord(TgStreamReader.serviceUuid);
				parent.logDebug("TgStreamReader", "build socket: " + parent.bluetoothSocket.toString());
			} catch (Exception e) {
				parent.logDebug("TgStreamReader", "build socket: " + e.toString());
				continue;
			}
			parent.logDebug("TgStreamReader", "before socket connect ");
			try {
				parent.bluetoothSocket.connect();
				parent.changeState(2);
				parent.logDebug("TgStreamReader", "connected device: " + device.getName() + ", "
						+ device.getAddress());
				connected = true;
				break;
			} catch (Exception e) {
				parent.logDebug("TgStreamReader", "socket connect error: " + e.toString());
				// A failed connect closes the connection before the next bonded device is tried.
				parent.closeConnection();
			}		
		}//end for.
		
		// When no bonded device connected, state 100 is reported and no streams are taken.
		if (!connected) {
			parent.changeState(100);
			if (parent.readOnConnect) {
				parent.setReadOnConnect(false);
			}
			return;
		}

		try {
			parent.inputStream = parent.bluetoothSocket.getInputStream();
			parent.outputStream = parent.bluetoothSocket.getOutputStream();
			if (parent.readOnConnect) {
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
		
		// If the thread was stopped meanwhile, the connection is closed instead of kept.
		if (this.isStopped()) {
			parent.closeConnection();
		}
		return;		
	}
}
