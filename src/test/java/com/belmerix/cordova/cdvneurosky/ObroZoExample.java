/*
 * Runs the plugin once for each listed action, in the given order, printing every result each
 * callback receives; after selectObroZo, the headset also sends the whole recording. Each action
 * gets its own callback, and the next action starts only after that callback has been quiet for
 * half a second, so one action's results print before the next begins. A permission dialog shown
 * on initialise is accepted first and the requested permissions are printed.
 */
package com.belmerix.cordova.cdvneurosky;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The example: plays Cordova's part for the plugin under Robolectric (the Android host), with a
 * bonded headset (Robolectric's Bluetooth shadows) that sends the bytes of a ThinkGear recording.
 * Prints each result that reaches JavaScript. Run it with the README's command:
 * mvn -B test -Dtest=ObroZoExample -Drecording=FILE -Dactions=ACTION,ACTION,...
 */
@RunWith(RobolectricTestRunner.class)
public class ObroZoExample {

    /** Prints what reaches JavaScript: status, keep-callback, message. */
    static class PrintingCallback extends CallbackContext {
        private final String action;
        /**
         * Set at construction, so settle waits at least half a second even for an action that
         * sends nothing.
         */
        private volatile long lastResult = System.currentTimeMillis();

        PrintingCallback(String action) {
            super(action, null);
            this.action = action;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            lastResult = System.currentTimeMillis();
            // The status number indexes PluginResult.Status, so the printout shows its name, such
            // as OK.
            System.out.println(action + ": " + PluginResult.Status.values()[result.getStatus()]
                    + " keep=" + result.getKeepCallback() + " " + result.getMessage());
        }

        /** Waits until no result came for half a second. */
        void settle() throws InterruptedException {
            while (System.currentTimeMillis() - lastResult < 500) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        CDVObroZo plugin = new CDVObroZo();
        plugin.initialize(new CordovaInterfaceImpl(activity), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog appears when location is already granted; otherwise the positive button is
        // clicked and the looper idled so that the permission request is made before it is
        // printed.
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("requested: "
                    + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }

        BluetoothSocket headset = Headset.bond();
        // Both the recording and the actions system properties must be set; a missing one gives
        // null and the run fails.
        byte[] recording = Files.readAllBytes(Paths.get(System.getProperty("recording")));

        for (String action : System.getProperty("actions").split(",")) {
            PrintingCallback callback = new PrintingCallback(action);
            if (!plugin.execute(action, new CordovaArgs(new JSONArray()), callback)) {
                // An action execute rejects is printed as INVALID_ACTION through the same
                // callback, so it shows up like any other result.
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
            if (action.equals("selectObroZo")) {
                // Sent only after the select, so the plugin is already watching when the bytes
                // arrive.
                Headset.send(headset, recording);
            }
            callback.settle();
        }
    }
}
