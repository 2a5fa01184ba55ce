package com.obrozo.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads a ThinkGear stream from a bonded Bluetooth device, from one given device, or from
 * recorded bytes, and hands what the parser finds to the handler.
 *
 * States: 2 connected, 3 working (reading), 5 disconnected, 6 end of recorded data,
 * 9 no data for readTimeout ms, 100 connect failed.
 */
public class TgStreamReader {

	/** Serial port profile. */
	static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	static Process process = null;

	/** Ends the handed process when the program exits. */
	static final CleanupThread cleanupThread = new CleanupThread();

	static {
		Runtime.getRuntime().addShutdownHook(cleanupThread);
	}

	BluetoothAdapter bluetoothAdapter = null;
	BluetoothDevice bluetoothDevice = null;
	BluetoothSocket bluetoothSocket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	ByteParser parser;
	boolean readOnConnect = false;
	boolean recordEnabled = false;
	OutputStream recordStream = null;
	int readTimeout = 5000;
	int fileReadSize = 512;
	int fileReadInterval = 125;

	private final TgStreamHandler handler;
	private final boolean fromFile;
	private StreamThread connectThread = null;
	private StreamThread readThread = null;

	public TgStreamReader(BluetoothAdapter adapter, TgStreamHandler handler) {
		this(handler, false);
		this.bluetoothAdapter = adapter;
	}

	public TgStreamReader(BluetoothDevice device, TgStreamHandler handler) {
		this(handler, false);
		this.bluetoothDevice = device;
	}

	/** Plays back recorded bytes. */
	public TgStreamReader(InputStream recorded, TgStreamHandler handler) {
		this(handler, true);
		this.inputStream = recorded;
	}

	private TgStreamReader(TgStreamHandler handler, boolean fromFile) {
		this.handler = handler;
		this.fromFile = fromFile;
		this.parser = new PacketParser(this, handler);
	}

	public static void setProcess(Process p) {
		process = p;
	}

	/** Switches to the Champion MCU packets: 64-byte payloads, or 128-byte ones when asked. */
	public void useChampionParser(boolean longPayload) {
		parser = longPayload ? new ChampionParser(this, handler, 128) : new ChampionParser(this, handler);
	}

	public void connect() {
		if (bluetoothAdapter != null) {
			connectThread = new BluetoothConnectThread(this);
		} else if (bluetoothDevice != null) {
			connectThread = new DirectConnectThread(this);
		} else {
			return;
		}
		connectThread.start();
	}

	/**
	 * Starts reading; before the connection has its streams, reading starts once it has them.
	 */
	public synchronized void start() {
		if (readThread != null && readThread.isRunning()) {
			return;
		}
		if (inputStream == null) {
			readOnConnect = true;
			return;
		}
		readThread = fromFile ? new FileReadThread(this) : new StreamReadThread(this);
		readThread.start();
	}

	public void stop() {
		if (connectThread != null) {
			connectThread.setStopped(true);
		}
		if (readThread != null) {
			readThread.setStopped(true);
		}
	}

	/** Stops reading and closes the connection; a reader that was connected reports 5. */
	public void close() {
		stop();
		boolean wasConnected = isBTConnected();
		closeConnection();
		if (wasConnected) {
			changeState(5);
		}
	}

	public boolean isBTConnected() {
		return bluetoothSocket != null && bluetoothSocket.isConnected();
	}

	/** Records the live bytes to the file; onRecordFail(1) when it can't be opened. */
	public void startRecording(String path) {
		try {
			recordStream = new FileOutputStream(path);
			recordEnabled = true;
		} catch (IOException e) {
			logError("TgStreamReader", "record: " + e.toString(), true);
			if (handler != null) {
				handler.onRecordFail(1);
			}
		}
	}

	public void stopRecording() {
		recordEnabled = false;
		closeQuietly(recordStream);
		recordStream = null;
	}

	void setReadOnConnect(boolean readOnConnect) {
		this.readOnConnect = readOnConnect;
	}

	/** Closes the streams and the socket, each even when closing another one failed. */
	void closeConnection() {
		closeQuietly(inputStream);
		closeQuietly(outputStream);
		closeQuietly(bluetoothSocket);
		inputStream = null;
		outputStream = null;
		bluetoothSocket = null;
	}

	private void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			logError("TgStreamReader", "close: " + e.toString(), true);
		}
	}

	void changeState(int state) {
		if (handler != null) {
			handler.onStatesChanged(state);
		}
	}

	void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	void logError(String tag, String msg, boolean enabled) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	/** A valid Champion packet: a copy of its payload. */
	public class ChampionData {
		public final byte[] payload;
		public final int length;

		public ChampionData(byte[] payload, int length) {
			this.payload = Arrays.copyOf(payload, length);
			this.length = length;
		}
	}
}
