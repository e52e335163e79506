package com.mivorio.dev702461.app843920;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
 * Pages through the photos listed in the Gallery170201 resource arrays, loaded from one asset
 * folder. Captions are shown or hidden for every page at once, and the state survives recreation
 * under "CaptionState".
 */
public class Gallery170201_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Keeps a weak reference per position so a caption toggle can reach the live pages without
     * keeping destroyed fragments in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Clears the reference for a page the pager drops, so the caption loop in
         * onOptionsItemSelected skips it.
         */
        public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            super.destroyItem(viewGroup, i, obj);
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(Integer.valueOf(i));
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        /**
         * The page count comes from the files array only. The titles and captions arrays are
         * indexed by the same position, so they must be at least as long.
         */
        public final int getCount() {
            return Gallery170201_Content.this.getResources().getStringArray(R.array.Gallery170201_photo_files).length;
        }

        /**
         * The asset path prefix here must match the one in getPhotoPath, or sharing and wallpaper
         * would point at a different file than the page shows. Returns null if resources or any
         * array is missing.
         */
        public final Fragment getItem(int i) {
            Fragment fragment;
            Resources resources = Gallery170201_Content.this.getResources();
            Fragment fragment2 = null;
            if (resources != null) {
                String[] stringArray = resources.getStringArray(R.array.Gallery170201_photo_files);
                String[] stringArray2 = resources.getStringArray(R.array.Gallery170201_photo_titles);
                String[] stringArray3 = resources.getStringArray(R.array.Gallery170201_photo_captions);
                if (stringArray != null && stringArray2 != null && stringArray3 != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Gallery170201/gallery_843920_702461_170201/");
                    stringBuilder.append(stringArray[i]);
                    fragment = PhotoViewerFragment.newInstance(stringBuilder.toString(), stringArray2[i], stringArray3[i], Gallery170201_Content.this.captionsVisible, Gallery170201_Content.this.bitmapLoader);
                    return fragment;
                }
            }
            fragment = fragment2;
            return fragment;
        }

        /**
         * The base call returns the fragment already attached at this position or creates one. The
         * reference map is refreshed either way, so it always tracks the current instance. Every
         * page is assumed to be a PhotoViewerFragment.
         */
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            Object instantiateItem = super.instantiateItem(viewGroup, i);
            if (instantiateItem != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) instantiateItem;
                WeakReference weakReference = (WeakReference) this.fragmentRefs.get(Integer.valueOf(i));
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentRefs.put(Integer.valueOf(i), new WeakReference(photoViewerFragment));
            }
            return instantiateItem;
        }
    }

    /**
     * A toast appears only while wallpaperPending is set, so wallpaper changes from other apps
     * stay silent. Resetting the flag limits it to one toast per request.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (Gallery170201_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, 1).show();
                Gallery170201_Content.this.wallpaperPending = false;
            }
        }
    }

    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private int permissionRequestCode;
    int pendingPosition = -1;
    private boolean restorePosition = true;
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in textual order, so captionsDefault is already true here. Declaring
     * this field above captionsDefault would read false.
     */
    private boolean captionsVisible = this.captionsDefault;
    private BitmapLoader bitmapLoader = null;

    private Uri copyToGallery(int i, boolean z) {
        String photoPath = getPhotoPath(i);
        File file = null;
        if (photoPath != "") {
            Uri parse = Uri.parse(photoPath);
            if (parse != null) {
                String lastPathSegment = parse.getLastPathSegment();
                String str = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                String str2 = lastPathSegment;
                if (z) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        str2 = "wallpaper";
                        str = ".jpg";
                    } else {
                        str = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        str2 = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    str2 = "image";
                    str = ".jpg";
                }
                File file2;
                // The public Pictures directory call exists from API 8 on. Older releases build
                // the same path by hand.
                if (Build.VERSION.SDK_INT >= 8) {
                    file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Naruto Wallpaper Full Figure");
                } else {
                    file2 = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Naruto Wallpaper Full Figure");
                }
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                String sb = file2.getAbsolutePath();
                if (sb != null) {
                    sb = uniqueFileUri(sb, str2, str);
                }
                Uri uri;
                if (sb != null) {
                    uri = Uri.parse(sb);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                if (file != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
                        // The media scanner is asked to index the file only after the copy has
                        // finished, so gallery apps list the new image.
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
        int i2 = 0;
        while (file.exists()) {
            i2++;
            fileName = baseName + i2 + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Request code 2 must match the check in onRequestPermissionsResult. With permission already
     * granted, the wallpaper is set at once. Otherwise the system prompt appears, preceded by a
     * rationale dialog when Android asks for one.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            setAsWallpaper(this.pager.getCurrentItem());
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        } else {
            DialogInterface.OnClickListener anonymousClass1 = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // The same listener serves both dialog buttons, and only the positive button
                    // (-1) goes on to request the permission.
                    if (-1 == i) {
                        ActivityCompat.requestPermissions(Gallery170201_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery170201_Content.this.permissionRequestCode);
                    }
                }
            };
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, anonymousClass1).setNegativeButton(android.R.string.cancel, anonymousClass1).create().show();
        }
    }

    /**
     * Positions outside 0..count-1 are ignored. instantiateItem may create and attach a page that
     * is not yet showing. The second flag is true only for the current page when the user toggles
     * captions.
     */
    private void updateFragment(int i, boolean z, boolean z2) {
        if (i >= 0 && i < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, i);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(z, z2);
            }
        }
    }

    /**
     * Streams the asset in 8 KB chunks. Both streams are closed in finally, and an IOException is
     * logged and rethrown so the caller skips the media scan.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
        try {
            byte[] bArr = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = bufferedInputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(bArr, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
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

    private Intent createShareIntent(int i) {
        Intent intent = null;
        if (this.shareEnabled) {
            if (this.shareEnabled) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(i);
                if (photoPath != "") {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("content://");
                    stringBuilder.append("com.mivorio.dev702461.app843920.provider.FileAssetProvider");
                    stringBuilder.append("/");
                    stringBuilder.append(photoPath);
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse(stringBuilder.toString()));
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

    /**
     * Returns "" for a position outside the array, and callers treat "" as no photo. Example:
     * files[0] = "p.jpg" gives "Gallery170201/gallery_843920_702461_170201/p.jpg".
     */
    private String getPhotoPath(int i) {
        String[] stringArray = getResources().getStringArray(R.array.Gallery170201_photo_files);
        if (i < 0 || i >= stringArray.length || stringArray[i] == "") {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Gallery170201/gallery_843920_702461_170201/");
        stringBuilder.append(stringArray[i]);
        return stringBuilder.toString();
    }

    /**
     * Below API 9 without chooser support, the asset is streamed straight to WallpaperManager.
     * Otherwise the photo is copied to the gallery and offered to other apps through a "set as"
     * chooser.
     */
    private void setAsWallpaper(int i) {
        if (!this.wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported()) {
            String photoPath = getPhotoPath(i);
            if (photoPath != "") {
                try {
                    // The flag is set before setStream so the WALLPAPER_CHANGED broadcast shows
                    // the success toast. It is cleared on failure so a later unrelated change
                    // stays silent.
                    this.wallpaperPending = true;
                    InputStream open = getResources().getAssets().open(photoPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(open);
                    } finally {
                        open.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e3) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                }
            }
            return;
        }
        String photoPath = getPhotoPath(i);
        if (photoPath == "") {
            return;
        }
        Uri copyToGallery = copyToGallery(i, this.wallpaperEnabled);
        File file = new File(copyToGallery.getPath());
        String absolutePath = file.getAbsolutePath();
        ContentResolver contentResolver = getContentResolver();
        String[] strArr = new String[]{"_id"};
        // Looks up the MediaStore row by file path so an existing row is reused instead of
        // inserting a duplicate.
        Cursor query = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strArr, "_data=? ", new String[]{absolutePath}, null);
        Uri mediaUri;
        if (query != null && query.moveToFirst()) {
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(query.getColumnIndex("_id"))));
        } else if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            mediaUri = null;
        }
        if (query != null) {
            query.close();
        }
        if (mediaUri != null) {
            Intent intent = new Intent("android.intent.action.ATTACH_DATA");
            intent.setDataAndType(mediaUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // 3 grants read and write Uri permission to the receiving app.
            intent.addFlags(3);
            Intent createChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // 268435456 is FLAG_ACTIVITY_NEW_TASK.
            createChooser.addFlags(268435456);
            getActivityTitleForAnalytics();
            try {
                startActivity(createChooser);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the chooser, the helper's fallback is used if it has one.
                // Otherwise the wallpaper is set directly, as on old releases.
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.openFallback(this);
                    return;
                }
                try {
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
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                        }
                    }
                } catch (NullPointerException e4) {
                }
            }
        }
    }

    /**
     * Detail screens use the pinned form of the unpinned styles. Any other style is returned
     * unchanged.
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

    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            // Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
            // consumed without doing anything.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        Intent createShareIntent = createShareIntent(currentItem);
                        if (createShareIntent != null) {
                            startActivity(createShareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery170201_activity_title);
        // "CaptionState" is the same key written in onSaveInstanceState and read in
        // onRestoreInstanceState.
        this.captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : this.captionsDefault;
        this.bitmapLoader = BitmapLoader.create(this);
        // Registered here and unregistered in onDestroy. The two calls must stay paired.
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Unit 1 is dip, so a 16 dp gap becomes 32 px on a density-2.0 screen.
        this.pager.setPageMargin((int) TypedValue.applyDimension(1, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.restorePosition) {
            Bundle extras = getIntent().getExtras();
            // A missing "index_position" extra gives -1, which leaves the pager on its first page.
            int i2 = extras != null ? extras.getInt("index_position", -1) : -1;
            if (i2 != -1) {
                this.pager.setCurrentItem(i2, false);
            }
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdConfig.AdPosition adPosition = AdConfig.AdPosition.CONTENT;
        AdLoader.loadAd(this, linearLayout, adPosition);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions item is hidden when captions default to off.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        MenuItem menuItem;
        if (this.shareEnabled) {
            menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                // 2 keeps the share action always in the toolbar.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // The current page gets the animated flag. Other live pages are updated through
                // the weak references, and pages already collected or destroyed are skipped.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                updateFragment(currentItem, this.captionsVisible, true);
                int i = 0;
                while (i < this.pagerAdapter.getCount()) {
                    PhotoViewerFragment photoViewerFragment;
                    PhotoPagerAdapter photoPagerAdapter = this.pagerAdapter;
                    Fragment fragment = null;
                    WeakReference weakReference = (WeakReference) photoPagerAdapter.fragmentRefs.get(Integer.valueOf(i));
                    if (weakReference != null) {
                        fragment = (Fragment) weakReference.get();
                    }
                    photoViewerFragment = (PhotoViewerFragment) fragment;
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
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPageScrolled(int i, float f, int positionOffsetPixels) {
        // i + 1 can equal the count on the last page; updateFragment ignores it.
        updateFragment(i, this.captionsVisible, false);
        updateFragment(i + 1, this.captionsVisible, false);
    }

    @Override
    public void onPageSelected(int i) {
        this.pager.activeView = null;
        updateFragment(i, this.captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Only code 2 is handled here, and only the first result is checked because one permission
        // was requested. A denial does nothing.
        if (i != 2) {
            super.onRequestPermissionsResult(i, strArr, iArr);
        } else if (iArr.length > 0 && iArr[0] == 0) {
            setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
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
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
