/*
 * Shows a swipeable pager of bundled photo assets. Each page is a fragment built from three
 * parallel string arrays holding files, titles and captions. A single captions flag is shared
 * state: it is saved across instance state, handed to each new fragment, and pushed to live
 * fragments when toggled or while scrolling, reached through weak references the adapter keeps.
 * Setting a wallpaper first passes a storage-permission check, then copies the asset into public
 * Pictures storage, resolves a MediaStore Uri and offers an attach-data chooser, with a direct
 * WallpaperManager stream as the fallback. A wallpaper-changed receiver lives from onCreate to
 * onDestroy and toasts only after a direct set.
 */
package com.mivorio.dev702461.app843920;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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

/**
 * Acts as its own page-change listener so caption state can follow pages as they scroll and
 * settle.
 */
public class Gallery170201_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Fragments are built lazily by position, and the state pager may destroy off-screen ones and
     * rebuild them later from saved state.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to the fragment last instantiated there; the reference is weak so
         * the map does not hold destroyed fragments, and a key can stay after its referent is
         * cleared, so readers must null-check both the entry and get().
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Clears the reference but keeps the key, so a later lookup of this position yields a
         * reference whose get() is null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        public final int getCount() {
            // The page count follows the files array alone, while getItem indexes titles and
            // captions with the same position, so those arrays must be at least as long.
            return Gallery170201_Content.this.getResources().getStringArray(R.array.Gallery170201_photo_files).length;
        }

        public final Fragment getItem(int position) {
            Resources resources = Gallery170201_Content.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery170201_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery170201_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery170201_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The asset prefix matches getPhotoPath, and the current captions flag is
                    // passed at creation, so a page built after a toggle starts in the toggled
                    // state.
                    return PhotoViewerFragment.newInstance("Gallery170201/gallery_843920_702461_170201/" + files[position], titles[position], captions[position], Gallery170201_Content.this.captionsVisible, Gallery170201_Content.this.bitmapLoader);
                }
            }
            return null;
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the manager already holds for this position or
            // falls back to getItem, so the weak reference below is refreshed on every call,
            // including calls from updateFragment.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                // The cast holds because getItem only ever returns PhotoViewerFragment instances.
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        /**
         * Any wallpaper change reaches this receiver, including ones made elsewhere; the pending
         * flag limits the toast to a direct set from this activity, and clearing it means one
         * toast per attempt.
         */
        public final void onReceive(Context context, Intent intent) {
            if (Gallery170201_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery170201_Content.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Static, so one checker serves every instance; isParentReachable is its only reader here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 before each request; the rationale dialog reads it, and onRequestPermissionsResult
     * matches the literal 2.
     */
    private int permissionRequestCode;
    int pendingPosition = -1;
    /**
     * When true, onCreate jumps to the page given by the launching intent's index_position extra.
     */
    private boolean restorePosition = true;
    /**
     * Read once at construction; it gates both menus and the start of setAsWallpaper.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * True only between a direct WallpaperManager set and either its broadcast or its failure.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsDefault; onCreate overwrites it from saved state when there is any.
     */
    private boolean captionsVisible = this.captionsDefault;
    /**
     * Made in onCreate before the adapter, then shared with every fragment the adapter creates.
     */
    private BitmapLoader bitmapLoader = null;

    /**
     * Copies the asset at the position into a Pictures subfolder under a name that does not
     * overwrite an existing file, then asks the media scanner to index it. It returns the target
     * as a file Uri, or null when the position has no asset path. A failed copy is only logged,
     * and the Uri is still returned. With isWallpaper true, asset "a.png" becomes "wallpaper.png",
     * or "wallpaper1.png" if that exists.
     */
    private Uri copyToGallery(int position, boolean isWallpaper) {
        String photoPath = getPhotoPath(position);
        File file = null;
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String lastPathSegment = photoUri.getLastPathSegment();
                // The extension keeps its dot, so "a.png" gives ".png".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                String baseName = lastPathSegment;
                if (isWallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        baseName = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    baseName = "image";
                    extension = ".jpg";
                }
                File directory;
                // getExternalStoragePublicDirectory needs API 8; older releases build the Pictures
                // path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Naruto Wallpaper Full Figure");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Naruto Wallpaper Full Figure");
                }
                if (!directory.exists()) {
                    // mkdirs also creates any missing parent folders.
                    directory.mkdirs();
                }
                String path = directory.getAbsolutePath();
                if (path != null) {
                    path = uniqueFileUri(path, baseName, extension);
                }
                Uri uri;
                if (path != null) {
                    uri = Uri.parse(path);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                if (file != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which is caught below, and nothing
                        // is copied.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
                        // The scan request lets MediaStore index the new file, which
                        // setAsWallpaper later looks up by this same path.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return uri;
            }
        }
        return null;
    }

    // Appends a counter to the file name until it no longer collides with an existing file.
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        // Only colliding names get a counter, and the first one tried is 1: when "wallpaper.jpg"
        // exists the loop tries "wallpaper1.jpg", then "wallpaper2.jpg", and so on.
        int counter = 0;
        while (file.exists()) {
            counter++;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * With permission already granted it sets the current page as wallpaper at once. Otherwise it
     * requests permission, sometimes after a rationale dialog, and onRequestPermissionsResult
     * finishes the job for whichever page is current when the answer arrives.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.pager.getCurrentItem());
            return;
        }
        // The rationale check is true only after an earlier denial without "don't ask again", so a
        // first request goes straight to the system prompt.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // The same listener serves both dialog buttons, and only the positive button
                    // goes on to request the permission.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Gallery170201_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery170201_Content.this.permissionRequestCode);
                    }
                }
            };
            // Cancel shares the listener but does nothing beyond closing the dialog.
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
        }
    }

    /**
     * The bounds check lets callers pass -1 or the page count. instantiateItem returns the
     * position's fragment, creating it if needed, and refreshes the adapter's weak reference along
     * the way.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks, writing only the bytes each read returns;
     * 20000 bytes go out as 8192, 8192 and 3616.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging, so copyToGallery's catch sees the failure.
            throw e;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /**
     * Returns a chooser around an ACTION_SEND intent whose stream is a content Uri naming the
     * asset path, or null when sharing is off or the position has no asset.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (this.shareEnabled) {
            if (this.shareEnabled) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // The stream is a content Uri under the app's provider authority followed by
                    // the asset path; no copy is made here, unlike the wallpaper route.
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery170201_photo_files);
        // Returns "" for out-of-range positions or empty entries, and every caller compares
        // against "" to bail out.
        if (position < 0 || position >= files.length || files[position] == "") {
            return "";
        }
        return "Gallery170201/gallery_843920_702461_170201/" + files[position];
    }

    /**
     * Takes one of two routes. Below API 9, when the helper reports no support, the asset is
     * streamed straight into WallpaperManager. Otherwise the asset is copied into the gallery, a
     * MediaStore Uri is resolved, and an ATTACH_DATA chooser lets the user pick a handling app.
     * When no activity can take the chooser, the helper's fallback runs if it has one, and the
     * direct stream otherwise.
     */
    private void setAsWallpaper(int position) {
        if (!this.wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported()) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    // Set before the stream so the receiver can toast on the resulting broadcast,
                    // and reset on failure so a later outside change shows no toast.
                    this.wallpaperPending = true;
                    InputStream inputStream = getResources().getAssets().open(photoPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e3) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        String photoPath = getPhotoPath(position);
        if (photoPath == "") {
            return;
        }
        // wallpaperEnabled must be true here after the early return, so the copy is always named
        // "wallpaper".
        Uri copyUri = copyToGallery(position, this.wallpaperEnabled);
        File file = new File(copyUri.getPath());
        String absolutePath = file.getAbsolutePath();
        // Finds the row by its _data path, which exists if the scanner has already indexed the
        // copy; id 42 yields the images content Uri with "/42" appended.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        Uri mediaUri;
        if (cursor != null && cursor.moveToFirst()) {
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        } else if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            mediaUri = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (mediaUri != null) {
            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
            intent.setDataAndType(mediaUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The grant flags let the chosen app open the media Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.openFallback(this);
                    return;
                }
                try {
                    // Same direct route as the pre-API-9 branch, with the same pending flag and
                    // failure toast.
                    if (photoPath != "") {
                        try {
                            this.wallpaperPending = true;
                            InputStream inputStream = getResources().getAssets().open(photoPath);
                            try {
                                WallpaperManager.getInstance(this).setStream(inputStream);
                            } finally {
                                inputStream.close();
                            }
                            getActivityTitleForAnalytics();
                        } catch (IOException e2) {
                            this.wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (NullPointerException e4) {
                }
            }
        }
    }

    /**
     * Turns the two unpinned detail styles into their pinned forms and passes any other style
     * through unchanged.
     */
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            // Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
            // consumed with no action, and other groups go to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareIntent = createShareIntent(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Captions and the bitmap loader are set before the adapter exists so the first fragments
        // it builds get both; the receiver registered here is removed in onDestroy.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery170201_activity_title);
        // A saved bundle without the key falls back to true rather than to captionsDefault.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.bitmapLoader = BitmapLoader.create(this);
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // A 16 dp gap becomes 32 px on a density-2.0 screen.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // The extra picks the starting page without animation; -1, or no extras at all, leaves the
        // first page showing.
        if (this.restorePosition) {
            Bundle extras = getIntent().getExtras();
            int position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // The group id, not the item id, tells these entries apart in onContextItemSelected.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle is dropped from the inflated menu when captions are off by
            // default.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // Share is added in code, not inflated, and is always shown as a toolbar action.
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout and position used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Only the current page animates; other fragments still in the adapter's weak map
                // switch without animation, and pages not yet built take the flag from getItem.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                updateFragment(currentItem, this.captionsVisible, true);
                int i = 0;
                while (i < this.pagerAdapter.getCount()) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentRefs.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                    i++;
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                // Starts the result of createShareIntent directly.
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position + 1 can equal the count on the last page; updateFragment ignores it.
        updateFragment(position, this.captionsVisible, false);
        // While dragging, both the page at position and the next one are on screen, so both are
        // synced without animation.
        updateFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the pager's activeView before syncing the newly selected page.
        this.pager.activeView = null;
        updateFragment(position, this.captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 comes from ensureStoragePermission, and other codes go to the superclass; a
        // denial or an empty result does nothing.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The flag is restored before the superclass so it is current when restored state is
            // applied.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key matches the one read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // This layout must hold the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170201_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
