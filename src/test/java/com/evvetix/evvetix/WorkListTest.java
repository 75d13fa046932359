package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

public class WorkListTest extends AppRobot {

    /** The colour ItemView draws at the left of a row of the main list: its status icon. */
    int icon(int row) {
        ListView list = main.get().findViewById(R.id.myListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        Bitmap b = Bitmap.createBitmap(320, 40, Bitmap.Config.ARGB_8888);
        list.getChildAt(row).draw(new Canvas(b));
        return b.getPixel(5, 5);
    }

    @Test
    public void firstStartThenStoredListAfterRestart() throws Exception {
        launch();
        assertEquals("https://dictee.example", read(wl("ConfigServer.txt")));
        assertEquals("1", read(wl("ConfigEditURI.txt")));
        assertEquals(Arrays.asList("(Preparez le mode autonome SVP)"), rows());
        restart();
        login("drmartin", "secret");
        assertEquals(Arrays.asList("(Rafraîchissez la liste SVP)"), rows());
        prepare();
        assertTrue(read(wl("ConfigConfiguration.txt")).contains("12|31|Compte rendu radio|CR radio|"));
        assertTrue(wl("drmartin").isDirectory());
        assertEquals(3, refresh().size());
        restart();
        login("drmartin", "secret");
        waitFor(() -> rows().size() == 3);
        assertEquals("DUPONT|Jean|2026-12-01|R:CR radio 10:30|1001|31|", rows().get(0));
        // the configuration kept: a refresh goes straight to the list
        assertEquals(3, refresh().size());
    }

    @Test
    public void refreshShowsThePortalsRowsWithTheirIcons() throws Exception {
        start();
        login("drmartin", "secret");
        assertEquals(Arrays.asList(
                "DUPONT|Jean|2026-12-01|R:CR radio 10:30|1001|31|",
                "DURAND|Marie|2026-12-02|C:Courrier 11:00|1002|32|",
                "LEFEBVRE|Paul|2026-12-03|V:CR cardio 09:15|1003|41|"), refresh());
        assertEquals(0xffe53935, icon(0));
        assertEquals(0xff1e88e5, icon(1));
        assertEquals(0xff43a047, icon(2));
        portal.stop();
        assertEquals(Arrays.asList("(Serveur inaccessible)"), refresh());
    }

    @Test
    public void wrongPasswordShowsThePortalsMessage() throws Exception {
        start();
        login("drmartin", "faux");
        assertEquals(Arrays.asList("(Identifiant ou mot de passe refusé pour drmartin)"), refresh());
    }
}
