/*
 * Exercises TgStreamReader end to end through a handler that turns every callback into a text line
 * on a blocking queue, so each test can assert the exact order of events produced on the reader's
 * own thread. Live tests bond a shadowed headset socket, push hand-built ThinkGear packets into it
 * and watch states and data arrive. Playback tests feed byte streams directly and check row
 * parsing, checksum failures and the end state. The last test checks that a handed process is
 * ended by the exit cleanup hook.
 */
package com.obrozo.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.belmerix.cordova.cdvneurosky.Headset;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The connection library as a Java caller uses it, the headset being Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class TgStreamReaderTest {

    /** Each call to the handler as a line: "state 2", "data 128 -16", "checksum 2 0", "record 1". */
    static class Events implements TgStreamHandler {
        /**
         * Filled on the reader's thread and drained by the test thread through next(), so it has
         * to be a thread-safe queue.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Volatile because the test thread reads it after the event line arrives; null objects are
         * skipped so a later plain data event cannot wipe out the object a test is about to
         * inspect.
         */
        volatile Object lastObject;

        @Override
        public void onStatesChanged(int state) {
            lines.add("state " + state);
        }

        @Override
        public void onRecordFail(int flag) {
            lines.add("record " + flag);
        }

        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum) {
            lines.add("checksum " + length + " " + checksum);
        }

        @Override
        public void onDataReceived(int datatype, int data, Object obj) {
            if (obj != null) {
                lastObject = obj;
            }
            lines.add("data " + datatype + " " + data);
        }

        String next() throws InterruptedException {
            // Waits at most five seconds, so a missing event fails the test instead of hanging it.
            String line = lines.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", line);
            return line;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Events events = new Events();
    private BluetoothSocket headset;
    private TgStreamReader reader;

    @Before
    public void setUp() throws Exception {
        headset = Headset.bond();
    }

    @After
    public void tearDown() throws Exception {
        if (reader != null) {
            // Stopped first so that the read thread does not keep using the socket closed below.
            reader.stop();
        }
        // Clears the adapter's bonded devices and then closes the socket, so the next test starts
        // without this test's headset.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        headset.close();
    }

    /** A ThinkGear packet: two 0xAA, length, payload, inverted low byte of the payload sum. */
    private static byte[] packet(int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xAA);
        out.write(payload.length);
        int sum = 0;
        for (int b : payload) {
            out.write(b);
            sum += b;
        }
        // Keeps only the low byte of the inverted sum; for packet(0x02, 200) the sum is 202, and
        // ~202 & 0xFF gives 53.
        out.write(~sum & 0xFF);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Asked before the connection has its streams, reading starts once it has them. */
    private void readLive() throws Exception {
        readLive(new TgStreamReader(BluetoothAdapter.getDefaultAdapter(), events));
    }

    private void readLive(TgStreamReader reader) throws Exception {
        this.reader = reader;
        reader.start();
        reader.connect();
        // Both connect states have to be consumed here so that each test's next() call sees its
        // own first event.
        assertEquals("state 2", events.next());
        assertEquals("state 3", events.next());
    }

    @Test
    public void liveReadingFromBondedDeviceUntilClosed() throws Exception {
        readLive();
        assertTrue(reader.isBTConnected());
        // The second packet holds one 0x80 row of length 2 with bytes 0x01 0x00, and these are
        // read as 0x0100, which is 256.
        Headset.send(headset, join(packet(0x02, 200), packet(0x80, 0x02, 0x01, 0x00)));
        assertEquals("data 2 200", events.next());
        assertEquals("data 128 256", events.next());

        reader.close();
        assertEquals("state 5", events.next());
        assertFalse(headset.isConnected());
    }

    @Test
    public void directDeviceWhoseConnectFails() throws Exception {
        // The refused connect is expected to come back as state 100 rather than as an exception to
        // the caller.
        shadowOf(headset).setConnectException(new IOException("refused"));
        headset.close();
        reader = new TgStreamReader(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), events);
        reader.connect();
        assertEquals("state 100", events.next());
    }

    @Test
    public void readTimeoutWithoutData() throws Exception {
        TgStreamReader reader = new TgStreamReader(BluetoothAdapter.getDefaultAdapter(), events);
        reader.readTimeout = 200; // set before the read thread starts, so that it sees it
        readLive(reader);
        assertEquals("state 9", events.next());
    }

    @Test
    public void recordingWritesTheBytesReadAndFailsOnBadPath() throws Exception {
        readLive();
        // The missing directory makes the file unopenable, which is reported as record 1.
        reader.startRecording(new File(folder.getRoot(), "missing/capture.bin").getPath());
        assertEquals("record 1", events.next());

        File capture = folder.newFile("capture.bin");
        reader.startRecording(capture.getPath());
        byte[] bytes = packet(0x04, 50);
        Headset.send(headset, bytes);
        assertEquals("data 4 50", events.next());
        // the bytes are written after they are parsed
        for (int i = 0; i < 100 && capture.length() < bytes.length; i++) {
            Thread.sleep(20);
        }
        reader.stopRecording();
        assertArrayEquals(bytes, Files.readAllBytes(capture.toPath()));
    }

    /** Rows of recorded ThinkGear packets, played back to the end (6). */
    @Test
    public void playbackParsesThinkGearRows() throws Exception {
        int[] power = new int[26];
        power[0] = 0x83;
        power[1] = 24;
        power[2] = 0x01; // delta 0x010203
        power[3] = 0x02;
        power[4] = 0x03;
        power[25] = 0xFF; // middle gamma 0xFF
        byte[] badChecksum = packet(0x05, 60);
        badChecksum[badChecksum.length - 1] ^= 1;
        // The first packet has two 0x80 rows read as signed 16-bit values: 0xFFF0 gives -16 and
        // 0x8000 gives -32768. The 0x83 row carries 24 bytes, eight 3-byte values, with delta
        // first and middle gamma last.
        byte[] recorded = join(
                packet(0x80, 0x02, 0xFF, 0xF0, 0x80, 0x02, 0x80, 0x00),
                packet(power),
                badChecksum,
                // the second row claims more bytes than the payload holds: only the first counts
                packet(0x03, 70, 0x80, 0x04, 0x01),
                // an unknown row and a 0x84 of another length are skipped whole
                packet(0x16, 0x04, 0x84, 0x02, 0x04, 0x07, 0x02, 0x00));

        reader = new TgStreamReader(new ByteArrayInputStream(recorded), events);
        reader.start();
        assertEquals("state 3", events.next());
        assertEquals("data 128 -16", events.next());
        assertEquals("data 128 -32768", events.next());
        assertEquals("data 131 0", events.next());
        // The power row comes as the object of the 131 event, whose own value is 0.
        EEGPower row = (EEGPower) events.lastObject;
        assertEquals(0x010203, row.delta);
        assertEquals(0, row.highAlpha);
        assertEquals(0xFF, row.middleGamma);
        // The reported length is the payload length, 2, and the reported checksum is the flipped
        // byte as it was received.
        assertEquals("checksum 2 " + (badChecksum[badChecksum.length - 1] & 0xFF), events.next());
        // The last packet's 0x16 row is read with its one value byte and reported nowhere; then
        // the 0x84 row with its two bytes is skipped, leaving 0x02 0x00 as data 2 0.
        assertEquals("data 3 70", events.next());
        assertEquals("data 2 0", events.next());
        assertEquals("state 6", events.next());
    }

    @Test
    public void playbackEndsWhenTheStreamFails() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        InputStream failing = new InputStream() {
            @Override
            public int available() {
                return 1;
            }

            @Override
            public int read() throws IOException {
                reads.incrementAndGet();
                throw new IOException("closed");
            }
        };
        reader = new TgStreamReader(failing, events);
        reader.start();
        assertEquals("state 3", events.next());
        // Because available() keeps returning 1, a reader that retried after the failure would
        // push the count above one within this wait.
        Thread.sleep(300);
        assertEquals(1, reads.get());
    }

    @Test
    public void playbackOfChampionPacket() throws Exception {
        byte[] packet = new byte[67];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xFF;
        // The checksum here covers the two 0xFF header bytes as well. With the payload 0..63
        // adding 2016, the sum is 2526, which is 222 mod 256, so the checksum byte is 34 and all
        // 67 bytes add to a multiple of 256.
        int sum = 0xFF + 0xFF;
        for (int i = 0; i < 64; i++) {
            packet[2 + i] = (byte) i;
            sum += i;
        }
        packet[66] = (byte) (256 - sum % 256);

        reader = new TgStreamReader(new ByteArrayInputStream(packet), events);
        reader.useChampionParser(false);
        reader.start();
        assertEquals("state 3", events.next());
        assertEquals("data 128 0", events.next());
        TgStreamReader.ChampionData data = (TgStreamReader.ChampionData) events.lastObject;
        // The whole 64-byte payload comes as the event object, while the event's own value is 0.
        assertEquals(64, data.length);
        assertEquals(63, data.payload[63]);
        assertEquals("state 6", events.next());
    }

    @Test
    public void handedProcessIsEndedAtExit() throws Exception {
        Process process = new ProcessBuilder("sleep", "30").start();
        TgStreamReader.setProcess(process);
        // removeShutdownHook returns true only if setProcess registered this very thread, and
        // removing it also stops it from running again when the test JVM exits.
        assertTrue(Runtime.getRuntime().removeShutdownHook(TgStreamReader.cleanupThread));
        TgStreamReader.cleanupThread.run();
        // sleep 30 would outlive this five-second wait, so true means the hook ended the process.
        assertTrue(process.waitFor(5, TimeUnit.SECONDS));
    }
}
