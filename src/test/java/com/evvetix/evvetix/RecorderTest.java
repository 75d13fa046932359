/*
 * Exercises the recorder screen alone on exam 1001: recording into a CAF file, playback,
 * inserting, overwriting and deleting at the cursor, the urgency cycle, microphone errors and the
 * end of the timer thread. openRecorder opens the recorder before each test, and closeRecorder
 * closes it and joins its background thread. Positions and lengths are in bytes, two per 16-bit
 * sample, and the file stores samples big-endian after a 4096-byte header.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class RecorderTest extends AppRobot {

    ActivityController<RecorderActivity> recorder;

    /** Big-endian bytes, as in the CAF file. */
    static byte[] be(short[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (short[] p : parts)
            for (short s : p) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so the shifted value
                // yields the high byte first.
                b.write(s >> 8);
                b.write(s);
            }
        return b.toByteArray();
    }

    byte[] sound() throws Exception {
        byte[] caf = Files.readAllBytes(wl("drmartin/izd_1001.caf").toPath());
        // The CAF "data" tag sits at 4080 and is followed by an 8-byte size and a 4-byte edit
        // count, so the samples begin at 4096.
        return Arrays.copyOfRange(caf, 4096, caf.length);
    }

    void record(short[] s) {
        record(recorder, s);
    }

    void seek(int position) {
        SeekBar bar = recorder.get().findViewById(R.id.seekBar);
        // Waits until the bar's maximum equals the sound length in bytes, so the position set next
        // falls within the recorded sound.
        waitFor(() -> bar.getMax() == MyApplication.getInstance().getSoundLength());
        bar.setProgress(position);
        // The stop-tracking callback is called directly, as at the end of a drag, to hand the
        // position to the activity.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Before
    public void openRecorder() {
        MyApplication.getInstance().setUsername("drmartin");
        wl("drmartin").mkdirs();
        Intent intent = new Intent().putExtra("IdExamen", "1001").putExtra("IdTypeDoc", "31").putExtra("LastName", "DUPONT");
        recorder = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
    }

    @After
    public void closeRecorder() throws InterruptedException {
        click(recorder.get(), R.id.buttonClose);
        recorder.get().background.join();
    }

    @Test
    public void recordThenPlay() throws Exception {
        short[] a = samples(3000, 1);
        record(a);
        byte[] caf = Files.readAllBytes(wl("drmartin/izd_1001.caf").toPath());
        assertEquals("caff", new String(caf, 0, 4, "US-ASCII"));
        assertEquals("data", new String(caf, 4080, 4, "US-ASCII"));
        assertArrayEquals(be(a), sound());
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        click(recorder.get(), R.id.buttonStart);
        click(recorder.get(), R.id.buttonPlay);
        // 3000 samples make 6000 bytes of playback.
        waitFor(() -> played.size() == 6000);
        byte[] le = played.toByteArray();
        // Playback is little-endian: sample 1 is bytes 2 and 3, low byte first.
        assertEquals(a[1], (short)((le[3] << 8) | (le[2] & 0xff)));
        click(recorder.get(), R.id.buttonClose);
        assertEquals(6000, shadowOf(recorder.get()).getResultIntent().getIntExtra("count", -1));
        assertEquals(0, shadowOf(recorder.get()).getResultIntent().getIntExtra("err_code", -1));
    }

    @Test
    public void insertOverwriteAndDeleteAfterTheCursor() throws Exception {
        short[] a = samples(2000, 1);
        short[] b = samples(500, 7);
        record(a);
        // Byte 2000 is sample 1000, so b is inserted in the middle of a, and the length becomes
        // 5000 bytes.
        seek(2000);
        record(b);
        assertArrayEquals(be(Arrays.copyOf(a, 1000), b, Arrays.copyOfRange(a, 1000, 2000)), sound());
        assertEquals(5000, MyApplication.getInstance().getSoundLength());
        click(recorder.get(), R.id.buttonEnd);
        assertEquals(5000, MyApplication.getInstance().getSoundPosition());
        click(recorder.get(), R.id.buttonOverwrite);
        seek(0);
        // In overwrite mode, b recorded from position 0 replaces samples 0 to 499 instead of
        // shifting them.
        record(b);
        assertArrayEquals(be(b, Arrays.copyOfRange(a, 500, 1000), b, Arrays.copyOfRange(a, 1000, 2000)), sound());
        seek(3000);
        // The cursor at byte 3000 is sample 1500, so the first three 500-sample blocks stay and
        // the rest is dropped.
        click(recorder.get(), R.id.buttonDelete);
        yes("Supprimer le son apr\u00e8s le curseur?");
        assertArrayEquals(be(b, Arrays.copyOfRange(a, 500, 1000), Arrays.copyOf(b, 500)), sound());
    }

    @Test
    public void urgencyTurnsRound() throws Exception {
        // Each tap moves the urgency one step and writes its label to the .urg file; three taps
        // run Très urgent, Dans la semaine, Normal.
        click(recorder.get(), R.id.buttonLowPriority);
        assertEquals("Très urgent", read(wl("drmartin/izd_1001.urg")));
        click(recorder.get(), R.id.buttonLowPriority);
        assertEquals("Dans la semaine", read(wl("drmartin/izd_1001.urg")));
        click(recorder.get(), R.id.buttonLowPriority);
        assertEquals("Normal", read(wl("drmartin/izd_1001.urg")));
    }

    @Test
    public void aFailingMicrophoneGivesAnErrorCode() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        click(recorder.get(), R.id.buttonRecord);
        // The recording thread ends on the read error, and the close hands that error code back in
        // the result.
        waitFor(() -> recorder.get().rec.getState() == Thread.State.TERMINATED);
        click(recorder.get(), R.id.buttonClose);
        assertEquals(AudioRecord.ERROR_INVALID_OPERATION, shadowOf(recorder.get()).getResultIntent().getIntExtra("err_code", 0));
    }

    @Test
    public void theBackButtonStopsTheTimer() throws Exception {
        recorder.get().onBackPressed();
        recorder.pause().stop().destroy();
        // Destroying the screen after Back lets the timer thread finish within two seconds.
        recorder.get().background.join(2000);
        assertFalse(recorder.get().background.isAlive());
    }
}
