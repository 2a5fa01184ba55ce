package com.belmerix.cordova.cdvneurosky;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * The headset of the example and the tests: one bonded device of Robolectric's Bluetooth shadows,
 * whose socket (the shadows hand out one for every device) delivers the bytes sent to it.
 */
public final class Headset {

    private Headset() {
    }

    public static BluetoothSocket bond() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device.createRfcommSocketToServiceRecord(null);
    }

    /**
     * Sends the bytes in pieces that fit the socket's 1 KB pipe, each once the reader has drained
     * the one before: a full pipe would hold the writer back for a second each time.
     */
    public static void send(BluetoothSocket socket, byte[] bytes) throws IOException, InterruptedException {
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        InputStream in = socket.getInputStream();
        for (int i = 0; i < bytes.length; i += 1024) {
            while (in.available() > 0) {
                Thread.sleep(1);
            }
            out.write(bytes, i, Math.min(1024, bytes.length - i));
        }
    }
}
