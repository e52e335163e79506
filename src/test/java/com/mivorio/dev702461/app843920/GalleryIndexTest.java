/*
 * Covers the gallery index screens reached from the home list: the thumbnail grid, up navigation,
 * set-as-wallpaper with its permission flow and numbered copies, the wallpaper picker fallback,
 * sharing through the asset provider, and the image loading pieces beneath them. Its static
 * helpers open screens from home, wait for background loads by polling the main looper, read
 * streams and assets into byte arrays, fire context menu items by group and locate the public
 * album directory. GalleryContentTest reuses these helpers. Each test installs a legacy media
 * store so that copied wallpapers can be inserted and looked up.
 */
package com.mivorio.dev702461.app843920;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryIndexTest {

    /**
     * Folder under the public Pictures directory where wallpaper copies are written.
     */
    static final String ALBUM = "Naruto Wallpaper Full Figure";

    /** Taps the home screen's section and starts the screen it asks for. */
    static <T extends Activity> T openFromHome(int section, Class<T> expected) {
        return launchFromHome(section, expected).get();
    }

    static <T extends Activity> org.robolectric.android.controller.ActivityController<T> launchFromHome(
            int section, Class<T> expected) {
        // Each call builds a fresh home screen. The section index is its position in the home
        // list.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = (ListView) home.findViewById(R.id.sections);
        // The view is null and the section is passed as both position and id. The list's click
        // listener starts the screen, which is checked against the expected class before it is set
        // up.
        sections.performItemClick(null, section, section);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup();
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main
        // looper so results posted back from worker threads get delivered. The final assert fails
        // the test if the condition still does not hold.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns -1 at the end of the stream, then closes the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static byte[] asset(String path) throws Exception {
        return read(RuntimeEnvironment.getApplication().getAssets().open(path));
    }

    /** Long-presses the view and selects the context item of the given group. */
    static boolean selectContextItem(Activity activity, View view, int group) {
        // Builds the menu the view would show on a long press and selects the first item in the
        // group. Groups identify the action: group 1 is set as wallpaper and group 3 is share in
        // these tests.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return activity.onContextItemSelected(item);
            }
        }
        // Fails when the view's menu has no item in that group.
        throw new AssertionError("no context item of group " + group);
    }

    static File album() {
        // Resolves to Pictures/<ALBUM> on the public external storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
    }

    private static RecyclerView grid(Activity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler);
        // Exact 480x800 specs give the grid a real size, so it lays out child views to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    LegacyMediaStore mediaStore;

    @Before
    public void installMediaStore() {
        mediaStore = LegacyMediaStore.install();
    }

    @Test
    public void browseShowsTheGalleryAsASquareThumbnailGrid() throws Exception {
        Gallery170201 screen = openFromHome(0, Gallery170201.class);
        assertEquals("Gallery 1", screen.getSupportActionBar().getTitle());
        final RecyclerView grid = grid(screen);
        // The gallery holds three photos, and all three thumbnails must load.
        assertEquals(3, grid.getAdapter().getItemCount());
        waitFor(() -> {
            for (int i = 0; i < 3; i++) {
                ImageView thumb = (ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail);
                if (thumb.getDrawable() == null) return false;
            }
            return true;
        });
        Bitmap first = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        Bitmap second = ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        // Different pixels show that the thumbnails come from different photos.
        assertTrue(first.getPixel(5, 5) != second.getPixel(5, 5));
        ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail);
        // Thumbnails are square: the layout width equals the layout height.
        assertEquals(thumb.getLayoutParams().width, thumb.getLayoutParams().height);
    }

    @Test
    public void upGoesBackToTheHomeScreen() {
        Gallery170272 screen = openFromHome(4, Gallery170272.class);
        // Up must start the home screen and finish this one.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setAsWallpaperAsksForStorageThenCopiesThePhotoAndOffersSetAs() throws Exception {
        Gallery170280 screen = openFromHome(7, Gallery170280.class);
        RecyclerView grid = grid(screen);

        // Without the permission, set-as requests WRITE_EXTERNAL_STORAGE with request code 2.
        // Robolectric also records the request as a started activity.
        assertTrue(selectContextItem(screen, grid.getChildAt(1), 1));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Simulates the grant. The screen then carries out the pending copy for child 1, which is
        // photo2.jpg.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        File copy = new File(album(), "wallpaper.jpg");
        assertArrayEquals(asset("Gallery170280/gallery_843920_702461_170280/photo2.jpg"), read(new java.io.FileInputStream(copy)));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        // The copy is inserted into the media store with its path as _data. As the first row it
        // gets id 1, which the set-as URI ends with.
        assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(0).getAsString("_data"));
        assertEquals("content://media/external/images/media/1", setAs.getData().toString());

        // A second set keeps the first copy and numbers the new one.
        assertTrue(selectContextItem(screen, grid.getChildAt(0), 1));
        // The second copy is named wallpaper1.jpg, and the first copy is kept.
        assertArrayEquals(asset("Gallery170280/gallery_843920_702461_170280/photo1.jpg"),
                read(new java.io.FileInputStream(new File(album(), "wallpaper1.jpg"))));
        assertTrue(copy.exists());
    }

    @Test
    public void setAsWallpaperExplainsTheRequestWhenAsked() {
        Gallery170251 screen = openFromHome(2, Gallery170251.class);
        // When a rationale is due, a dialog explains the request first. Its positive button then
        // asks for the permission with the same code, 2.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        selectContextItem(screen, grid(screen).getChildAt(0), 1);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withoutASetAsActivityTheSystemWallpaperPickerOpens() {
        Gallery170257 screen = openFromHome(3, Gallery170257.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checks on, starting an intent that no activity resolves fails. Only
        // ACTION_SET_WALLPAPER is given a resolver here, so the screen has to fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo picker = new android.content.pm.ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "com.android.wallpaper";
        picker.activityInfo.name = "com.android.wallpaper.Picker";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);

        selectContextItem(screen, grid(screen).getChildAt(2), 1);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void shareSendsTheAssetThroughTheProvider() throws Exception {
        Gallery170290 screen = openFromHome(8, Gallery170290.class);
        // Child 2 is photo3.jpg, and group 3 is share.
        assertTrue(selectContextItem(screen, grid(screen).getChildAt(2), 3));

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider's authority followed by the asset path, and reading it returns
        // the asset's bytes.
        assertEquals("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/"
                + "Gallery170290/gallery_843920_702461_170290/photo3.jpg", stream.toString());
        assertArrayEquals(asset("Gallery170290/gallery_843920_702461_170290/photo3.jpg"),
                read(screen.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void aLoadForARecycledViewIsDropped() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The callback is bound to a.jpg. The tag is then changed to b.jpg, as when the view is
        // recycled, so the late result must be dropped and the tag kept.
        view.setTag("a.jpg");
        ImageLoadCallback stale = new ImageLoadCallback(view, "a.jpg");
        view.setTag("b.jpg");
        stale.onLoaded(new BitmapDrawable(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        assertNull(view.getDrawable());
        assertEquals("b.jpg", view.getTag());

        // A load whose name matches the tag sets the drawable and clears the tag.
        new ImageLoadCallback(view, "b.jpg").onLoaded(new BitmapDrawable(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        assertNotNull(view.getDrawable());
        assertNull(view.getTag());
    }

    @Test
    public void aLoadQueuedAsTheWorkerLeavesItsLoopIsStillLoaded() throws Exception {
        final String photo = "Gallery170201/gallery_843920_702461_170201/photo";
        final Thread[] worker = new Thread[1];
        // The wrapper records whichever thread asks for resources. The test takes that thread to
        // be the loader's worker.
        BitmapLoader loader = BitmapLoader.create(new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public android.content.res.Resources getResources() {
                worker[0] = Thread.currentThread();
                return super.getResources();
            }
        });
        final BitmapDrawable[] loaded = new BitmapDrawable[2];
        // The first load starts the worker and waits for its result.
        loader.load(photo + "1.jpg", drawable -> loaded[0] = drawable);
        waitFor(() -> loaded[0] != null);
        // A finished thread takes its group's lock as it ends: holding that lock stops the worker
        // just after it has left its loop, and the next load is queued at that moment.
        worker[0] = null;
        synchronized (Thread.currentThread().getThreadGroup()) {
            loader.load(photo + "2.jpg", null);
            // Spins until the worker has been recorded and is either dead or inside
            // threadTerminated, where it is blocked on the group lock after leaving its loop.
            while (worker[0] == null || worker[0].isAlive()
                    && !java.util.Arrays.toString(worker[0].getStackTrace()).contains("threadTerminated")) {
                Thread.yield();
            }
            // Queued while the worker is stuck at its exit. The callback must still fire, so a
            // load queued at that moment cannot be lost.
            loader.load(photo + "3.jpg", drawable -> loaded[1] = drawable);
        }
        waitFor(() -> loaded[1] != null);
    }

    @Test
    public void decodingIsBoundedByHalvingUntilThePhotoFits() throws Exception {
        // A 240x320 photo fits a 320 box as is, which gives 1. For a 200 box, one halving gives
        // 120x160, which gives 2. For a 100 box, two halvings give 60x80, which gives 4.
        assertEquals(1, BitmapDecoder.sampleSize(240, 320, 320, 320));
        assertEquals(2, BitmapDecoder.sampleSize(240, 320, 200, 200));
        assertEquals(4, BitmapDecoder.sampleSize(240, 320, 100, 100));
        Bitmap bitmap = BitmapDecoder.decodeStream(RuntimeEnvironment.getApplication().getAssets()
                .open("Gallery170201/gallery_843920_702461_170201/photo1.jpg"), 100, 100);
        // photo1.jpg is 240x320, so decoding into a 100x100 bound uses sample size 4 and yields
        // 60x80.
        assertEquals(60, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
    }
}
