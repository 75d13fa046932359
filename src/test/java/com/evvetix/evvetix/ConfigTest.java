/*
 * Drives the settings screen from the main screen and checks what it saves as one small text file
 * per setting, then what a fresh start reads back from those files. settings() is the shared entry
 * step: it taps the menu button and takes the activity that tap starts. A checked box leaves a
 * file whose content is its label, and an unchecked box removes its file. In help-desk mode the
 * server is written while the list choice stays as it was, and afterwards no barcode file is
 * present.
 */
package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ConfigTest extends AppRobot {

    ActivityController<ConfigActivity> settings() {
        click(main.get(), R.id.cmdMenu);
        // Gives the main screen 100 ms to handle the tap before open takes the settings activity
        // it started.
        idle(100);
        return open(main, ConfigActivity.class);
    }

    @Test
    public void settingsAreSavedAsFilesAndReadBackAtStart() throws Exception {
        start("ConfigEmptyLogin.txt", "ConfigDynaReco.txt");
        ActivityController<ConfigActivity> config = settings();
        assertEquals("http://127.0.0.1:" + portal.getPort(), ((TextView) config.get().findViewById(R.id.serverurl)).getText().toString());
        assertTrue(((CheckBox) config.get().findViewById(R.id.checkBoxEmptyLogin)).isChecked());
        assertTrue(((CheckBox) config.get().findViewById(R.id.checkBoxDynaReco)).isChecked());
        assertEquals("v0.5j UUID : " + MyApplication.getInstance().getUUID(), ((TextView) config.get().findViewById(R.id.tvComment)).getText().toString());
        type(config.get(), R.id.dynarecoserver, "127.0.0.1#");
        click(config.get(), R.id.radioButton3);
        // The empty-login box starts checked, so this click clears it, and validating removes its
        // file.
        click(config.get(), R.id.checkBoxEmptyLogin);
        click(config.get(), R.id.checkBoxBarCode);
        click(config.get(), R.id.validate_config);
        back(config, main);
        assertEquals("3", read(wl("ConfigListChoice.txt")));
        assertEquals("127.0.0.1#", read(wl("ConfigDynaRecoServer.txt")));
        assertEquals("Reconnaissance de code barre", read(wl("ConfigBarCode.txt")));
        assertEquals("Reconnaissance vocale dynamique", read(wl("ConfigDynaReco.txt")));
        assertFalse(wl("ConfigEmptyLogin.txt").exists());

        // read back: the login is asked again, and Refresh brings list 3
        restart();
        login("drmartin", "secret");
        assertEquals(Arrays.asList("MOREAU|Lucie|2026-12-04|r:CR cardio 14:45|1004|41|"), refresh());

        config = settings();
        type(config.get(), R.id.serverurl, "");
        type(config.get(), R.id.dynarecoserver, "");
        click(config.get(), R.id.validate_config);
        back(config, main);
        // A blank server URL still writes its file, empty, whereas the blank recognition server
        // removes its file. The list choice is kept, and the refresh then fails on the empty URL
        // with the syntax-error row.
        assertEquals("", read(wl("ConfigServer.txt")));
        assertFalse(wl("ConfigDynaRecoServer.txt").exists());
        assertEquals("3", read(wl("ConfigListChoice.txt")));
        assertEquals(Arrays.asList("(Syntaxe d'URL erronée)"), refresh());
    }

    @Test
    public void helpDeskSavesOnlyTheServer() throws Exception {
        MyApplication.getInstance().ApplicationMode = "h";
        write("ConfigListChoice.txt", "2");
        start("ConfigBarCode.txt");
        ActivityController<ConfigActivity> config = settings();
        type(config.get(), R.id.serverurl, "http://127.0.0.1:1");
        click(config.get(), R.id.validate_config);
        back(config, main);
        assertEquals("http://127.0.0.1:1", read(wl("ConfigServer.txt")));
        assertEquals("2", read(wl("ConfigListChoice.txt")));
        assertFalse(wl("ConfigBarCode.txt").exists());
    }
}
