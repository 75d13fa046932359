/*
 * Checks speech recognition of a recorded dictation. recordWithReco writes the recognition server
 * setting, starts the portal's recogniser, records samples for a new dictation and times the
 * very-urgent tap into clickMillis. The tests then wait for the recorder's text box to fill. The
 * expected text follows the sample count: 22050 samples give "[2.0 s de dictée]", and 11025 give
 * 1.0 s.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class RecoTest extends AppRobot {

    /**
     * Wall-clock milliseconds the very-urgent tap took to return.
     */
    long clickMillis;

    ActivityController<RecorderActivity> recordWithReco(String server, int samples) throws Exception {
        write("ConfigDynaRecoServer.txt", server);
        portal.startReco();
        start("ConfigDynaReco.txt");
        login("drmartin", "secret");
        prepare();
        refresh();
        ActivityController<RecorderActivity> recorder = newDictation(0, 0);
        record(recorder, samples(samples, 2));
        long start = System.currentTimeMillis();
        click(recorder.get(), R.id.buttonVeryUrgent);
        clickMillis = System.currentTimeMillis() - start;
        return recorder;
    }

    static String reco(ActivityController<RecorderActivity> recorder) {
        return ((TextView) recorder.get().findViewById(R.id.editTextReco)).getText().toString();
    }

    @Test
    public void recognisedTextComesIntoTheRecorderAndItsTextFile() throws Exception {
        ActivityController<RecorderActivity> recorder = recordWithReco("127.0.0.1", 22050);
        waitFor(() -> reco(recorder).equals("[2.0 s de dictée] "));
        amrEncoder();
        leave(recorder, R.id.buttonClose);
        assertEquals("[2.0 s de dictée] ", read(wl("drmartin/izd_-1.txt")));
        yes("La dictée est-elle terminée?");
        waitFor(() -> new File(out, "1005.urg").exists());
        assertEquals("[2.0 s de dictée] ", read(new File(out, "1005.txt")));
    }

    @Test
    public void polledTextComesWhenTheServerSettingEndsWithHash() throws Exception {
        portal.background = true;
        // A trailing # on the server setting selects polling, and the comment line shows progress
        // up to 100%.
        ActivityController<RecorderActivity> recorder = recordWithReco("127.0.0.1#", 11025);
        waitFor(() -> ((TextView) recorder.get().findViewById(R.id.tvComment)).getText().toString().equals("Reco en cours... 100%"));
        waitFor(() -> reco(recorder).equals("[1.0 s de dictée] "));
        leave(recorder, R.id.buttonClose);
    }

    @Test
    public void aSlowRecogniserOnAShortHostNameLeavesTheScreenFree() throws Exception {
        portal.recoDelay = 2000;
        ActivityController<RecorderActivity> recorder = recordWithReco("127.1", 11025);
        // With the recogniser delayed by 2000 ms, the tap must still return within 1000 ms.
        assertTrue(clickMillis < 1000);
        waitFor(() -> reco(recorder).equals("[1.0 s de dictée] "));
        leave(recorder, R.id.buttonClose);
    }
}
