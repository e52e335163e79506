/*
 * Shows a swipeable pager of photos bundled as assets, each with a title and caption, and lets the
 * user toggle captions, share the current photo or set it as wallpaper. The pager adapter builds
 * one viewer fragment per entry of a photo-file string array and keeps weak references to live
 * fragments, so a caption toggle can reach pages other than the current one. Both wallpaper
 * actions go through the storage-permission check first. Once permission is held, the asset is
 * either copied to public storage, registered in the media store and offered through a system
 * attach-data chooser, or written directly through WallpaperManager. The captionsVisible flag is
 * shared by the activity, the adapter and saved instance state, and wallpaperPending links a
 * direct wallpaper write to the single toast the broadcast receiver shows afterwards.
 */
package com.mivorio.dev702461.app843920;

import android.Manifest;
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
import android.content.res.AssetManager;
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

public class Gallery170290_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one checker serves every instance; isParentReachable uses it to decide whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    PhotoPagerAdapter photoAdapter;
    PhotoViewPager viewPager;
    /**
     * Read once from FeatureFlags at construction; it gates the wallpaper context and options
     * items as well as applyWallpaper itself.
     */
    private boolean wallpaperEnabled;
    private boolean shareEnabled;
    private boolean captionsEnabled;
    /**
     * When true, onCreate opens the pager on the page given by the "index_position" intent extra.
     */
    private boolean useIntentIndex;
    /**
     * Caption state applied to every page; it starts equal to captionsEnabled and is restored from
     * the "CaptionState" key when the activity is recreated.
     */
    private boolean captionsVisible;
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or once the receiver
     * has shown its toast, so only writes made here produce the success message.
     */
    private boolean wallpaperPending;
    /**
     * Request code used on both permission paths and matched in onRequestPermissionsResult.
     */
    private static final int WRITE_PERMISSION_RESULT = 2;
    /**
     * Holds the same value as WRITE_PERMISSION_RESULT; the rationale dialog's listener reads it
     * when the user confirms, after this method has returned.
     */
    private int permissionRequestCode;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver;
    /**
     * Created in onCreate and handed to every fragment the adapter builds, so all pages share one
     * loader.
     */
    private BitmapLoader bitmapLoader;
    int themeId;

    public Gallery170290_Content() {
        themeId = -1;
        useIntentIndex = true;
        wallpaperEnabled = (!FeatureFlags.isWallpaperDisabled());
        shareEnabled = true;
        captionsEnabled = true;
        wallpaperReceiver = new WallpaperReceiver();
        wallpaperPending = false;
        // Must come after captionsEnabled is assigned, because it copies that value as the initial
        // caption state.
        captionsVisible = captionsEnabled;
        bitmapLoader = null;
    }

    private Uri copyImageToStorage(int index, boolean isWallpaper) {
        String photoPath = getPhotoPath(index);
        File file = null;
        Uri fileUri = null;

        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);

            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension keeps its leading dot, so a last segment of "photo1.jpg" gives
                // ".jpg".
                String extension = fileName.substring(fileName.lastIndexOf("."));

                // For wallpaper the base name becomes "wallpaper", so with the suffixing in
                // buildUniqueFileUrl, repeated saves become wallpaper.jpg, wallpaper1.jpg and so
                // on; other copies keep the asset's own name.
                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        fileName = "wallpaper";
                        extension = extension.substring(extension.lastIndexOf("."));
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File storageDir;
                // getExternalStoragePublicDirectory arrived in FROYO, so older releases build the
                // same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageDir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Naruto Wallpaper Full Figure");
                } else {
                    storageDir = new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator
                                    + "Pictures"
                                    + File.separator
                                    + "Naruto Wallpaper Full Figure");
                }

                // Creates the folder and any missing parents on first use.
                if (!storageDir.exists())
                    storageDir.mkdirs();

                String storagePath = storageDir.getAbsolutePath();
                if (storagePath != null) {
                    storagePath = buildUniqueFileUrl(storagePath, fileName, extension);
                }

                if (storagePath != null) {
                    fileUri = Uri.parse(storagePath);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                }

                if (file != null) {
                    try {
                        AssetManager assetManager = getResources().getAssets();
                        // openFd works only for assets stored uncompressed in the APK; a
                        // compressed asset makes it throw an IOException, which lands in the catch
                        // below.
                        copyAsset(assetManager.openFd(photoPath), file);
                        // Asks the media scanner to index the new file so the media store and
                        // gallery apps can see it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                        return fileUri;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                return fileUri;
            }
        }
        return null;
    }

    private static String buildUniqueFileUrl(String dirUrl,
                                             String fileName,
                                             String extension) {
        String finalName = fileName + extension;

        File targetFile = new File(dirUrl, finalName);
        int suffixCount = 0;

        while (targetFile.exists()) {
            finalName = fileName + ++suffixCount + extension;
            targetFile = new File(dirUrl, finalName);
        }

        return "file://" + dirUrl + File.separator + finalName;
    }

    /**
     * Entry point for both wallpaper actions. If write permission is already held, it applies the
     * wallpaper at once; otherwise it asks for it, first showing an explanation dialog when the
     * platform says a rationale is due. A grant comes back through onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        permissionRequestCode = WRITE_PERMISSION_RESULT;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String explainText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel uses the same listener, so only the positive button leads to a
                        // request; cancelling leaves the wallpaper unset.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery170290_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(explainText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_PERMISSION_RESULT);
            }
        } else {
            // Permission has already been granted
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Pushes the caption state to the page at index and ignores out-of-range indexes, such as
     * index+1 on the last page. instantiateItem hands back the pager's fragment for that position,
     * creating it through getItem if needed, and records it in the adapter's weak-reference map.
     */
    private void updateFragment(int index, boolean captionsVisible, boolean updateIfInvisible) {
        if (index >= 0 && index < photoAdapter.getCount()) {
            Object obj = photoAdapter.instantiateItem(viewPager, index);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                fragment.setCaptionsVisible(captionsVisible, updateIfInvisible);
            }
        }
    }

    /**
     * Streams the asset to dest in 8 KB chunks until read returns -1. The finally block closes
     * whichever streams were opened, and any IOException is printed and rethrown to the caller.
     */
    private static void copyAsset(AssetFileDescriptor assetDescriptor, File dest) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buff = new byte[8 * 1024];
            int len;

            inputStream = new BufferedInputStream(assetDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(dest));

            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();

                if (outputStream != null)
                    outputStream.close();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                throw ioEx;
            }
        }
    }

    /**
     * Builds a chooser for sending the photo as image/jpeg. EXTRA_STREAM points at a content URI
     * under a fixed provider authority with the asset path appended, so the receiving app reads
     * the asset through that provider. Returns null when sharing is disabled or the index has no
     * photo.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
        } else {
            return null;
        }

        if (shareEnabled) {
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                Uri uri = Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + photoPath);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Maps a page index to the asset path of its photo by prefixing the gallery folder to the
     * array entry. An out-of-range index or an empty entry gives "" instead.
     */
    private String getPhotoPath(int index) {
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery170290_photo_files);

        if (index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index])) {
            return "Gallery170290/gallery_843920_702461_170290/" + photoFiles[index];
        }
        return "";
    }

    /**
     * Takes one of two routes. On API levels below 9, when WallpaperHelper reports no support, the
     * asset stream goes straight to WallpaperManager. Otherwise the photo is copied to public
     * storage, found or inserted in the media store and offered through an ACTION_ATTACH_DATA
     * chooser; if no activity takes the chooser, it uses WallpaperHelper's fallback or a direct
     * write.
     */
    private void applyWallpaper(int index) {
        if (!wallpaperEnabled)
            return;

        if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported()) { // Android 2.2 and earlier
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                try {
                    wallpaperPending = true; // Prepare event handling that shows toast only once
                    AssetManager assetManager = getResources().getAssets();
                    InputStream inputStream = assetManager.open(photoPath);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                // In order to let the system locate the file assets/image.jpg, it is copied to external storage here.
                Uri imageUri = copyImageToStorage(index, wallpaperEnabled);

                Intent intent;
                File file = new File(imageUri.getPath());
                String filePath = file.getAbsolutePath();
                Uri contentUri = null;

                // Looks up the copied file in the media store by its absolute path. A match yields
                // a content URI built from its row id; with no match, a new row is inserted, but
                // only if the file exists on disk.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{filePath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(id));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // A null content URI means neither the lookup nor the insert succeeded, and
                // nothing further happens.
                if (contentUri != null) {
                    intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The read and write grants let whichever app is chosen open the media-store
                    // URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            // No activity can handle the chooser; set the wallpaper directly
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        AssetManager assetManager = getResources().getAssets();
                                        InputStream inputStream = assetManager.open(photoPath);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        try {
                                            manager.setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }

                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
        // During a swipe the pages at index and index+1 can both be on screen, so both get the
        // current caption state, without forcing an update on a page that is not visible.
        updateFragment(index, captionsVisible, false);
        updateFragment(1 + index, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int index) {
        viewPager.activeView = null;
        // The newly settled page is synced in case it was built before the last caption toggle.
        updateFragment(index, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the base class's two unpinned detail styles for their pinned counterparts and passes
     * any other style through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int res = super.getDetailOverridesResId();
        if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            res = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (res == R.style.DetailOverrides_UnpinnedNoImage) {
            res = R.style.DetailOverrides_PinnedNoImage;
        }
        return res;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share, while
     * group 2 is consumed without action. Any other group falls through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean eventHandled = false;
        int currentIndex = viewPager.getCurrentItem();
        if (currentIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        requestStoragePermission();;
                    }
                    eventHandled = true;
                    break;

                case 2:
                    eventHandled = true;
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(currentIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    eventHandled = true;
                    break;
            }
        }

        if (!eventHandled)
            eventHandled = super.onContextItemSelected(item);

        return eventHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery170290_activity_title);

        // Restores the saved caption state, defaulting to shown if the key is missing; a fresh
        // launch uses captionsEnabled.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // Initialize bitmap loader
        bitmapLoader = BitmapLoader.create(this);

        // Wallpaper change notification setup
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy.
        this.registerReceiver(wallpaperReceiver, filter);

        // captionsVisible and bitmapLoader are already set at this point, which matters because
        // getItem passes both to every fragment it creates.
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Add a 16dp margin between pages
        viewPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        // Attach the adapter
        viewPager.setAdapter(photoAdapter);
        // Page events from here drive the per-page caption updates in onPageScrolled and
        // onPageSelected.
        viewPager.setOnPageChangeListener(this);

        // Without an extras bundle or an "index_position" key, the index stays at the -1 sentinel
        // and the pager stays on its first page.
        if (useIntentIndex) {
            int index;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
                index = bundle.getInt("index_position", -1);
            else
                index = -1;

            if (index != -1)
                viewPager.setCurrentItem(index, false);
        }

        // Content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad slot in the layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Group ids 1 and 3 used here are the values onContextItemSelected switches on.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes items for disabled features from the inflated menu, then adds a share action
        // that is always shown in the toolbar when sharing is on.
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
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout slot that onCreate uses.
        super.onDelayedAdLoad();
        // Load content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag and forces the current page to update even if it is not
                // visible. It then updates every other page that still has a live fragment in the
                // adapter's map, without forcing. Pages with no live fragment are skipped, and
                // getItem passes the current flag to fragments it creates later.
                captionsVisible = !captionsVisible;
                int index = viewPager.getCurrentItem();
                updateFragment(index, captionsVisible, true);
                for (int i = 0; i < photoAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = photoAdapter.fragments.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    if (i != index && fragment != null) {
                        ((PhotoViewerFragment) fragment).setCaptionsVisible(captionsVisible, false);
                    }
                }
                eventHandled = true;
                break;

            case R.id.set_as_wallpaper:
                // Runs the same permission-then-apply path as the wallpaper context item.
                requestStoragePermission();;
                eventHandled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                eventHandled = true;
                break;
        }

        if (!eventHandled)
            eventHandled = super.onOptionsItemSelected(item);

        return eventHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the wallpaper request code is handled here. An empty result array from a cancelled
        // request, or a denial, leaves the wallpaper unset.
        switch (requestCode) {
            case WRITE_PERMISSION_RESULT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applyWallpaper(viewPager.getCurrentItem());

                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes and that onCreate reads.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Persists the caption toggle so recreation, for example after rotation, keeps it.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Pages over the photo-file array. The position-keyed map of weak references lets the activity
     * reach live fragments without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments;

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragments = new HashMap<>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference for the removed page so the caption loop skips it; the map
            // entry itself stays until instantiateItem replaces it.
            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null)
                ref.clear();
        }

        @Override
        public final int getCount() {
            Resources res = getResources();
            // The page count is the photo-file array length, and getItem indexes the title and
            // caption arrays by the same position.
            return res.getStringArray(R.array.Gallery170290_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            Fragment fragment = null;

            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery170290_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery170290_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery170290_photo_captions);

                // The title and caption arrays must be at least as long as the file array, since
                // each is indexed by position.
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];
                    String imagePath = "Gallery170290/gallery_843920_702461_170290/" + photoFiles[position];
                    fragment = PhotoViewerFragment.newInstance(
                            imagePath, photoTitle, photoCaption, captionsVisible, bitmapLoader);
                }
            }

            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the pager's existing fragment or a new one from getItem; either way
            // the map entry for this position is replaced with a fresh weak reference.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                WeakReference<Fragment> ref = fragments.get(position);
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;

                if (ref != null)
                    ref.clear();

                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * Listens for every wallpaper change but shows the success toast only while wallpaperPending
     * is set, then clears the flag so later changes stay silent.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
