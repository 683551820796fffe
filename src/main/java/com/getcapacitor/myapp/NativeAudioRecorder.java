/*
 * Records from the microphone between a start and a stop call and returns the capture as a base64
 * WAV. start validates state, context and permission, opens and starts an AudioRecord, then
 * launches a reader thread that appends PCM chunks to a shared buffer while isRecording is true.
 * stop clears that flag, waits briefly for the reader, releases the recorder, takes the buffered
 * bytes and wraps them with pcmToWav. Both plugin methods resolve every outcome with an ok flag
 * and an error code instead of rejecting. Calls must alternate: a second start gives
 * already_recording, and a stop without start gives not_recording.
 */
package com.getcapacitor.myapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 原生录音插件 —— 不经过 WebView 的 getUserMedia / MediaRecorder。
 *
 * 在 Java 层直接用 android.media.AudioRecord 录制 PCM，再由本插件打包为 WAV 通过
 * base64 回传给 JS。
 *
 * 规格：
 * - 采样率：16000 Hz
 * - 16 bit PCM，单声道
 */
@CapacitorPlugin(name = "NativeAudioRecorder")
public class NativeAudioRecorder extends Plugin {

    private static final String TAG = "NativeAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    private AudioRecord audioRecord = null;
    private Thread recordingThread = null;
    /**
     * Written by the plugin methods and polled by the reader thread; volatile makes the stop
     * request visible to the loop.
     */
    private volatile boolean isRecording = false;
    private ByteArrayOutputStream pcmBuffer = null;
    /**
     * Wall-clock start in milliseconds; stop derives the reported duration from it.
     */
    private long startTime = 0L;

    @PluginMethod
    public void start(PluginCall call) {
        if (isRecording) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "already_recording");
            call.resolve(ret);
            return;
        }

        Context ctx = getContext();
        if (ctx == null) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "no_context");
            call.resolve(ret);
            return;
        }

        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "permission_denied");
            call.resolve(ret);
            return;
        }

        // getMinBufferSize returns a negative error code for an unsupported configuration, hence
        // the fallback; the size is then doubled with an 8192-byte floor. E.g. a minimum of 1280
        // gives max(2560, 8192) = 8192 bytes, about 256 ms at 32000 bytes per second.
        int minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_ENCODING);
        if (minBuf <= 0) {
            minBuf = 4096;
        }
        final int bufSize = Math.max(minBuf * 2, 8192);

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_ENCODING,
                    bufSize
            );
        } catch (Exception e) {
            Log.e(TAG, "AudioRecord create exception", e);
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "create_failed: " + e.getMessage());
            call.resolve(ret);
            audioRecord = null;
            return;
        }

        // A constructor that returns without throwing can still leave the recorder uninitialized,
        // so the state is checked and the object released before reporting init_failed.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord not initialized");
            try { audioRecord.release(); } catch (Exception ignore) {}
            audioRecord = null;
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "init_failed");
            call.resolve(ret);
            return;
        }

        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "startRecording exception", e);
            try { audioRecord.release(); } catch (Exception ignore) {}
            audioRecord = null;
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "start_failed: " + e.getMessage());
            call.resolve(ret);
            return;
        }

        // State is published only after startRecording succeeds, so every failure path above
        // leaves isRecording false and a later stop reports not_recording.
        pcmBuffer = new ByteArrayOutputStream();
        isRecording = true;
        startTime = System.currentTimeMillis();

        // The reading thread keeps its own references, so stop() may release the recorder and drop
        // the buffer field even when a read outlasts the join.
        final AudioRecord recorder = audioRecord;
        final ByteArrayOutputStream pcmOut = pcmBuffer;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufSize];
                while (isRecording) {
                    // read blocks until data arrives, so the flag is rechecked only between reads;
                    // zero-length reads are skipped silently.
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        // Locks the same object stop locks while copying, so a snapshot never
                        // overlaps a write.
                        synchronized (pcmOut) {
                            pcmOut.write(buffer, 0, read);
                        }
                    } else if (read < 0) {
                        // 读取失败只记录日志，不抛异常
                        Log.w(TAG, "AudioRecord.read returned " + read);
                    }
                }
            }
        });
        recordingThread.start();

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (!isRecording) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "not_recording");
            call.resolve(ret);
            return;
        }

        // Clearing the flag first lets the reader leave its loop after its current read.
        isRecording = false;

        // 等待读线程收尾
        try {
            if (recordingThread != null) {
                // Waits at most 600 ms; the field is cleared whether or not the thread has ended.
                recordingThread.join(600);
                recordingThread = null;
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "join interrupted", e);
        }

        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "audioRecord stop/release exception", e);
        }
        audioRecord = null;

        byte[] pcm;
        // Takes the bytes under the reader's lock and drops the field, so the next start allocates
        // a fresh buffer.
        synchronized (pcmBuffer) {
            pcm = pcmBuffer.toByteArray();
            pcmBuffer = null;
        }

        // Duration is elapsed wall time, including the wait above, and is not derived from the
        // sample count; 2500 ms gives 2.5.
        long durationMs = System.currentTimeMillis() - startTime;
        double duration = durationMs / 1000.0;

        if (pcm == null || pcm.length == 0) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "empty_audio");
            call.resolve(ret);
            return;
        }

        try {
            byte[] wav = pcmToWav(pcm);
            // NO_WRAP keeps the base64 on one line with no inserted newlines.
            String base64 = Base64.encodeToString(wav, Base64.NO_WRAP);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("base64", base64);
            ret.put("mimeType", "audio/wav");
            ret.put("duration", duration);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "wav encode exception", e);
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "encode_failed: " + e.getMessage());
            call.resolve(ret);
        }
    }

    /** 把 PCM 16bit 单声道裸数据封装成标准 WAV 文件字节数组。 */
    private byte[] pcmToWav(byte[] pcm) {
        int dataLen = pcm.length;
        // For 16000 Hz, 2 bytes per sample and 1 channel, byteRate is 32000 and blockAlign is 2.
        int byteRate = SAMPLE_RATE * (BITS_PER_SAMPLE / 8) * CHANNELS;
        int blockAlign = CHANNELS * (BITS_PER_SAMPLE / 8);

        // The header is a fixed 44 bytes: 12 for RIFF/WAVE, 24 for fmt and 8 for the data header.
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataLen);
        // WAV stores its numeric fields little-endian; the four-letter tags are written as raw
        // bytes and are unaffected.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // RIFF header
        buffer.put("RIFF".getBytes());
        // The RIFF size counts everything after this field, which is the file length minus 8; e.g.
        // 32000 PCM bytes give 32036 in a 32044-byte array.
        buffer.putInt(36 + dataLen);
        buffer.put("WAVE".getBytes());

        // fmt chunk
        buffer.put("fmt ".getBytes());
        // 16 is the fmt body size for plain PCM: the six fields written below, 2+2+4+4+2+2 bytes.
        buffer.putInt(16); // subchunk1size
        buffer.putShort((short) 1); // PCM = 1
        buffer.putShort((short) CHANNELS);
        buffer.putInt(SAMPLE_RATE);
        buffer.putInt(byteRate);
        buffer.putShort((short) blockAlign);
        buffer.putShort((short) BITS_PER_SAMPLE);

        // data chunk
        buffer.put("data".getBytes());
        buffer.putInt(dataLen);
        buffer.put(pcm);

        // The buffer is filled exactly to capacity, so the backing array is the whole file.
        return buffer.array();
    }
}
