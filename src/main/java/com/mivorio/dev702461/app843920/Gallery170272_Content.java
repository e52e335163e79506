/*
 * Shows the gallery's bundled asset photos in a swipeable pager with titles and captions, and lets
 * the user toggle captions, share the current photo or set it as wallpaper. PhotoPagerAdapter
 * builds a PhotoViewerFragment for each entry of the photo file array and keeps weak references by
 * position, so a caption toggle can reach pages that already exist. The wallpaper flow runs from a
 * menu choice through requestWallpaperPermission and onRequestPermissionsResult to applyWallpaper.
 * applyWallpaper either streams the asset to WallpaperManager or exports a copy, resolves a
 * MediaStore Uri for it and offers a "set as" chooser. captionState is shared by the pager
 * listener, the options menu and saved instance state, and wallpaperPending links a direct
 * wallpaper set to the receiver that shows the success toast.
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
import android.provider.MediaStore.Images;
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

public class Gallery170272_Content extends MivorioActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * getItem reads titles and captions at the same position as the file name, so those two arrays
     * need at least as many entries as the files array that sets getCount.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a page position to the fragment last instantiated there. The references are weak,
         * so this map does not keep fragments alive after the state adapter lets them go; the
         * caption toggle in onOptionsItemSelected reads it.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays but its referent is cleared, so a later caption toggle sees null
            // for a destroyed page and skips it.
            WeakReference<Fragment> fragmentReference = fragments.get(position);
            if (fragmentReference != null) {
                fragmentReference.clear();
            }
        }

        @Override
        public int getCount() {
            // The arrays are read again on every call, so the page count always equals the number
            // of entries in the photo files array.
            return getResources().getStringArray(
                    R.array.Gallery170272_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res
                        .getStringArray(R.array.Gallery170272_photo_files);
                String[] photoTitles = res
                        .getStringArray(R.array.Gallery170272_photo_titles);
                String[] photoCaptions = res
                        .getStringArray(R.array.Gallery170272_photo_captions);
                if ((photoFiles != null) && (photoTitles != null)
                        && (photoCaptions != null)) {
                    String photoName = photoFiles[position];
                    // Turns the array entry into an asset-relative path, e.g. "a.jpg" becomes the
                    // gallery folder followed by "/a.jpg", the same form photoPath builds.
                    photoName = "Gallery170272/gallery_843920_702461_170272/" + photoName;
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];
                    // The fragment gets the current captionState when it is built, so pages
                    // created after a toggle already match it. It also gets the shared loader
                    // created in onCreate.
                    fragment = PhotoViewerFragment.newInstance(photoName, photoTitle,
                            photoCaption, captionState, loader);
                }
            }
            // Null when resources or any of the three arrays are unavailable.
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base adapter returns the fragment it already holds for this position or builds
            // one through getItem. updateFragment uses this path, so every lookup also refreshes
            // the weak-reference map.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                // The cast relies on getItem only producing PhotoViewerFragment instances.
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragmentReference = fragments
                        .get(position);
                if (fragmentReference != null) {
                    fragmentReference.clear();
                }
                // Any older reference for this position is cleared above before the current
                // fragment replaces it.
                fragmentReference = new WeakReference<Fragment>(fragment);
                fragments.put(position, fragmentReference);
            }
            return object;
        }
    }

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate. It toasts only while wallpaperPending
     * is set, which only the direct WallpaperManager paths do, so changes made through the chooser
     * or by other apps stay silent.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                // Reset so a later wallpaper change does not toast again.
                wallpaperPending = false;
            }
        }
    }

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    PhotoPagerAdapter adapter;

    int themeId = -1;
    /**
     * Set in onCreate from the layout inflated by setContentView; every pager-dependent method
     * assumes onCreate has run.
     */
    PhotoViewPager pager;
    /**
     * When true, onCreate opens the page given by the "index_position" intent extra.
     */
    private boolean restoreIndex;

    private boolean wallpaperEnabled;
    private boolean shareEnabled;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and the wallpaper-changed
     * broadcast or the failure handler.
     */
    private boolean wallpaperPending = false;

    private boolean captionsEnabled;
    /**
     * Current caption visibility applied to all pages; stored in the bundle under "CaptionState".
     */
    private boolean captionState;

    private BitmapLoader loader = null;

    /**
     * Always 2 here, matching the literal 2 used by the direct request and by
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * captionState starts from captionsEnabled, but onCreate sets it again from the saved bundle
     * or captionsEnabled.
     */
    public Gallery170272_Content() {
        restoreIndex = true;
        captionsEnabled = true;
        wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
        shareEnabled = true;
        captionState = captionsEnabled;
    }

    /**
     * If storage permission is already granted, the wallpaper is applied at once to the current
     * page. Otherwise a rationale dialog or a direct system request follows, and the result
     * arrives in onRequestPermissionsResult, which applies the wallpaper only on a grant.
     */
    private void requestWallpaperPermission() {
        permissionRequestCode = 2;
        // Should we show an explanation?
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, but only the positive one requests
                        // permission; Cancel falls through the switch and ends the flow.
                        switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat
                                    .requestPermissions(
                                            Gallery170272_Content.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                            break;

                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2);
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The page and the page after it are both refreshed without animation, so every page visible
        // at this point matches the toggle. updateFragment ignores positions past the last page.
        updateFragment(position, captionState, false);
        updateFragment(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        // The newly selected page is refreshed without animation from captionState; the adapter
        // returns the fragment it already holds for this position.
        updateFragment(position, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170272_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, e.g. UnpinnedNoImage becomes
     * PinnedNoImage; any other value is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        String[] rv = getResources().getStringArray(
                R.array.activity_000_classes);
        return rv;
    }

    @Override
    protected boolean isDetailActivity() {
        // This is a detail activity
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {
        // We want our toolbar
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Uri exportPhoto(int photoIndex, boolean forWallpaper) {
        String photoFileName = photoPath(photoIndex);
        Uri uri = null;
        if (photoFileName != "") {
            uri = Uri.parse(photoFileName);
        }
        if (uri != null) {
            // The last segment of the asset path is the plain file name, e.g. "a.jpg", whose
            // extension from the last dot is ".jpg".
            String sourceName = uri.getLastPathSegment();
            String fileName = sourceName;
            String extension = sourceName.substring(sourceName
                    .lastIndexOf("."));
            // A wallpaper export is renamed "wallpaper" with the source extension, e.g.
            // "wallpaper.jpg". A share export keeps the source name, falling back to "image.jpg"
            // when the name is empty.
            if (forWallpaper) {
                if ((sourceName != null) && (!"".equals(sourceName))) {
                    extension = sourceName.substring(sourceName
                            .lastIndexOf("."));
                    fileName = "wallpaper";
                } else {
                    fileName = "wallpaper";
                    extension = ".jpg";
                }
            } else {
                if ((sourceName == null) || ("".equals(sourceName))) {
                    fileName = "image";
                    extension = ".jpg";
                }
            }
            File downloadsFolder = null;
            // Before Froyo the Pictures path is built by hand from the external storage root;
            // later versions use the public Pictures directory. Both end in the same app
            // subfolder.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                downloadsFolder = new File(Environment
                        .getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
            } else {
                downloadsFolder = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        File.separator + "Naruto Wallpaper Full Figure");
            }

            if (!downloadsFolder.exists()) {
                // The result of mkdirs is not read, so a failure to create the folder only shows
                // up as an IOException from the copy below.
                downloadsFolder.mkdirs();
            }

            String file = downloadsFolder.getAbsolutePath();
            if (file != null) {
                file = uniqueFileUri(file, fileName, extension);
            }
            uri = null;
            if (file != null) {
                uri = Uri.parse(file);
            }
            File targetFile = null;
            if (uri != null) {
                targetFile = new File(uri.getPath());
            }
            if (targetFile != null) {
                try {
                    copyAsset(getResources().getAssets().openFd(photoFileName),
                            targetFile);
                    // The scan broadcast asks the system to add the new file to MediaStore so
                    // gallery apps can see it; it does not wait for the scan.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uri;
    }

    private static String uniqueFileUri(String dir, String baseFileName,
            String extension) {
        String fileNameTemplate = baseFileName + extension;
        File testFile = new File(dir, fileNameTemplate);
        int fileCount = 0;
        while (testFile.exists()) {
            fileCount++;
            fileNameTemplate = baseFileName + fileCount + extension;
            testFile = new File(dir, fileNameTemplate);
        }
        return ("file://" + dir + File.separator + fileNameTemplate);
    }

    /**
     * Fetching the page through adapter.instantiateItem returns the existing fragment where the
     * adapter holds one and keeps the weak-reference map current.
     */
    private void updateFragment(int position, boolean captionState,
            boolean showAnimation) {
        if ((position >= 0) && (position < adapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter
                    .instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionState, showAnimation);
            }
        }
    }

    /**
     * Streams the asset into the target in 8 KB chunks until read returns -1. Read or write errors
     * are printed and rethrown to exportPhoto, and the finally block closes the input first, then
     * the output.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor,
            File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Wraps the send intent in a chooser titled share_using. It returns null when sharing is off
     * or the index has no photo path.
     */
    private Intent shareIntent(int photoIndex) {
        Intent rv = null;
        if (shareEnabled) {
            rv = createShareIntent(photoIndex);
            if (rv != null) {
                rv = Intent.createChooser(rv,
                        getString(R.string.share_using));
            }
        }
        return rv;
    }

    /**
     * The stream extra points at the asset path under the app's provider authority, not at an
     * exported copy, so sharing writes nothing to storage. A photo with no path gives null.
     */
    private Intent createShareIntent(int photoId) {
        Intent rv = null;
        if (shareEnabled) {
            rv = new Intent(Intent.ACTION_SEND);
            rv.setType("image/jpeg");
            String photoName = photoPath(photoId);
            if (photoName != "") {
                rv.putExtra(Intent.EXTRA_STREAM,Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + photoName));
            } else {
                rv = null;
            }
        }
        return rv;
    }

    /**
     * Returns "" for an index outside the files array or an empty entry; callers treat "" as no
     * photo. Otherwise index 0 holding "a.jpg" yields the gallery asset folder plus "/a.jpg".
     */
    private String photoPath(int photoId) {
        String rv = "";
        String[] photoFiles = getResources().getStringArray(
                R.array.Gallery170272_photo_files);
        if ((photoId >= 0) && (photoId < photoFiles.length)) {
            rv = photoFiles[photoId];
            if (!"".equals(rv)) {
                rv = "Gallery170272/gallery_843920_702461_170272/" + rv;
            }
            else {
                rv = "";
            }
        }
        return rv;
    }

    /**
     * Takes one of two routes. Before Gingerbread, when the helper reports no support, it streams
     * the asset straight to WallpaperManager. Otherwise it exports a copy, resolves a MediaStore
     * content Uri for it and offers an ACTION_ATTACH_DATA chooser, falling back to the helper or a
     * direct set when no app can handle it.
     */
    private void applyWallpaper(int photoIndex) {
        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperHelper.isSupported())) {
                String photoFileName = photoPath(photoIndex);
                if (photoFileName != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast that follows
                        // finds it true and toasts; the IOException handler clears it again.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(photoFileName);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String photoFileName = photoPath(photoIndex);
                    if (photoFileName != "") {
                        File photoFile = null;
                        String copyAttemptPath = null;
                        // wallpaperEnabled is true inside this branch, so the copy is always named
                        // with the "wallpaper" base.
                        Uri exportedFileUri = exportPhoto(photoIndex, wallpaperEnabled);
                        if (exportedFileUri != null) {
                            photoFile = new File(exportedFileUri.getPath());
                            copyAttemptPath = photoFile.getAbsolutePath();
                        }
                        Uri contentUri = null;
                        if (copyAttemptPath != null) {
                            // Looks for an existing MediaStore row whose DATA column equals the
                            // exported path; a match with _ID 42 gives EXTERNAL_CONTENT_URI/42.
                            Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                                            new String[] { Images.Media._ID },
                                            Images.Media.DATA + "=? ",
                                            new String[] { copyAttemptPath }, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
                                contentUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                            }
                            else if (photoFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(Images.Media.DATA, copyAttemptPath);
                                Uri imageUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                                contentUri = imageUri;
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // With no content Uri the flow ends here without a message.
                        if (contentUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The read and write grants let the app that handles the data open the
                            // MediaStore Uri. NEW_TASK is added to the chooser wrapper, not to the
                            // inner intent.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException e) {
                                // Reached when no activity accepts the chooser intent.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(this);
                                }
                                else {
                                    // No app can take the image, so set it directly
                                    try {
                                        wallpaperPending = true;
                                        InputStream is = getResources()
                                                .getAssets().open(photoFileName);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException npe) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Group ids match onCreateContextMenu: 1 runs the wallpaper flow and 3 shares the current
     * page. Group 2 is consumed with no action, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rv = false;
        int position = pager.getCurrentItem();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (wallpaperEnabled) {
                    requestWallpaperPermission();
                }
                rv = true;
                break;
            case 2:
                rv = true;
                break;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = shareIntent(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                rv = true;
                break;
            }
        }
        if (!rv) {
            rv = super.onContextItemSelected(item);
        }
        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery170272_activity_title);

        if (savedInstanceState != null) {
            // Falls back to true when the bundle lacks the key; the same key is written in
            // onSaveInstanceState.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionState = captionsEnabled;
        }

        // Created before the adapter because getItem passes loader to every fragment it builds.
        loader = BitmapLoader.create(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        int marginDp = 16;
        // Converts 16 dp to pixels for the current density, e.g. 32 px at density 2.0.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, marginDp, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(adapter);
        // The listener is attached before the initial setCurrentItem, so page callbacks can
        // already reach updateFragment.
        pager.setOnPageChangeListener(this);
        int pos = -1;
        if (restoreIndex) {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                pos = args.getInt("index_position", -1);
            }
            if (pos != -1) {
                // The index is not range-checked here; ViewPager clamps it to the last page, so
                // index 50 with 10 photos opens page 9.
                pager.setCurrentItem(pos, false);
            }
        }

        // Display ad in contentAdLayout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads into the same layout and position again.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    /**
     * Items are added only for enabled features, and their group ids are the ones
     * onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed so captions and wallpaper items appear only when those
        // features are enabled.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than inflated, so it appears only when
            // sharing is enabled.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        switch (item.getItemId()) {
        case R.id.set_as_wallpaper:
            requestWallpaperPermission();
            rv = true;
            break;
        case R.id.captions:
            // The current page switches with animation. Every other page still reachable through
            // the adapter's weak references switches without animation, and pages built later take
            // the new state from getItem.
            captionState = !captionState;
            int currPosition = pager.getCurrentItem();
            updateFragment(currPosition, captionState, true);
            for (int i = 0; i < adapter.getCount(); ++i) {
                Fragment cachedFragment = null;
                WeakReference<Fragment> fragmentReference = adapter.fragments.get(i);
                if (fragmentReference != null) {
                    cachedFragment = fragmentReference.get();
                }
                PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                if ((i != currPosition) && (fragment != null)) {

                    fragment.setCaptionsVisible(captionState, false);
                }
            }
            rv = true;
            break;
        case R.id.share:
            // The share item exists only when shareEnabled, the same flag shareIntent checks.
            startActivity(shareIntent(pager.getCurrentItem()));
            rv = true;
            break;
        }
        if (!rv) {
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only the first grant result is checked, since both requests ask for the single
                // storage permission. A denial leaves the wallpaper unchanged and shows nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pager.getCurrentItem());
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Uses the same key and default as onCreate, so both restore points agree.
            captionState = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            // Saved so a recreated activity restores the caption toggle instead of resetting it to
            // captionsEnabled.
            state.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The photo_main layout supplies the pager and contentAdLayout views that onCreate looks
        // up by id.
        setContentView(R.layout.photo_main);
    }
}
