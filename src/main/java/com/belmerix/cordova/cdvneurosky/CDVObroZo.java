/*
 * Bridges a Bluetooth EEG headset to JavaScript as a Cordova plugin, turning reader events into
 * JSON results. `execute` routes each action. `startNeuroSkysScan` stores a kept-alive scan
 * callback and calls `initBluetooth`, which builds a `TgStreamReader` wired to the `callback`
 * handler. Connection-state codes from that handler drive the reader and the algorithm SDK's init.
 * `onDataReceived` feeds signal-quality values and 512-sample raw batches into `NskAlgoSdk`, whose
 * listeners call `signalQualityUpdate` and `bandPowerUpdate`. Those send results only to
 * `museCallback`, set by `selectObroZo` and cleared by `unselectObroZo`, so nothing reaches
 * JavaScript until a device is selected.
 */
package com.belmerix.cordova.cdvneurosky;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obrozo.AlgoSdk.NskAlgoDataType;
import com.obrozo.AlgoSdk.NskAlgoSdk;
import com.obrozo.AlgoSdk.NskAlgoType;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVObroZo extends CordovaPlugin {
    String TAG = "ObroZoPlugin";
    Activity activity; // set in initialize
    private NskAlgoSdk manager = null;
    /**
     * Starts true, so the first `btWorking` call uninitialises the SDK before its first init;
     * afterwards it records whether the last `NskAlgoInit` returned 0.
     */
    private boolean btRunning = true;
	/**
	 * Held with keepCallback so it receives the "started" event and later "changed" events;
	 * assigned only by `startNeuroSkysScan`.
	 */
	public CallbackContext scanCallback = null;
    /**
     * Destination of every `sendEEGUpdate`; while null, band-power and signal-quality updates are
     * silently dropped.
     */
    public CallbackContext museCallback = null;
    /**
     * The one-element array is replaced by a 512-slot buffer in `initBluetooth`, which runs before
     * any reader exists, so raw samples always land in the larger buffer.
     */
    private short[] raw_data = {0};
    private int raw_data_index = 0;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
        manager = new NskAlgoSdk();
        museCallback = null;
        // Runs once per plugin load, so the permission prompt can appear before any scan is
        // requested.
        checkBTLEPermissions();
	}

	private void checkBTLEPermissions() {
		// Only when coarse location is not yet granted does the explanatory dialog appear; the
		// system request follows only after the user taps the button.
		if (android.content.pm.PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
				}
			};
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle("Brainiak Needs Your Permission")
					.setMessage("Brainiak needs a few permissions to work properly. On the next screens, tap \"Allow\" to proceed. "
							+ "If you deny, Brainiak will not work properly until you go into your Android settings and allow.")
					.setPositiveButton("I Understand", listener)
					.create();
			dialog.show();
		}
	}

    private TgStreamReader btReader;

    /**
     * Acts only on a connected reader; a reader that exists but is not connected is neither
     * stopped nor closed.
     */
    private void stopBluetoothReader() {
        if ( btReader != null ) {
            if (btReader.isBTConnected()) {
                btReader.stop();
                btReader.close();
            }
        }
    }

    /**
     * Clears the sample buffer and replaces the stream reader, then registers both listeners
     * again. It runs on every scan start and also after a failure or a disconnect. A connected
     * reader is stopped and closed first; its disconnect (state 5) comes back here to replace it.
     */
    private void initBluetooth() {
        // The buffer and index are reset even on the early-return path, so a partial batch from
        // the old connection is never mixed into the next one.
        raw_data = new short[512];
        raw_data_index = 0;

        if (btReader != null && btReader.isBTConnected()) {
            stopBluetoothReader();
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The shared `callback` handler receives every state change and data value from this
        // reader.
        btReader = new TgStreamReader(bluetoothAdapter, callback);

        btReader.connect();

        manager.setOnSignalQualityListener(new NskAlgoSdk.OnSignalQualityListener() {
            @Override
            public void onSignalQuality(int level) {
                // Example: level 1 gives 100, lowered to 99; level 0 gives 0 and level 2 gives
                // 200, both unchanged, so only level 1 is pulled below 100.
                int hsi = level * 100;
                if (hsi >= 100 && hsi < 200) hsi -= 1;

                signalQualityUpdate(hsi);
            }
        });

        manager.setOnBPAlgoIndexListener(new NskAlgoSdk.OnBPAlgoIndexListener() {
            @Override
            public void onBPAlgoIndex(float delta, float theta, float alpha, float beta, float gamma) {
                // The SDK delivers delta, theta, alpha, beta, gamma, while `bandPowerUpdate` takes
                // alpha, beta, delta, theta, gamma, hence the reordered arguments.
                bandPowerUpdate(alpha, beta, delta, theta, gamma);
            }
        });

    }

    private void btConnected() {
        // Reached through state code 2; starting the stream is what makes `onDataReceived` begin
        // firing.
        btReader.start();
    }

    private void btWorking() {
        // The mask holds only the band-power algorithm; further types would be added into this
        // sum.
        int algoTypes = 0x00000000;


        algoTypes += NskAlgoType.NSK_ALGO_TYPE_BP.value;

        // Any previous init is undone first so `NskAlgoInit` starts fresh on every state-3 event.
        if ( btRunning ) {
            NskAlgoSdk.NskAlgoUninit();
            btRunning = false;
        }

        // The SDK gets the app's private files directory as its working path; a non-zero return
        // leaves `btRunning` false.
        int ret = manager.NskAlgoInit(algoTypes, activity.getFilesDir().getAbsolutePath());
        if (ret == 0) {
            btRunning = true;
        }

        // Tells the scan listener the connection reached the working state; skipped if no scan was
        // started.
        if (scanCallback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "changed");

                // send output data
                PluginResult dataResult = new PluginResult(PluginResult.Status.OK, json);
                dataResult.setKeepCallback(true);
                scanCallback.sendPluginResult(dataResult);
            } catch (JSONException jsonEx) {
                scanCallback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, jsonEx.getMessage()));
            }
        }
    }

    private void btGetDataTimeOut() {
        // Case 9 reaches this method and then falls into default, which only breaks, so the
        // fall-through has no extra effect.
        stopBluetoothReader();
    }

    private void btDisconnected() {
        // The SDK is uninitialised before the reader is rebuilt, so `btWorking` on the next
        // connection inits it from a clean state.
        NskAlgoSdk.NskAlgoUninit();
        initBluetooth();
    }

    private void btFailed() {
        // Retries with a fresh reader without touching the SDK state.
        initBluetooth();
    }

    private TgStreamHandler callback = new TgStreamHandler() {
        @Override
        public void onStatesChanged(int connectionStates) {
            // Only codes 100, 2, 3, 5 and 9 lead anywhere; every other code is ignored.
            switch (connectionStates) {
                case 100:
                    btFailed();
                    break;
                case 2:
                    btConnected();
                    break;
                case 3:
                    btWorking();
                    break;
                case 5:
                    btDisconnected();
                    break;
                case 9:
                    btGetDataTimeOut();
                default:
                    break;
            }

        }

        @Override
        public void onRecordFail(int flag) {

        }

        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum) {

        }

        @Override
        public void onDataReceived(int datatype, int data, Object obj) {
            // Listed types are accepted and discarded; only type 2 (one value passed as a
            // signal-quality sample) and type 0x80 (raw EEG) reach the SDK.
            switch (datatype) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 0x37:
                case 0x38:
                case 0x39:
                case 0x3A:
                    break;

                case 2:
                    short[] poorSignal = {(short) data};
                    manager.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_PQ.value, poorSignal, poorSignal.length);
                    break;
                case 0x80:
                    //rawdata used to calculate ALgoIndex
                    raw_data[raw_data_index++] = (short) data;
                    if (raw_data_index == 512) {
                        manager.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_EEG.value, raw_data,
                                raw_data_index);

                        raw_data_index = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        // `manager` is null only before `initialize`; then, and for any unknown action, false is
        // returned, which Cordova reports as an invalid action.
        if ( manager != null ) {
            if (action.equals("startNeuroSkysScan")) {
                return this.startNeuroSkysScan(args, callbackContext);
            } else if ( action.equals("stopNeuroSkysScan")) {
                return this.stopNeuroSkysScan(args, callbackContext);
            } else if ( action.equals("getNeuroSkys")) {
                return this.getNeuroSkys(args, callbackContext);
            } else if ( action.equals("isBluetoothEnabled")) {
                return this.isBluetoothEnabled(args, callbackContext);
            } else if ( action.equals("selectObroZo")) {
                return this.selectObroZo(args, callbackContext);
            } else if ( action.equals("unselectObroZo")) {
                return this.unselectObroZo(args, callbackContext);
            }
        }

        return false;
    }

    /**
     * "started" is sent before `initBluetooth`, so the JavaScript side sees it even if connecting
     * later fails.
     */
    protected boolean startNeuroSkysScan(CordovaArgs args, CallbackContext callbackContext) {
        try {
            scanCallback = callbackContext;
            JSONObject json = new JSONObject();
            json.put("type", "started");

            // send output data
            PluginResult dataResult = new PluginResult(PluginResult.Status.OK, json);
            dataResult.setKeepCallback(true);
            scanCallback.sendPluginResult(dataResult);

            this.initBluetooth();
        } catch (JSONException jsonEx) {
            // `scanCallback` is assigned first in the try block, so it is non-null when this
            // handler runs.
            scanCallback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, jsonEx.getMessage()));
        }

        return true;
    }

    protected boolean stopNeuroSkysScan(CordovaArgs args, CallbackContext callbackContext) {
        // Only acknowledges with success; the reader, SDK and `scanCallback` are left as they are.
        callbackContext.success();
        return true;
    }

    protected boolean getNeuroSkys(CordovaArgs args, CallbackContext callbackContext) {

        try {
            // The list is fixed: one entry with constant name and IDs, built without any Bluetooth
            // discovery.
            JSONArray arr = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("name", "ObroZo Device");
            json.put("mfgID", "GENERIC");
            json.put("deviceID", "GENERIC_XYZ");
            arr.put(json);

            PluginResult result = new PluginResult(PluginResult.Status.OK, arr);

            // send output data
            callbackContext.sendPluginResult(result);

        } catch (JSONException jsonEx) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, jsonEx.getMessage()));
        }

        return true;
    }

    protected boolean isBluetoothEnabled(CordovaArgs args, CallbackContext callbackContext) {
        // Always reports true without querying the Bluetooth adapter.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
        return true;
    }

    protected boolean selectObroZo(CordovaArgs args, CallbackContext callbackContext) {
        try {
            //clear old data before connect
            NskAlgoSdk.NskAlgoStop();
            NskAlgoSdk.NskAlgoStart(false);

            this.museCallback = callbackContext;
            JSONObject json = new JSONObject();
            json.put("type", "started");

            // flags
            json.put("connectionWatch", "false");
            json.put("rawEEGWatch", "true");
            json.put("filteredEEGWatchA", "true");
            json.put("filteredEEGWatchR", "true");
            json.put("artifactWatch", "false");
            json.put("batteryWatch", "false");
            json.put("hsiWatch", "true");

            PluginResult dataResult = new PluginResult(PluginResult.Status.OK, json);
            dataResult.setKeepCallback(true);
            callbackContext.sendPluginResult(dataResult);

        } catch (JSONException jsonEx) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, jsonEx.getMessage()));
        }

        return true;
    }

    protected boolean unselectObroZo(CordovaArgs args, CallbackContext callbackContext) {
        // After this, listener output still arrives but `sendEEGUpdate` drops it because
        // `museCallback` is null.
        NskAlgoSdk.NskAlgoStop();
        this.museCallback = null;

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        return true;
    }

    // MUSE-specific
    private enum MuseDataPacketType {
        ACCELEROMETER, // 0
        GYRO, // 1
        EEG, // 2
        DROPPED_ACCELEROMETER, // 3
        DROPPED_EEG, // 4
        QUANTIZATION, // 5
        BATTERY, // 6
        DRL_REF, // 7
        ALPHA_ABSOLUTE, // 8
        BETA_ABSOLUTE, // 9
        DELTA_ABSOLUTE, // 10
        THETA_ABSOLUTE, // 11
        GAMMA_ABSOLUTE, // 12
        ALPHA_RELATIVE, // 13
        BETA_RELATIVE, // 14
        DELTA_RELATIVE, // 15
        THETA_RELATIVE, // 16
        GAMMA_RELATIVE, // 17
        ALPHA_SCORE, // 18
        BETA_SCORE, // 19
        DELTA_SCORE, // 20
        THETA_SCORE, // 21
        GAMMA_SCORE, // 22
        IS_GOOD, // 23
        HSI, // 24
        HSI_PRECISION, // 25
        ARTIFACTS, // 26
        TOTAL, // 27
    };

    /**
     * Every channel, average and sum field carries the same single value, the timestamp is always
     * "0", and all values are sent as strings.
     */
    public void sendEEGUpdate(String type, MuseDataPacketType packetType, float value) {

        if ( this.museCallback != null ) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", type);

                json.put("packetType", String.valueOf(packetType.ordinal()));
                json.put("timestamp", "0");
                json.put("EEGC1", String.valueOf(value));
                json.put("EEGC2", String.valueOf(value));
                json.put("EEGC3", String.valueOf(value));
                json.put("EEGC4", String.valueOf(value));
                json.put("EEGAvg", String.valueOf(value));
                json.put("EEGSum", String.valueOf(value));
                json.put("EEGLAvg", String.valueOf(value));
                json.put("EEGLSum", String.valueOf(value));
                json.put("EEGRAvg", String.valueOf(value));
                json.put("EEGRSum", String.valueOf(value));

                PluginResult dataResult = new PluginResult(PluginResult.Status.OK, json);
                dataResult.setKeepCallback(true);
                this.museCallback.sendPluginResult(dataResult);

            } catch (JSONException jsonEx) {
                // Serialization errors are reported on the same kept callback, so the listener
                // sees them in the data stream.
                this.museCallback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, jsonEx.getMessage()));
            }
        }
    }

    public void signalQualityUpdate( int quality ) {
        // The int quality widens to float, so 99 is sent as "99.0".
        sendEEGUpdate("hsi", MuseDataPacketType.HSI_PRECISION, quality);
    }

    public void bandPowerUpdate( float alpha, float beta, float delta, float theta, float gamma ) {
        // Example: alpha 0.3, beta 0.2, gamma 0.25 gives total 1.0 and relative values 0.3, 0.2
        // and 0.5, which sum to 1. Delta and theta get no relative value. If alpha, beta and gamma
        // are all 0, each division yields NaN, which is sent as the string "NaN".
        float total = alpha + beta + gamma * 2;

        sendEEGUpdate("dataa", MuseDataPacketType.ALPHA_ABSOLUTE, alpha);
        sendEEGUpdate("dataa", MuseDataPacketType.BETA_ABSOLUTE, beta);
        sendEEGUpdate("dataa", MuseDataPacketType.DELTA_ABSOLUTE, delta);
        sendEEGUpdate("dataa", MuseDataPacketType.THETA_ABSOLUTE, theta);
        sendEEGUpdate("dataa", MuseDataPacketType.GAMMA_ABSOLUTE, gamma);

        sendEEGUpdate("datar", MuseDataPacketType.ALPHA_RELATIVE, alpha / total);
        sendEEGUpdate("datar", MuseDataPacketType.BETA_RELATIVE, beta / total);
        sendEEGUpdate("datar", MuseDataPacketType.GAMMA_RELATIVE, (gamma * 2) / total);
    }
}
