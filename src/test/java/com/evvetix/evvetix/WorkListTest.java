/*
 * Robolectric tests run the app's main list against the inherited portal and check what each step
 * leaves behind: the rows on screen, the files the app stores, and the status icon colours. The
 * inherited AppRobot helpers start or restart the app, log in, prepare and refresh. The last test
 * swaps in a bare JDK HttpServer, so the app sees a getlogon reply that carries only its header
 * line.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class WorkListTest extends AppRobot {

    /** The colour ItemView draws at the left of a row of the main list: its status icon. */
    int icon(int row) {
        // Measuring and laying out at 320x400 creates the child views. The row index is a child
        // index, so only rows that fit in that height can be drawn. For any other row, getChildAt
        // gives null.
        ListView list = main.get().findViewById(R.id.myListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        // The bitmap is one 40-pixel row high, and pixel (5,5) falls at its left edge, where the
        // icon is drawn.
        Bitmap b = Bitmap.createBitmap(320, 40, Bitmap.Config.ARGB_8888);
        list.getChildAt(row).draw(new Canvas(b));
        return b.getPixel(5, 5);
    }

    @Test
    public void firstStartThenStoredListAfterRestart() throws Exception {
        launch();
        assertEquals("https://dictee.example", read(wl("ConfigServer.txt")));
        assertEquals("1", read(wl("ConfigEditURI.txt")));
        // This is a first launch with no stored configuration, so the list asks for preparation
        // rather than a refresh.
        assertEquals(Arrays.asList("(Preparez le mode autonome SVP)"), rows());
        restart();
        login("drmartin", "secret");
        assertEquals(Arrays.asList("(Rafraîchissez la liste SVP)"), rows());
        prepare();
        // Prepare stores the portal's configuration, including the row for document type 31 that
        // the third and fourth rows below refer to.
        assertTrue(read(wl("ConfigConfiguration.txt")).contains("12|31|Compte rendu radio|CR radio|"));
        assertTrue(wl("drmartin").isDirectory());
        assertEquals(3, refresh().size());
        restart();
        login("drmartin", "secret");
        // The stored list only appears after a restart and login, so the test polls for it instead
        // of reading at once.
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
        // Each status letter in the rows (R, C, V) is expected to give its own icon colour, in row
        // order.
        assertEquals(0xffe53935, icon(0));
        assertEquals(0xff1e88e5, icon(1));
        assertEquals(0xff43a047, icon(2));
        // Once the portal is stopped, a refresh must show a single message row rather than the old
        // rows.
        portal.stop();
        assertEquals(Arrays.asList("(Serveur inaccessible)"), refresh());
    }

    @Test
    public void wrongPasswordShowsThePortalsMessage() throws Exception {
        start();
        login("drmartin", "faux");
        // For an unknown user or password, the portal's getlogon answers with a parenthesised
        // message line, and the app shows that line as the only row.
        assertEquals(Arrays.asList("(Identifiant ou mot de passe refusé pour drmartin)"), refresh());
    }

    @Test
    public void symbolsInTheCredentialsReachThePortal() throws Exception {
        start();
        // The space, '&', '#' and '%' must arrive URL-encoded. Otherwise the portal's split on '&'
        // would cut the password short and the login would be refused.
        login("drdurand", "mot de passe&1#%");
        prepare();
        assertTrue(wl("drdurand").isDirectory());
        assertEquals(Arrays.asList("PETIT|Anne|2026-12-04|R:CR radio 08:45|1004|31|"), refresh());
    }

    @Test
    public void anEmptyLogonIsShownAsAMessage() throws Exception {
        // Port 0 lets the system pick a free loopback port. The reply is only the header followed
        // by an empty line, so no logon value follows.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] reply = "||command=getlogon||\n\n".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        // The address is written before launch so that the app talks to this server instead of the
        // portal.
        write("ConfigServer.txt", "http://127.0.0.1:" + server.getAddress().getPort());
        launch();
        login("drmartin", "secret");
        assertEquals(Arrays.asList("(getlogon ne retourne rien)"), refresh());
        // The same message must also appear through the other path: menu, then configuration
        // refresh, then the new list view.
        click(main.get(), R.id.cmdMenu);
        idle(100);
        ActivityController<ConfigActivity> config = open(main, ConfigActivity.class);
        click(config.get(), R.id.refresh_config);
        idle(100);
        ActivityController<ListActivity> list = open(config, ListActivity.class);
        waitFor(() -> rows(list.get(), R.id.myNewView).equals(Arrays.asList("(getlogon ne retourne rien)")));
        server.stop(0);
    }
}
