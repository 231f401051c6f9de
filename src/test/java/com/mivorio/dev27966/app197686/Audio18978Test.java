package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio18978Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithItsRowsAndControls() {
        ActivityController<Audio18978> controller = host.launch(Audio18978.class);
        Audio18978 screen = controller.get();
        assertEquals("Morning Sounds", screen.getSupportActionBar().getTitle().toString());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("No track selected", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio18978_playlist.json").exists());
    }
}
