package com.mivorio.dev702461.app843920;

import static com.mivorio.dev702461.app843920.AudioServiceTest.P;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.openFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    Device device;
    MediaServer server;
    Audio377378 screen;

    @Before
    public void openTheAudioScreen() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server = new MediaServer(new File("stubs/media"), 8377);
        device = new Device().withServices();
        screen = openFromHome(9, Audio377378.class);
        device.runStartedServices();
    }

    @After
    public void stop() {
        device.stop();
        server.stop();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenListsThePlaylist() {
        RecyclerView list = list();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Low tone", text(list.getChildAt(0), R.id.row_title));
        assertEquals("Tone radio", text(list.getChildAt(4), R.id.row_title));
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
    }
}
