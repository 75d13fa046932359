package com.evvetix.evvetix;

import org.junit.Test;

/** The README's start example: the stand-ins, then the app against them; prints what the main screen shows. */
public class StartExample extends AppRobot {

    @Test
    public void run() throws Exception {
        portal.startReco();
        start();
        System.out.println("Main screen: " + rows());
        login("drmartin", "secret");
        prepare();
        System.out.println("After Refresh: " + refresh());
    }
}
