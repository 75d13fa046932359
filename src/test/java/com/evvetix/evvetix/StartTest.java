package com.evvetix.evvetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsMessageRow() {
        EvvetixActivity a = Robolectric.buildActivity(EvvetixActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView list = a.findViewById(R.id.myListView);
        assertEquals("(Preparez le mode autonome SVP)", list.getAdapter().getItem(0));
    }
}
