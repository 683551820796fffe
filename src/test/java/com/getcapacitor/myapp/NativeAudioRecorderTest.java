/*
 * Runs the NativeAudioRecorder plugin through the bridge against a shadowed microphone that hands
 * out bytes whose values depend on their position. Every byte handed out is also appended to fed,
 * so a recording can be compared byte for byte with what was read. feedMicrophone must run before
 * the activity starts recording, and clearMicrophone removes the source after each test. The tests
 * cover a full recording, the error answers, and a stop that arrives while a read is still
 * sleeping.
 */
package com.getcapacitor.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioRecorderTest {
    /** 10 ms of 16 kHz mono 16-bit PCM. */
    private static final int CHUNK = 320;

    /** Everything the microphone has handed out, in order. */
    private final ByteArrayOutputStream fed = new ByteArrayOutputStream();

    /** Feeds one chunk of known PCM a read every paceMs, or nothing when silent. */
    private void feedMicrophone(boolean silent, long paceMs) {
        // Every AudioRecord read afterwards goes to this source, on whatever thread the recorder
        // reads from.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(paceMs);
                } catch (InterruptedException e) {
                    // An interrupted read ends at once and returns no data.
                    return 0;
                }
                if (silent) {
                    return 0;
                }
                // The recorder's thread writes here while the test thread later reads fed, so both
                // sides share this lock.
                synchronized (fed) {
                    for (int i = 0; i < CHUNK; i++) {
                        // Each byte is its overall position modulo 251. The first chunk runs 0 to
                        // 250, then 0 to 68, and the second chunk starts at 69, so a dropped,
                        // repeated or reordered chunk changes the bytes.
                        audioData[offsetInBytes + i] = (byte) ((fed.size() + i) % 251);
                    }
                    fed.write(audioData, offsetInBytes, CHUNK);
                }
                return CHUNK;
            }
        });
    }

    @After
    public void clearMicrophone() {
        // Removes the source so the next test does not read from this one.
        ShadowAudioRecord.clearSource();
    }

    private static JSONObject call(MainActivity activity, String method) throws Exception {
        // Returns only the answer's data object; getJSONObject throws if the answer has none.
        return AppHarness.call(activity, "NativeAudioRecorder", method, new JSObject()).getJSONObject("data");
    }

    @Test
    public void recordThroughTheBridge() throws Exception {
        // One chunk every 10 ms, the same rate real audio arrives at.
        feedMicrophone(false, 10);
        MainActivity activity = AppHarness.launch(true);

        assertTrue(call(activity, "start").getBoolean("ok"));
        // About 30 reads fit in 300 ms; the checks below require at least 10.
        Thread.sleep(300);
        JSONObject stopped = call(activity, "stop");

        assertTrue(stopped.getBoolean("ok"));
        assertEquals("audio/wav", stopped.getString("mimeType"));
        assertTrue(stopped.getDouble("duration") > 0.2);
        byte[] wav = Base64.decode(stopped.getString("base64"), Base64.DEFAULT);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets in the 44-byte WAV header: 22 is the channel count, 24 the sample rate, 34 the
        // bits per sample, and 40 the data size.
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length - 44, header.getInt(40));
        // The payload must equal exactly what was read, with nothing lost at stop and nothing
        // added.
        assertArrayEquals(fed.toByteArray(), Arrays.copyOfRange(wav, 44, wav.length));
        // Ten chunks of 320 bytes make 3200 bytes, which is 100 ms of audio.
        assertTrue(wav.length - 44 >= 10 * CHUNK);

        assertEquals("not_recording", call(activity, "stop").getString("error"));
    }

    @Test
    public void recordingErrorPaths() throws Exception {
        feedMicrophone(true, 10);
        // Without RECORD_AUDIO, start refuses before any recording begins.
        assertEquals("permission_denied", call(AppHarness.launch(false), "start").getString("error"));

        MainActivity activity = AppHarness.launch(true);
        assertTrue(call(activity, "start").getBoolean("ok"));
        assertEquals("already_recording", call(activity, "start").getString("error"));
        JSONObject stopped = call(activity, "stop");
        assertFalse(stopped.getBoolean("ok"));
        // Reads that return 0 bytes leave nothing to encode, so stop reports empty_audio with ok
        // false.
        assertEquals("empty_audio", stopped.getString("error"));
    }

    @Test
    public void stopWhileAReadIsStillBlocked() throws Exception {
        // A read takes 1000 ms, so stop arrives while the first read is still asleep.
        feedMicrophone(false, 1000);
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches an uncaught exception from any thread, including the recorder's.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        MainActivity activity = AppHarness.launch(true);

        assertTrue(call(activity, "start").getBoolean("ok"));
        assertEquals("empty_audio", call(activity, "stop").getString("error"));
        // Waits out the sleeping read, so anything its thread throws after stop reaches the
        // handler.
        Thread.sleep(1000);
        // Restored before asserting, so a failing test does not leave the handler installed.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash[0]);
    }
}
