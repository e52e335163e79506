/*
 * Shows the gallery's photos, bundled as app assets, in a swipeable pager, and lets the user
 * toggle captions, share the current photo or set it as wallpaper. Three parallel string arrays
 * hold the photo file names, titles and captions, and PhotoPagerAdapter builds one
 * PhotoViewerFragment per page from them. The adapter keeps weak references by position so that
 * caption changes from page callbacks and the captions menu item can reach fragments that are
 * still alive. Wallpaper requests pass a storage-permission check before setAsWallpaper either
 * streams the asset to WallpaperManager or exports it to the public pictures folder and offers it
 * through a chooser. A wallpaper-changed receiver shows a success toast only while
 * wallpaperInProgress is set.
 */
package com.mivorio.dev702461.app843920;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery170279_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one checker is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /** The code used when requesting the WRITE_EXTERNAL_STORAGE permission */
    private int storagePermissionRequestCode;

    /**
     * Serves one PhotoViewerFragment per photo file name and records the fragment it hands out for
     * each position in fragmentRefs.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position, and weak so that fragments dropped by the
         * FragmentStatePagerAdapter can still be collected. Entries are cleared rather than
         * removed, so a key can remain whose reference now yields null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The base class detaches the fragment first; only then is the weak reference for that
            // position cleared.
            super.destroyItem(container, position, object);

            // Free this fragment's ref.
            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
            if(fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Reads the array on every call, so the page count is the number of photo file names;
            // the title and caption arrays are read at the same index and need at least as many
            // entries.
            Resources res = getResources();
            return res.getStringArray(R.array.Gallery170279_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Stays null if resources or any of the three arrays are unavailable.
            Fragment fragment = null;

            Resources res = getResources();
            if (res != null) {

                String[] photos = res.getStringArray(R.array.Gallery170279_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery170279_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery170279_photo_captions);

                if ((photos != null) && (titles != null) && (captions != null)) {
                    // Builds the same asset path as getPhotoAssetPath and hands the new fragment
                    // the caption state current at creation time plus the shared bitmapLoader, so
                    // pages created later match a caption toggle.
                    fragment = PhotoViewerFragment.newInstance("Gallery170279" + "/" + "gallery_843920_702461_170279" + "/" + photos[position], titles[position], captions[position], captionsVisible, bitmapLoader);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the already-attached fragment when the FragmentManager still
            // holds one, which is why updateFragmentCaptionState can call this just to look up a
            // page.
            Object obj = super.instantiateItem(container, position);

            // Keep a weak ref this fragment so we can get to it if we
            // need to call it later. We need to clean up previous fragments as well.
            if(obj != null) {
                // The cast assumes getItem returned a PhotoViewerFragment for this position.
                PhotoViewerFragment frag = (PhotoViewerFragment)obj;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                // Any older reference for the same position is cleared before being replaced, so
                // fragmentRefs holds at most one live reference per page.
                if(fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }

            return obj;
        }
    }

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int pendingIndex = -1;
    /**
     * Never reassigned in this class; it gates the start-position lookup in onCreate.
     */
    private boolean shouldRestorePosition = true;
    /**
     * Fixed when the activity is constructed; it controls the wallpaper menu entries and the early
     * returns in setAsWallpaper.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * Copies the photo at the given index from assets to the public pictures folder
     * and asks the media scanner to pick it up.
     *
     * @return The file URI of the copy, or null if there is no photo at that index.
     */
    private Uri exportPhotoToPictures(int index, boolean isWallpaper) {
        Uri fileUri = null;
        // Returns "" when the index is out of range or names no file, which skips the whole
        // export.
        String assetPath = getPhotoAssetPath(index);
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {

                String assetName = assetUri.getLastPathSegment();
                String fileName = assetName;
                // Takes the extension with its dot, e.g. "beach.png" gives ".png".
                assetName = assetName.substring(assetName.lastIndexOf("."));

                // In the wallpaper case the base name is replaced, so "beach.png" is exported as
                // "wallpaper.png", or "wallpaper1.png" if that name is taken.
                if(isWallpaper) {
                    if(fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        assetName = ".jpg";
                    }
                    else {
                        assetName = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                }
                else {

                    if(fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        assetName = ".jpg";
                    }
                }

                File picturesDir;
                // The public pictures directory API exists from FROYO on; older releases build the
                // same folder path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
                }
                else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
                }
                // Creates the whole folder chain on the first export.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                String fileUrl = picturesDir.getAbsolutePath();
                if(fileUrl != null) {
                    // Picks a file name that does not exist yet in that folder, so earlier exports
                    // are never overwritten.
                    fileUrl = uniqueFileUrl(fileUrl, fileName, assetName);
                }

                if(fileUrl != null) {
                    fileUri = Uri.parse(fileUrl);
                }

                File pictureFile = null;
                if(fileUri != null) {
                    pictureFile = new File(fileUri.getPath());
                }

                if(pictureFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; otherwise it throws IOException, which lands in the catch
                        // below.
                        copyAsset(getResources().getAssets().openFd(assetPath), pictureFile);

                        // Asks the media scanner to index the new file, so gallery apps and the
                        // MediaStore lookup in setAsWallpaper can find it.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(mediaScanIntent);
                    }
                    catch (IOException ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        }
        return fileUri;
    }

    private static String uniqueFileUrl(String folder, String fileName, String assetName) {
        String shortFileName = fileName + assetName;
        File photoFile = new File(folder, shortFileName);
        int counter = 0;
        while (photoFile.exists()) {
            counter++;
            shortFileName = fileName + counter + assetName;
            photoFile = new File(folder, shortFileName);
        }
        return "file" + "://" + folder + File.separator + shortFileName;
    }

    /**
     * Sets the wallpaper at once when write access is already granted; otherwise requests it,
     * first through a rationale dialog if the platform asks for one, and lets
     * onRequestPermissionsResult finish the job.
     */
    private void checkPermissionAndSetWallpaper() {
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission; the negative button
                        // matches no case, so the dialog closes and nothing happens.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery170279_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storagePermissionRequestCode);
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(Gallery170279_Content.this)
                        .setMessage(permissionMessage)
                        .setPositiveButton(android.R.string.ok, clickHandler)
                        .setNegativeButton(android.R.string.cancel, clickHandler)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
        else
        {
            // Uses the page showing now, not the one showing when the menu was opened.
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the storage request from checkPermissionAndSetWallpaper; any other code goes
        // to the base class.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Refreshes the page at position and the one after it. When position + 1 is past the last page, the
     * range check in updateFragmentCaptionState ignores it.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires repeatedly during a drag, so the page sliding into view shows the current caption
        // state before it settles.
        updateFragmentCaptionState(position, captionsVisible, false);
        updateFragmentCaptionState(position+1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page is brought in line with the
        // caption state.
        viewPager.activeView = null;
        updateFragmentCaptionState(position, captionsVisible, false);
    }

    /**
     * The parameter shadows the field of the same name. Positions outside 0..getCount()-1 are
     * ignored, e.g. position 5 with 5 pages does nothing.
     */
    private void updateFragmentCaptionState(int position, boolean captionsVisible, boolean animate) {

        if((position >= 0) && (position < pagerAdapter.getCount())) {
            // Goes through instantiateItem to obtain the fragment for the position, reusing the
            // attached one when it exists.
            PhotoViewerFragment frag = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if (frag != null) {
                frag.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }


    /**
     * Streams the asset through an 8 KB buffer. Errors are printed and rethrown so
     * exportPhotoToPictures can catch them, and the streams are closed in the finally block on
     * both the success and failure paths.
     */
    private static void copyAsset(AssetFileDescriptor fileDesc, File destinationFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(fileDesc.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int read;
            // read returns -1 at end of stream; each chunk writes only the bytes actually read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }

            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Group ids carry the meaning: 1 is wallpaper and 3 is share, while every item id is 0.
        // onContextItemSelected dispatches on the group id for that reason.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if(wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if(shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The action always targets the page showing now.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if(wallpaperEnabled) {
                        // Check for storage permission and set as wallpaper
                        checkPermissionAndSetWallpaper();
                    }
                    return true;
                // Group 2 is consumed without any action and is never added in
                // onCreateContextMenu.
                case 2:
                    return true;
                case 3:
                    if(shareEnabled) {
                        Intent shareIntent = createShareIntent(currentItem);
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    return true;
            }

        }
        // Any other group falls back to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail styles for their pinned counterparts, so this screen
        // always uses a pinned layout; any other style passes through unchanged.
        int themeId = super.getDetailOverridesResId();
        switch(themeId) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                themeId = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;

            case R.style.DetailOverrides_UnpinnedNoImage:
                themeId = R.style.DetailOverrides_PinnedNoImage;
                break;

            default:
                break;
        }
        return themeId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery170279_activity_title);

        // A saved value wins over the default and falls back to true if the key is missing.
        if(savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            captionsVisible = captionsEnabled;
        }

        // Created before the adapter, because every fragment built in getItem receives this
        // loader.
        bitmapLoader = BitmapLoader.create(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages, e.g. 32 px at density 2.0.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // The index_position extra selects the first page shown, jumping without animation; -1 or
        // a missing extra leaves the pager on page 0.
        if(shouldRestorePosition) {
            int position = -1;
            Bundle args = getIntent().getExtras();
            if(args != null) {
                position = args.getInt("index_position", -1);
            }
            if(position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Items for disabled features are removed after the menu is inflated; the share item is
        // added here in code rather than from the menu resource.
        if(menu != null) {
            if(!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if(!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(shareEnabled){
            // Uses the R.id.share id that onOptionsItemSelected handles.
            MenuItem mi = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if(mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {

        // Applies the saved caption state before the base class restores view state.
        if(savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(outState != null) {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    private String getPhotoAssetPath(int index) {
        String assetPath = "";

        Resources res = getResources();
        String[] photos = res.getStringArray(R.array.Gallery170279_photo_files);
        // Empty names count as missing, e.g. with three files index 3 or -1 returns "".
        if((index >= 0) && (index < photos.length) && (!"".equals(photos[index]))) {
            assetPath = "Gallery170279" + "/" + "gallery_843920_702461_170279" + "/" + photos[index];
        }
        return assetPath;
    }

    /**
     * Below GINGERBREAD, unless WallpaperHelper.isSupported() is true, the asset is streamed straight
     * to the WallpaperManager. Otherwise the photo is exported to Pictures, its MediaStore row is
     * found or inserted, and the user picks an app through ACTION_ATTACH_DATA.
     */
    private void setAsWallpaper(int index) {

        if(!wallpaperEnabled) return;

        // The direct path is taken only below GINGERBREAD when WallpaperHelper is not supported;
        // every other case exports the file and uses a chooser.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isSupported()) {

            String assetPath = getPhotoAssetPath(index);

            if (assetPath != "") {

                try {
                    // Set before setStream so the wallpaper-changed broadcast triggers the success
                    // toast; reset on failure, where the error toast is shown instead.
                    wallpaperInProgress = true;
                    InputStream stream = getResources().getAssets().open(assetPath);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(stream);
                    } finally {
                        stream.close();
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperInProgress = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if(!wallpaperEnabled) return;

        String assetPath = getPhotoAssetPath(index);

        if (assetPath != "") {

            // wallpaperEnabled is true here, so the copy is named "wallpaper" plus the asset's
            // extension.
            Uri fileUri = exportPhotoToPictures(index, wallpaperEnabled);

            File file = new File(fileUri.getPath());
            String fileName = file.getAbsolutePath();

            ContentResolver cr = getContentResolver();
            String[] projection = {MediaStore.Images.Media._ID};

            // Match on the file path
            String selection = MediaStore.Images.Media.DATA + "=? ";
            String[] selectionArgs = {fileName};
            Cursor imagecursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            Uri uri = null;
            if(imagecursor != null && imagecursor.moveToFirst()) {
                // Reuses the existing row, e.g. id 42 yields the external images URI with /42
                // appended.
                int id = imagecursor.getInt(imagecursor.getColumnIndex(MediaStore.MediaColumns._ID));
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
            } else {
                // With no row yet, inserts one holding only the file path, and only if the export
                // actually produced a file.
                if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, fileName);
                    uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            // Closed on both branches once the id has been read.
            if (imagecursor != null) {
                imagecursor.close();
            }

            if (uri != null) {

                // ACTION_ATTACH_DATA lets the user pick an app that uses the image, such as a
                // wallpaper setter; the grant flags let that app read and write the content URI.
                Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                setAsIntent.setDataAndType(uri, "image/*");
                setAsIntent.putExtra("mimeType", "image/*");
                setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                // The chooser is started as a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();

                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {

                    // When nothing can handle the chooser, WallpaperHelper's fallback is preferred
                    // if it has one; otherwise the asset is streamed to WallpaperManager as on the
                    // direct path.
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);
                        return;
                    }

                    // Fall back to just setting the wallpaper without being asked for scale etc.
                    try {

                        if (assetPath != "") {

                            try {
                                wallpaperInProgress = true;
                                InputStream stream = getResources().getAssets().open(assetPath);
                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                try {
                                    manager.setStream(stream);
                                } finally {
                                    stream.close();
                                }

                                getActivityTitleForAnalytics();
                            } catch (IOException ex) {
                                wallpaperInProgress = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                        return;

                    }
                    catch(java.lang.NullPointerException ex) {
                    }
                }
            }
        }

    }

    /**
     * Shared between setAsWallpaper and WallpaperSetReceiver; it is true from a direct setStream
     * until the next wallpaper-changed broadcast.
     */
    private boolean wallpaperInProgress = false;
    /**
     * The initializer reads captionsEnabled, which is declared earlier; onCreate then overwrites
     * the value from saved state or captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Null until onCreate creates it, and onCreate does so before any fragment is built.
     */
    private BitmapLoader bitmapLoader = null;

    /**
     * An inner class so it can read and clear the activity's flag. Any wallpaper change that
     * arrives while the flag is set produces the toast, whatever caused it.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(wallpaperInProgress) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperInProgress = false;
            }
        }
    }

    /**
     * This single instance is both registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns a chooser around an ACTION_SEND whose stream is a content URI under the app's
     * FileAssetProvider authority followed by the asset path. Returns null when sharing is off or
     * the index has no photo.
     */
    private Intent createShareIntent(int itemIndex) {
        Intent intent = null;

        if(shareEnabled) {
            if(shareEnabled) {

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String assetPath = getPhotoAssetPath(itemIndex);

                if(assetPath != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + assetPath));
                }
                else {
                    intent = null;
                }
            }

            if(intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return intent;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.share: {
                // Shares the photo on the page showing now.
                Intent intent = createShareIntent(viewPager.getCurrentItem());
                startActivity(intent);
                return true;
            }

            case R.id.captions: {

                // The current page is updated with animation and other live pages without it.
                // Pages whose fragments were released get the new state from getItem when they are
                // rebuilt.
                captionsVisible = !captionsVisible;

                int currentPosition = viewPager.getCurrentItem();

                // Always update the current fragment
                updateFragmentCaptionState(currentPosition, captionsVisible, true);

                // Update the other fragments we still hold references to.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    if (i != currentPosition) {
                        WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(i);
                        PhotoViewerFragment frag = (PhotoViewerFragment) ((fragRef != null ? fragRef.get() : null));
                        if (frag != null) {
                            frag.setCaptionsVisible(captionsVisible, false);
                        }
                    }
                }

                return true;
            }

            case R.id.set_as_wallpaper: {

                // Takes the same permission-checked path as the context menu's wallpaper item.
                checkPermissionAndSetWallpaper();

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
