/*
 * Checks the application singleton's text helpers and the temporary negative ids it gives
 * dictations in the current user's folder. local() makes empty files there, so id allocation and
 * renaming show on disk. One test restarts the application by calling onCreate on a new instance.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    final MyApplication app = MyApplication.getInstance();

    static File local(String name) throws Exception {
        File f = AppRobot.wl("drmartin/" + name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void textHelpers() {
        // nbrLignes counts line breaks. getLine0 is zero-based and gives "" past the last line,
        // whether or not the text ends with a break.
        assertEquals(1, app.nbrLignes("a\nb"));
        assertEquals("b", app.getLine0("a\nb\n", 1));
        assertEquals("b", app.getLine0("a\nb", 1));
        assertEquals("", app.getLine0("a\nb\n", 2));
        // extract2 numbers pipe-separated fields from 1 and gives "" for an empty or missing
        // field. Text with no pipe comes back whole.
        assertEquals("", app.extract2("a||c|", 2));
        assertEquals("c", app.extract2("a||c|", 3));
        assertEquals("", app.extract2("a||c|", 5));
        assertEquals("(Serveur inaccessible)", app.extract2("(Serveur inaccessible)", 1));
        String uri = "evvetix://edituri_DUPONT_drmartin_Jean_123_456_returl";
        // extract3 numbers underscore-separated fields from 1, so the scheme and prefix form field
        // 1.
        assertEquals("DUPONT drmartin Jean 123 456", app.extract3(uri, 2) + " " + app.extract3(uri, 3) + " " + app.extract3(uri, 4) + " " + app.extract3(uri, 5) + " " + app.extract3(uri, 6));
        // Decoding is a single pass: "&amp;amp;lt;" keeps one "&amp;", and an unknown entity or a
        // lone ampersand stays as written.
        assertEquals("R:CR 10:30 <b> & \"é\" &amp;lt; &x; &", app.html2asc("R:CR&nbsp;10:30 &lt;b&gt; &amp; &quot;&#233;&quot; &amp;amp;lt; &x; &"));
        assertEquals("DUPONT Jean 2026-12-01", app.getLine1("DUPONT|Jean|2026-12-01|R:CR|1001|31|", 0));
        assertEquals("R:CR", app.getLine2("DUPONT|Jean|2026-12-01|R:CR|1001|31|", 0));
        // Index 0 inserts in front, so adding b then a reads a, b. Indexes outside the list give
        // "".
        app.WLClear();
        app.WLAdd(0, "b");
        app.WLAdd(0, "a");
        assertEquals("ab", app.WLGet(0) + app.WLGet(1) + app.WLGet(2) + app.WLGet(-1));
    }

    @Test
    public void temporaryIdsSkipThoseStillOnTheDevice() throws Exception {
        app.setUsername("drmartin");
        local("izd_-1.caf");
        local("izd_-2.local");
        local("izd_-30.caf");
        assertEquals("-3", app.getNextNegCounter());
        assertEquals("-4", app.getNextNegCounter());
        local("izd_-4.local");
        // after a restart
        new MyApplication().onCreate();
        MyApplication.getInstance().setUsername("drmartin");
        // The counter starts again after the restart, so -3, which never got a file, is handed out
        // again, and -4 is skipped for its .local file.
        assertEquals("-3", MyApplication.getInstance().getNextNegCounter());
        assertEquals("-5", MyApplication.getInstance().getNextNegCounter());
    }

    @Test
    public void renameLocalGivesEveryFileTheFinalId() throws Exception {
        app.setUsername("drmartin");
        RandomAccessFile row = new RandomAccessFile(local("izd_-1.local"), "rw");
        row.writeBytes("Hélène|Marie|2026-12-16|R:CR radio&nbsp;10:30|-1|31|");
        row.close();
        local("izd_-1.caf");
        local("izd_-1.caf.tail");
        local("izd_-10.caf");
        assertEquals("Hélène|Marie|2026-12-16|R:CR radio&nbsp;10:30|-1|31|\n", app.getAddLocal());
        app.setIdExamen("-1");
        // Every -1 file, the .caf.tail included, is renamed, and the row's id field is rewritten.
        // izd_-10.caf is not taken for a -1 file.
        assertTrue(app.renameLocal("1005"));
        assertEquals("1005", app.getIdExamen());
        assertTrue(AppRobot.wl("drmartin/izd_1005.caf").exists() && AppRobot.wl("drmartin/izd_1005.caf.tail").exists());
        assertTrue(AppRobot.wl("drmartin/izd_-10.caf").exists());
        assertEquals("Hélène|Marie|2026-12-16|R:CR radio&nbsp;10:30|1005|31|\n", app.getAddLocal());
        app.cleanUpLocal();
        assertEquals("", app.getAddLocal());
        // a rename that fails
        AppRobot.wl("drmartin/izd_1006.caf").mkdir();
        // A folder already at the target name makes the rename fail.
        assertFalse(app.renameLocal("1006"));
    }
}
