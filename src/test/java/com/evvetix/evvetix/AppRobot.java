/*
 * Base for Robolectric tests that drive the whole app. Each test gets a PortalStub created with
 * port 0, the stubs/data folder and a fresh temporary output folder; after the test, StopTimer is
 * set and the portal is stopped. Screens are opened from the intent the current screen started,
 * and when a screen finishes, the one under it is restarted and resumed. Network and audio work
 * run on app threads, so waitFor advances the main looper in steps until a condition holds or 20
 * seconds pass. Recordings feed samples through a shadow AudioRecord source and are followed
 * through MyApplication's SoundPosition.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import portal.PortalStub;

/** Drives the app as a user would, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRobot {

    PortalStub portal;
    File out;
    ActivityController<EvvetixActivity> main;

    @Before
    public void startPortal() throws IOException {
        out = Files.createTempDirectory("portal").toFile();
        portal = new PortalStub(0, new File("stubs/data"), out);
    }

    @After
    public void stopPortal() throws IOException {
        MyApplication.getInstance().setStopTimer(1);
        portal.stop();
    }

    static File wl(String path) {
        // Paths are relative to the app's folder on Robolectric's external storage.
        return new File(Environment.getExternalStorageDirectory(), "EvvetixWL/" + path);
    }

    static void write(String path, String s) throws IOException {
        wl(path).getParentFile().mkdirs();
        Files.write(wl(path).toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until cond holds: the app's network work runs on its own threads. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            // The failure message reports SoundLength, TailLength and SoundPosition, which shows
            // where a recording wait stalled.
            if (System.currentTimeMillis() > end) fail("timed out " + MyApplication.getInstance().getSoundLength() + " " + MyApplication.getInstance().getTailLength()+ " " + MyApplication.getInstance().getSoundPosition());
            // Each pass moves the main looper's clock forward 100 ms and sleeps 20 ms of real time
            // so app threads can make progress.
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The launcher, pointed at the portal stand-in by its settings file. */
    EvvetixActivity start(String... settings) throws IOException {
        // ConfigServer.txt points the app at the portal's port; each other named settings file is
        // written with the value "1".
        write("ConfigServer.txt", "http://127.0.0.1:" + portal.getPort());
        for (String s : settings) write(s, "1");
        return launch();
    }

    EvvetixActivity launch() {
        // setup creates, starts and resumes the launcher, and 600 ms of looper time lets its
        // delayed work run.
        main = Robolectric.buildActivity(EvvetixActivity.class).setup();
        idle(600);
        return main.get();
    }

    /** The rows a list shows: ItemView draws a digit item as that row of the work list. */
    static List<String> rows(Activity a, int listId) {
        ListView list = a.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String item = (String) list.getAdapter().getItem(i);
            // A digit item is an index into MyApplication's work list and is replaced by that row;
            // other items, such as a waiting message, are kept as shown.
            rows.add(Character.isDigit(item.charAt(0)) ? MyApplication.getInstance().WLGet(Integer.parseInt(item)) : item);
        }
        return rows;
    }

    List<String> rows() {
        return rows(main.get(), R.id.myListView);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void answer(String question, int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message must match question exactly, or the test fails before any button is pressed.
        assertEquals(question, shadowOf(d).getMessage().toString());
        d.getButton(button).performClick();
        idle(0);
    }

    static void yes(String question) {
        answer(question, DialogInterface.BUTTON_POSITIVE);
    }

    /** The screen that from started: from pauses, the new one comes up. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
        // getNextStartedActivity also removes the intent from the queue, so each started screen is
        // opened once.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        from.pause().stop();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** A finished screen goes, the one under it comes back. */
    static void back(ActivityController<?> done, ActivityController<?> under) {
        waitFor(() -> done.get().isFinishing());
        done.pause().stop().destroy();
        under.restart().resume();
        idle(600);
    }

    /** The login screen of the first start. */
    void login(String user, String password) {
        ActivityController<LoginActivity> login = open(main, LoginActivity.class);
        type(login.get(), R.id.username, user);
        type(login.get(), R.id.password, password);
        click(login.get(), R.id.validate_login);
        back(login, main);
    }

    /** A new process: only the files stay. */
    EvvetixActivity restart(String... settings) throws IOException {
        main.pause().stop().destroy();
        // onCreate on a new instance makes it the one getInstance returns and reads the saved
        // configuration back from its file.
        new MyApplication().onCreate();
        return start(settings);
    }

    /** Settings, then Refresh: the standalone mode is prepared. */
    void prepare() {
        click(main.get(), R.id.cmdMenu);
        idle(100);
        ActivityController<ConfigActivity> config = open(main, ConfigActivity.class);
        click(config.get(), R.id.refresh_config);
        idle(100);
        // Refresh opens a list screen, which is closed back to the settings before they are
        // validated.
        back(open(config, ListActivity.class), config);
        click(config.get(), R.id.validate_config);
        back(config, main);
    }

    /** New, the rows picked one after the other, then the recorder that opens by itself. */
    ActivityController<RecorderActivity> newDictation(int... picks) {
        click(main.get(), R.id.cmdNew);
        idle(600);
        return chooseThenRecord(picks);
    }

    ActivityController<RecorderActivity> chooseThenRecord(int... picks) {
        ActivityController<ListActivity> list = open(main, ListActivity.class);
        for (int row : picks) {
            // Each pick waits until the list has rows and the first one is not the waiting
            // message, because the list fills from another thread.
            waitFor(() -> !rows(list.get(), R.id.myNewView).isEmpty() && !rows(list.get(), R.id.myNewView).get(0).startsWith("(Veuillez"));
            shadowOf((ListView) list.get().findViewById(R.id.myNewView)).performItemClick(row);
        }
        back(list, main);
        // The recorder is started by the main screen after the list closes, so the test waits for
        // that intent before opening it.
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return open(main, RecorderActivity.class);
    }

    /** The microphone gives these samples, once. */
    static void speak(short[] samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at = 0;

            @Override
            public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Reads hand out at most size samples and then 0 once all have been given, and
                // AudioRecorder waits and retries on each empty read.
                int n = Math.min(size, samples.length - at);
                System.arraycopy(samples, at, buffer, offset, n);
                at += n;
                return n;
            }
        });
    }

    static short[] samples(int n, int from) {
        short[] s = new short[n];
        // Sample i is from + 257 * i as a short; 257 steps both the high and the low byte by one,
        // so from 0 gives 0x0000, 0x0101, 0x0202.
        for (int i = 0; i < n; i++) s[i] = (short)(from + 257 * i);
        return s;
    }

    static void record(ActivityController<RecorderActivity> recorder, short[] s) {
        // Each sample becomes two bytes in the file, so the wait ends at the current position plus
        // twice the sample count.
        long end = MyApplication.getInstance().getSoundPosition() + 2 * s.length;
        speak(s);
        click(recorder.get(), R.id.buttonRecord);
        waitFor(() -> MyApplication.getInstance().getSoundPosition() == end);
        // The second click stops recording, and 2 seconds of looper time let the screen handle the
        // stop.
        click(recorder.get(), R.id.buttonRecord);
        idle(2000);
    }

    /** A button that closes the recorder; its result comes back to the main screen. */
    void leave(ActivityController<RecorderActivity> recorder, int button) throws InterruptedException {
        click(recorder.get(), button);
        // Joining the screen's background thread makes sure its work is finished before the result
        // code and intent are read.
        recorder.get().background.join();
        int code = shadowOf(recorder.get()).getResultCode();
        Intent result = shadowOf(recorder.get()).getResultIntent();
        recorder.pause().stop().destroy();
        main.restart();
        // The result reaches the main screen between restart and resume, as it would on return
        // from the recorder.
        shadowOf(main.get()).receiveResult(recorder.getIntent(), code, result);
        main.resume();
        idle(0);
    }

    /** Stand-in for the device's AMR-NB encoder, which Robolectric lacks: it hands the samples on as they come. */
    static void amrEncoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, new ShadowMediaCodec.CodecConfig(320, 320, (in, out) -> out.put(in)));
    }

    /** Refresh, and the rows once the portal's list is shown. */
    List<String> refresh() {
        click(main.get(), R.id.cmdRefresh);
        // The click only starts the refresh, so the rows are read once the list shows something
        // other than the waiting message.
        waitFor(() -> !rows().isEmpty() && !rows().get(0).startsWith("(Veuillez"));
        return rows();
    }
}
