/*
 * Follows a finished dictation from the recorder to the portal's output folder and back into the
 * main list. amrEncoder() is set up wherever a send is expected, so the uploaded file is compared
 * with amr() of the recorded samples. A send counts as done once every izd_ file has left the
 * user's folder. The tests also cover a dictation kept for later and sent after a refresh, a
 * delete by tapping near a row's right edge, and an upload the portal cannot store.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SendTest extends AppRobot {

    /** "#!AMR\n" then the samples in the device's order, as the stand-in encoder gives them. */
    static byte[] amr(short[] s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("#!AMR\n".getBytes());
        // Writes the low byte, then the high byte, of each sample: the reverse of the CAF file's
        // order.
        for (short v : s) {
            b.write(v);
            b.write(v >> 8);
        }
        return b.toByteArray();
    }

    @Test
    public void finishedDictationIsUploadedAndShownSent() throws Exception {
        amrEncoder();
        start();
        login("drmartin", "secret");
        prepare();
        refresh();
        ActivityController<RecorderActivity> recorder = newDictation(0, 1);
        // Service 0, type 1 gives the Courrier type, id 32, with empty names.
        assertTrue(read(wl("drmartin/izd_-1.local")).matches("\\|\\|20..-..-..\\|R:Courrier&nbsp;..:..\\|-1\\|32\\|"));
        // more than one 10 KB chunk
        short[] s = samples(6000, 3);
        record(recorder, s);
        leave(recorder, R.id.buttonNormal);
        yes("La dictée est-elle terminée?");
        waitFor(() -> wl("drmartin").list((dir, name) -> name.startsWith("izd_")).length == 0);
        assertArrayEquals(amr(s), Files.readAllBytes(new File(out, "1005.amr").toPath()));
        assertEquals("Normal", read(new File(out, "1005.urg")));
        // the list is shown again
        waitFor(() -> rows().size() == 3 && !rows().get(0).startsWith("("));
        // The refreshed fourth row now shows V: instead of R:, with the final id 1005.
        assertTrue(refresh().get(3).matches("\\|\\|20..-..-..\\|V:Courrier ..:..\\|1005\\|32\\|"));
    }

    @Test
    public void pendingDictationIsOfferedAfterARefreshAndSentThroughStoreData() throws Exception {
        amrEncoder();
        // With storeData2 off, the upload goes through StoreData.
        portal.storeData2 = false;
        start();
        login("drmartin", "secret");
        prepare();
        refresh();
        ActivityController<RecorderActivity> recorder = newDictation(1, 0);
        short[] s = samples(3000, 5);
        record(recorder, s);
        // kept for later: no question
        leave(recorder, R.id.buttonVeryUrgent);
        // The kept dictation appears as a fourth row with the temporary id -1 and type 41.
        waitFor(() -> rows().size() == 4);
        assertTrue(rows().get(3).endsWith("|-1|41|"));
        refresh();
        yes("Envoyer les (r)enseignés?");
        waitFor(() -> wl("drmartin").list((dir, name) -> name.startsWith("izd_")).length == 0);
        assertArrayEquals(amr(s), Files.readAllBytes(new File(out, "1005.amr").toPath()));
    }

    @Test
    public void rightEdgeTapDeletesTheDictationsFiles() throws Exception {
        start();
        login("drmartin", "secret");
        prepare();
        refresh();
        ActivityController<RecorderActivity> recorder = newDictation(0, 0);
        record(recorder, samples(1000, 9));
        leave(recorder, R.id.buttonClose);
        // Answering no keeps the dictation's files on the device.
        answer("La dictée est-elle terminée?", DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> rows().size() == 4);
        assertTrue(wl("drmartin/izd_-1.caf").exists());
        ListView list = main.get().findViewById(R.id.myListView);
        float right = 0.95f * main.get().getResources().getDisplayMetrics().widthPixels;
        // A touch-down at 95% of the screen width just before the item click marks the tap as
        // being on the right edge.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 10, 0));
        shadowOf(list).performItemClick(3);
        yes("Supprimer les fichiers présents sur l'appareil ?");
        waitFor(() -> rows().size() == 3 && !rows().get(0).startsWith("("));
        assertEquals(0, wl("drmartin").list((dir, name) -> name.startsWith("izd_")).length);
    }

    @Test
    public void aRefusedUploadKeepsTheFilesForTheNextSending() throws Exception {
        amrEncoder();
        start();
        login("drmartin", "secret");
        prepare();
        refresh();
        ActivityController<RecorderActivity> recorder = newDictation(0, 0);
        short[] s = samples(1000, 9);
        record(recorder, s);
        leave(recorder, R.id.buttonNormal);
        // the portal can't store what comes
        out.delete();
        yes("La dictée est-elle terminée?");
        // Waits until the progress dialog of the failed send has closed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // The files already carry the final id 1005 after the refused upload.
        assertTrue(wl("drmartin/izd_1005.caf").exists());
        out.mkdirs();
        refresh();
        yes("Envoyer les (r)enseignés?");
        waitFor(() -> wl("drmartin").list((dir, name) -> name.startsWith("izd_")).length == 0);
        assertArrayEquals(amr(s), Files.readAllBytes(new File(out, "1005.amr").toPath()));
    }
}
