/*
 * Opens the photo pager screens of several galleries, either from the home list or from a direct
 * intent with an index_position extra. It checks the page shown, its title and caption, caption
 * toggling across recreation, receiver cleanup when a screen closes, and the wallpaper and share
 * actions. Pages are fetched by asking the pager's adapter for the fragment at a position and
 * inspecting its view. Navigation, asset reading, context menus and waiting come from
 * GalleryIndexTest's helpers, and a legacy media store is installed before each test so that its
 * queries can be inspected.
 */
package com.mivorio.dev702461.app843920;

import static com.mivorio.dev702461.app843920.GalleryIndexTest.album;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.asset;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.openFromHome;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.read;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.selectContextItem;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryContentTest {

    /**
     * Installed anew for each test. answered holds the cursors it returned to the screen.
     */
    LegacyMediaStore mediaStore;

    @Before
    public void installMediaStore() {
        mediaStore = LegacyMediaStore.install();
    }

    static PhotoViewPager pager(FragmentActivity screen) {
        return (PhotoViewPager) screen.findViewById(R.id.pager);
    }

    /** The page view at a position, as the screens find their pages. */
    static View page(FragmentActivity screen, int position) {
        PhotoViewPager pager = pager(screen);
        // Asks the adapter for the fragment at the position, the same way the pager does, and
        // returns that fragment's view.
        return ((PhotoViewerFragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static String title(View page) {
        return ((TextView) page.findViewById(R.id.photo_title)).getText().toString();
    }

    static int captionVisibility(View page) {
        return page.findViewById(R.id.caption_panel).getVisibility();
    }

    @Test
    public void tappingAThumbnailOpensThePagerOnThatPhoto() throws Exception {
        Gallery170201 index = openFromHome(0, Gallery170201.class);
        RecyclerView grid = (RecyclerView) index.findViewById(R.id.recycler);
        // Measure and layout give the RecyclerView its children. Child 2 is the third thumbnail.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(2).performClick();

        Intent open = shadowOf(index).getNextStartedActivity();
        assertEquals(Gallery170201_Content.class.getName(), open.getComponent().getClassName());
        // The thumbnail's position travels to the pager screen as index_position.
        assertEquals(2, open.getIntExtra("index_position", -1));

        // setup runs the activity through create, start, resume and visible, so the pager has its
        // adapter and current item.
        final Gallery170201_Content screen = Robolectric.buildActivity(Gallery170201_Content.class, open).setup().get();
        assertEquals(2, pager(screen).getCurrentItem());
        final View page = page(screen, 2);
        assertEquals("Photo 3", title(page));
        assertEquals("Photo 3 of gallery 1", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        assertEquals(View.VISIBLE, captionVisibility(page));
        // The photo is decoded off the main thread, so the test polls until the drawable is set.
        waitFor(() -> ((ImageView) page.findViewById(R.id.photo)).getDrawable() != null);
        assertEquals("Gallery 1", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void gallery170250OpensFromHomeOnItsFirstPhotoAndSwipes() {
        // Section 1 of the home list opens this gallery's pager directly, at position 0.
        Gallery170250_Content screen = openFromHome(1, Gallery170250_Content.class);
        assertEquals(0, pager(screen).getCurrentItem());
        assertEquals("Photo 1", title(page(screen, 0)));

        pager(screen).setCurrentItem(1, true);
        // A smooth scroll needs looper time before the current item settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager(screen).getCurrentItem());
        assertEquals("Photo 2", title(page(screen, 1)));
    }

    @Test
    public void setAsWallpaperFromGallery170250ClosesItsMediaStoreQuery() {
        // With the permission already granted, set-as-wallpaper goes straight to the chooser
        // without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery170250_Content screen = openFromHome(1, Gallery170250_Content.class);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.set_as_wallpaper)));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        // The screen made exactly one media store query, and its cursor has been closed.
        assertEquals(1, mediaStore.answered.size());
        assertTrue(mediaStore.answered.get(0).isClosed());
    }

    @Test
    public void gallery170257LeavesNoReceiverWhenItCloses() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Gallery170257_Content.class)
                .putExtra("index_position", 0);
        ActivityController<Gallery170257_Content> controller = Robolectric.buildActivity(Gallery170257_Content.class, open).setup();
        // Full teardown. Afterwards no registered receiver may belong to this screen's context.
        controller.pause().stop().destroy();
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertTrue(registered.context != controller.get().getBaseContext());
        }
    }

    @Test
    public void captionsToggleOnEveryPageAndSurviveRecreation() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Gallery170277_Content.class)
                .putExtra("index_position", 1);
        ActivityController<Gallery170277_Content> controller =
                Robolectric.buildActivity(Gallery170277_Content.class, open).setup();
        Gallery170277_Content screen = controller.get();

        // The toggle hides the caption on every page. Idling for a second lets posted updates
        // reach all three pages.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.captions)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, captionVisibility(page(screen, i)));
        }

        // recreate replaces the activity with a new instance, and the hidden setting must carry
        // over to its pages.
        screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, captionVisibility(page(screen, i)));
        }

        // A second toggle shows the captions again. They are checked without idling, so the change
        // takes effect within the call.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.captions));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, captionVisibility(page(screen, i)));
        }
    }

    @Test
    public void setAsWallpaperFromThePagerCopiesTheCurrentPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Gallery170280_Content.class)
                .putExtra("index_position", 2);
        Gallery170280_Content screen = Robolectric.buildActivity(Gallery170280_Content.class, open).setup().get();

        // index_position 2 means photo3.jpg is the one copied into the album as wallpaper.jpg.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.set_as_wallpaper)));
        assertArrayEquals(asset("Gallery170280/gallery_843920_702461_170280/photo3.jpg"),
                read(new FileInputStream(new File(album(), "wallpaper.jpg"))));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser wraps an ATTACH_DATA intent for the copy.
        assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void shareFromTheActionAndFromALongPressSendsTheCurrentPhoto() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Gallery170290_Content.class)
                .putExtra("index_position", 1);
        Gallery170290_Content screen = Robolectric.buildActivity(Gallery170290_Content.class, open).setup().get();
        // index_position 1 makes this photo the current one.
        String photo = "Gallery170290/gallery_843920_702461_170290/photo2.jpg";

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        // The chooser wraps the SEND intent. Its stream is read back and must match the asset byte
        // for byte.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(asset(photo), read(screen.getContentResolver().openInputStream(stream)));

        // Group 3 is share on the page's context menu, and it must send the same URI as the action
        // bar item.
        assertTrue(selectContextItem(screen, page(screen, 1), 3));
        send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
