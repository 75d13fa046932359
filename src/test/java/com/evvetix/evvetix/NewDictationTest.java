/*
 * Follows a new dictation from the main screen's New button to the recorder. The path runs through
 * the service list and the chosen service's document types, or through a patient form, a barcode
 * scan or a start-up URI that supplies the names. Each choice leaves a local row for the temporary
 * id -1, which LOCAL matches, and finished dictations are checked in the portal's output folder.
 * ready() logs in and refreshes so the main list is loaded before any test taps New.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NewDictationTest extends AppRobot {

    /**
     * Matches a local row after its two name fields: a date, then "R:" with the document label, a
     * non-breaking-space entity and a time, then the id -1 and the document type id. The two %s
     * slots take the label, then the type id.
     */
    static final String LOCAL = "\\|20..-..-..\\|R:%s&nbsp;..:..\\|-1\\|%s\\|";

    void ready(String... settings) throws Exception {
        start(settings);
        login("drmartin", "secret");
        prepare();
        refresh();
    }

    /**
     * Taps a row, then waits until the list holds rows again and its first row is not the waiting
     * text.
     */
    static void pick(ActivityController<ListActivity> list, int row) {
        shadowOf((ListView) list.get().findViewById(R.id.myNewView)).performItemClick(row);
        waitFor(() -> !rows(list.get(), R.id.myNewView).isEmpty() && !rows(list.get(), R.id.myNewView).get(0).startsWith("(Veuillez"));
    }

    @Test
    public void servicesThenTypesThenTheRecorderOpensByItself() throws Exception {
        ready();
        click(main.get(), R.id.cmdNew);
        idle(100);
        ActivityController<ListActivity> list = open(main, ListActivity.class);
        // the waiting row is no choice
        shadowOf((ListView) list.get().findViewById(R.id.myNewView)).performItemClick(0);
        assertEquals(Arrays.asList("(Veuillez patienter SVP)"), rows(list.get(), R.id.myNewView));
        idle(500);
        waitFor(() -> rows(list.get(), R.id.myNewView).size() == 2);
        assertEquals(Arrays.asList("12|Radiologie|drmartin|", "7|Cardiologie|drmartin|"), rows(list.get(), R.id.myNewView));
        pick(list, 0);
        assertEquals(Arrays.asList("12|31|Compte rendu radio|CR radio|", "12|32|Courrier radio|Courrier|"), rows(list.get(), R.id.myNewView));
        pick(list, 0);
        back(list, main);
        // Both name fields are empty because no patient was given, and the first type's label and
        // id 31 follow.
        assertTrue(read(wl("drmartin/izd_-1.local")).matches(String.format("\\|" + LOCAL, "CR radio", "31")));
        // The main screen starts the recorder only after the list has returned, so the test waits
        // for that intent before taking it.
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent recorder = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals("-1", recorder.getStringExtra("IdExamen"));
        assertEquals("31", recorder.getStringExtra("IdTypeDoc"));
    }

    @Test
    public void patientEntryNamesTheDictation() throws Exception {
        ready("ConfigEditURI.txt");
        click(main.get(), R.id.cmdNew);
        idle(100);
        ActivityController<EditURIActivity> edit = open(main, EditURIActivity.class);
        type(edit.get(), R.id.editurilastname, "MARTIN");
        type(edit.get(), R.id.editurifirstname, "Claire");
        type(edit.get(), R.id.edituriipp, "555");
        type(edit.get(), R.id.edituriid, "666");
        click(edit.get(), R.id.editurivalidate);
        back(edit, main);
        // Service row 1 and type row 0 give the cardiology report, type 41.
        ActivityController<RecorderActivity> recorder = chooseThenRecord(1, 0);
        assertTrue(read(wl("drmartin/izd_-1.local")).matches(String.format("MARTIN\\|Claire" + LOCAL, "CR cardio", "41")));
        amrEncoder();
        record(recorder, samples(500, 1));
        leave(recorder, R.id.buttonNormal);
        yes("La dictée est-elle terminée?");
        waitFor(() -> new File(out, "1005.urg").exists());
        // The URI sent with the dictation is rebuilt from the form: last name, user, first name
        // and the two number fields, joined by underscores.
        assertEquals("evvetix://edituri_MARTIN_drmartin_Claire_555_666_returl", read(new File(out, "1005.uri")));
    }

    @Test
    public void scannedBarcodeIsSentAndACancelledScanAsksForThePatient() throws Exception {
        amrEncoder();
        ready("ConfigBarCode.txt");
        click(main.get(), R.id.cmdNew);
        // With the barcode setting, New starts the scanner's intent instead of a list.
        Intent scan = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        main.pause().stop().restart();
        shadowOf(main.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2901234567893").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        main.resume();
        idle(600);
        ActivityController<RecorderActivity> recorder = chooseThenRecord(0, 1);
        // The scanned code fills the last-name field, and the first name stays empty.
        assertTrue(read(wl("drmartin/izd_-1.local")).startsWith("2901234567893||"));
        record(recorder, samples(500, 1));
        leave(recorder, R.id.buttonNormal);
        yes("La dictée est-elle terminée?");
        waitFor(() -> new File(out, "1005.urg").exists());
        // The code and its format are uploaded in a .bar file, joined by a pipe.
        assertEquals("2901234567893|EAN_13", read(new File(out, "1005.bar")));

        waitFor(() -> rows().size() == 3 && !rows().get(0).startsWith("("));
        click(main.get(), R.id.cmdNew);
        scan = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().restart();
        // A cancelled scan falls back to the patient entry form.
        shadowOf(main.get()).receiveResult(scan, Activity.RESULT_CANCELED, null);
        main.resume();
        idle(100);
        open(main, EditURIActivity.class);
    }

    @Test
    public void startedWithAUriTheNamesComeFromIt() throws Exception {
        write("ConfigServer.txt", "http://127.0.0.1:" + portal.getPort());
        // The URI extra uses the same underscore format, so the names come from fields 2 and 4.
        Intent intent = new Intent().putExtra("com.evvetix.evvetix.URI", "evvetix://edituri_BERNARD_drmartin_Luc_777_888_returl");
        main = Robolectric.buildActivity(EvvetixActivity.class, intent).setup();
        idle(600);
        login("drmartin", "secret");
        prepare();
        refresh();
        newDictation(0, 1);
        assertTrue(read(wl("drmartin/izd_-1.local")).matches(String.format("BERNARD\\|Luc" + LOCAL, "Courrier", "32")));
    }

    @Test
    public void helpDeskOffersOnlyTheServicesOfTheDoctorInTheUri() throws Exception {
        MyApplication.getInstance().ApplicationMode = "h";
        write("ConfigServer.txt", "http://127.0.0.1:" + portal.getPort());
        // In help-desk mode the URI names another user, and no login is done.
        Intent intent = new Intent().putExtra("com.evvetix.evvetix.URI", "evvetix://edituri_PETIT_drdurand_Anne_1_2_returl");
        main = Robolectric.buildActivity(EvvetixActivity.class, intent).setup();
        idle(600);
        prepare();
        click(main.get(), R.id.cmdNew);
        idle(100);
        ActivityController<ListActivity> list = open(main, ListActivity.class);
        idle(500);
        waitFor(() -> rows(list.get(), R.id.myNewView).size() == 2);
        // The list shows the two document types of service 12, not service rows.
        assertEquals(Arrays.asList("12|31|Compte rendu radio|CR radio|", "12|32|Courrier radio|Courrier|"), rows(list.get(), R.id.myNewView));
    }
}
