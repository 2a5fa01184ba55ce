/*
 * Drives the plugin through execute actions under Robolectric, with a bonded shadow headset whose
 * socket is fed a recorded sample, and checks what each callback receives. Each test gets a fresh
 * activity, plugin and headset from setUp. Most tests first run a scan, whose two kept results
 * must arrive before anything else is checked. Results queues every PluginResult, so a test can
 * block up to five seconds for the next one in arrival order. tearDown empties the bonded set,
 * closes the headset socket and waits 200 ms.
 */
package com.belmerix.cordova.cdvneurosky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The plugin joined as Cordova joins it, with a bonded headset of Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class CDVObroZoTest {

    /** What reaches JavaScript through one callback. */
    static class Results extends CallbackContext {
        /**
         * Filled from whatever thread the plugin sends on; the blocking queue lets the test thread
         * wait for results in order.
         */
        final BlockingQueue<PluginResult> queue = new LinkedBlockingQueue<>();

        Results() {
            // The null web view is not reached by sendPluginResult, which is overridden below.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            queue.add(result);
        }

        PluginResult next() throws InterruptedException {
            // poll returns null after 5 seconds, so a missing result fails the test instead of
            // hanging it.
            PluginResult result = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no result", result);
            return result;
        }

        JSONObject nextKept() throws Exception {
            PluginResult result = next();
            // Only kept callbacks are expected here, the callback staying open for later updates;
            // the message must parse as a JSON object.
            assertTrue(result.getKeepCallback());
            return new JSONObject(result.getMessage());
        }
    }

    private AppCompatActivity activity;
    private CDVObroZo plugin;
    private BluetoothSocket headset;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        plugin = new CDVObroZo();
        // Location is not granted at this point, so initialising shows the permission dialog that
        // initializeAsksForLocationOnlyWhenNotGranted inspects.
        plugin.initialize(new CordovaInterfaceImpl(activity), null);
        // Bonded before any scan so the scan finds this device; per Headset, the shadows hand this
        // same socket to the plugin's reader.
        headset = Headset.bond();
    }

    /** Leaves the reader of a scan nothing to reconnect to, and lets a reconnect under way end. */
    @After
    public void tearDown() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        headset.close();
        Thread.sleep(200);
    }

    private Results execute(String action) throws Exception {
        Results results = new Results();
        // Actions run through this helper must be ones execute accepts; an unknown one is tried
        // directly in fixedAnswersAndUnknownActions.
        assertTrue(plugin.execute(action, new CordovaArgs(new JSONArray()), results));
        return results;
    }

    private Results scan() throws Exception {
        Results scan = execute("startNeuroSkysScan");
        // A scan yields 'started' then 'changed', both kept; the returned Results goes on
        // receiving the scan's later results.
        assertEquals("started", scan.nextKept().getString("type"));
        assertEquals("changed", scan.nextKept().getString("type"));
        return scan;
    }

    private static float value(JSONObject update, String type, int packetType) throws Exception {
        assertEquals(type, update.getString("type"));
        assertEquals(String.valueOf(packetType), update.getString("packetType"));
        // EEGAvg is read as a string and parsed, so it must be numeric text.
        return Float.parseFloat(update.getString("EEGAvg"));
    }

    @Test
    public void initializeAsksForLocationOnlyWhenNotGranted() {
        // The dialog comes from setUp's initialize; no permission is requested until its positive
        // button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Brainiak Needs Your Permission", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click queued before the requested permission is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Clearing the earlier dialog keeps it from satisfying the check that a second plugin,
        // initialised with the permission granted, shows none.
        ShadowAlertDialog.reset();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        new CDVObroZo().initialize(new CordovaInterfaceImpl(activity), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scanConnectsToTheHeadsetAndReportsReading() throws Exception {
        scan();
        // The scan's results alone don't prove the link; this checks the headset socket itself.
        assertTrue(headset.isConnected());
    }

    @Test
    public void selectedCallbackGetsSignalQualityAndBandPowers() throws Exception {
        scan();
        Results select = execute("selectObroZo");
        JSONObject started = select.nextKept();
        assertEquals("started", started.getString("type"));
        assertEquals("true", started.getString("hsiWatch"));

        // The whole file goes through the shared socket; the results below must come in exactly
        // this order.
        Headset.send(headset, Files.readAllBytes(Paths.get("src/test/resources/sample-10hz.bin")));
        // Poor signal 200 (no contact) is level 3.
        assertEquals(300f, value(select.nextKept(), "hsi", 25), 0f);
        // Band averages arrive as 'dataa' with packet types 8 to 12 in the order alpha, beta,
        // delta, theta, gamma; the assert below expects alpha to be the largest.
        float alpha = value(select.nextKept(), "dataa", 8);
        float beta = value(select.nextKept(), "dataa", 9);
        float delta = value(select.nextKept(), "dataa", 10);
        float theta = value(select.nextKept(), "dataa", 11);
        float gamma = value(select.nextKept(), "dataa", 12);
        assertTrue(alpha > beta && alpha > delta && alpha > theta && alpha > gamma && gamma > 0);
        // The ratios divide by alpha + beta + 2 × gamma, gamma counted twice: alpha 4, beta 2,
        // gamma 1 give total 8 and ratios 0.5, 0.25, 0.25, which sum to 1.
        float total = alpha + beta + 2 * gamma;
        assertEquals(alpha / total, value(select.nextKept(), "datar", 13), 1e-6f);
        assertEquals(beta / total, value(select.nextKept(), "datar", 14), 1e-6f);
        assertEquals(2 * gamma / total, value(select.nextKept(), "datar", 17), 1e-6f);
        // Poor signal 25 is level 1, reported as 99.
        assertEquals(99f, value(select.nextKept(), "hsi", 25), 0f);
    }

    @Test
    public void unselectStopsTheUpdates() throws Exception {
        scan();
        Results select = execute("selectObroZo");
        // Drops the select's 'started' result so that anything left in the queue would come from
        // the headset data.
        select.nextKept();
        Results unselect = execute("unselectObroZo");
        PluginResult ok = unselect.next();
        assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
        // Unselect answers once with OK and does not keep its callback.
        assertFalse(ok.getKeepCallback());

        Headset.send(headset, Files.readAllBytes(Paths.get("src/test/resources/sample-10hz.bin")));
        // Half a second without any result on the selected callback, after the whole sample is
        // sent, counts as stopped updates.
        assertNull(select.queue.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void fixedAnswersAndUnknownActions() throws Exception {
        // These answers need no scan and no headset traffic: OK for stopNeuroSkysScan, one device
        // named 'ObroZo Device' from getNeuroSkys, and the text true from isBluetoothEnabled.
        assertEquals(PluginResult.Status.OK.ordinal(), execute("stopNeuroSkysScan").next().getStatus());
        JSONArray devices = new JSONArray(execute("getNeuroSkys").next().getMessage());
        assertEquals(1, devices.length());
        assertEquals("ObroZo Device", devices.getJSONObject(0).getString("name"));
        assertEquals("true", execute("isBluetoothEnabled").next().getMessage());
        // execute returns false for an action it doesn't handle, such as connectMuse.
        assertFalse(plugin.execute("connectMuse", new CordovaArgs(new JSONArray()), new Results()));
    }

    private static Set<Thread> readThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by simple class name, so a thread of any class called StreamReadThread
            // counts.
            if (thread.getClass().getSimpleName().equals("StreamReadThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** A new scan stops the reader that is connected before it starts another. */
    @Test
    public void newScanStopsTheConnectedReader() throws Exception {
        Set<Thread> earlier = readThreads();
        scan();
        Set<Thread> first = readThreads();
        // Subtracting the threads alive before the scan leaves only those this scan started;
        // exactly one must be new.
        first.removeAll(earlier);
        assertEquals(1, first.size());

        assertEquals("started", execute("startNeuroSkysScan").nextKept().getString("type"));
        Thread reading = first.iterator().next();
        // The second scan has to stop the first reader, so its thread must end within 2 seconds.
        reading.join(2000);
        assertFalse(reading.isAlive());
    }

    /** No data for the read timeout: the plugin closes the reader's connection. */
    @Test
    public void readTimeoutClosesTheConnection() throws Exception {
        scan();
        // 8 seconds leaves room above the reader's default readTimeout of 5000 ms, after which the
        // socket is expected to be closed.
        long end = System.currentTimeMillis() + 8000;
        // Polls every 50 ms, so the test ends as soon as the socket reads as closed instead of
        // always waiting 8 seconds.
        while (headset.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(headset.isConnected());
    }
}
