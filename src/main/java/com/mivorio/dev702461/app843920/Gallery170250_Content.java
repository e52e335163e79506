/*
 * Shows a swipeable pager of photos bundled as assets and listed in string-array resources, and
 * lets the user toggle captions, share the current photo, or set it as wallpaper from the options
 * or context menu. The pager adapter builds one viewer fragment per array entry and keeps weak
 * references by position, so caption changes can reach pages that already exist. Setting a
 * wallpaper first checks the storage write permission. It then either streams the asset into
 * WallpaperManager, or copies it into a public Pictures subfolder, registers the copy with
 * MediaStore and offers an attach-data chooser. A receiver registered in onCreate and unregistered
 * in onDestroy reports success only while a stream-based set is pending, and caption visibility
 * survives recreation under the key CaptionState.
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

public class Gallery170250_Content extends MivorioActivity
        implements ViewPager.OnPageChangeListener {
    /**
     * Both are assigned in onCreate, and the page callbacks and menu handlers dereference them, so
     * those handlers rely on onCreate having run first.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedPage = -1;
    /**
     * When true, onCreate jumps the pager to the index_position extra of the launching intent.
     */
    private boolean scrollToIntentIndex = true;

    /**
     * One static checker is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Read once when the activity object is built; it gates the wallpaper menu item, the context
     * menu entry and setWallpaper itself.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * A single instance, so the object passed to unregisterReceiver in onDestroy is the same one
     * registered in onCreate.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to true just before a stream-based wallpaper set, and cleared either on IOException or
     * after the receiver shows its success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * This start value is replaced in onCreate and again in onRestoreInstanceState when saved
     * state exists.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Null until onCreate creates it, and then handed to every fragment that getItem builds.
     */
    private BitmapLoader bitmapLoader = null;
    /**
     * onRequestPermissionsResult matches incoming results against this code.
     */
    private final static int PERMISSION_REQUEST_SET_WALLPAPER = 2;
    /**
     * Stored before the rationale dialog opens, because the dialog's click listener reads it later
     * to issue the request.
     */
    private int permissionRequestCode;

    private Uri saveImageToGallery(int pos, boolean isWallpaper){
        Uri wallpaperUri = null;
        String imgPath = getPhotoPath(pos);
        if (imgPath != ""){
            Uri uri = Uri.parse(imgPath);
            if(uri != null){
                // For an asset path ending in photo3.png this gives photo3.png.
                String filename = uri.getLastPathSegment();
                // get filename extension
                String fileNameExtension = filename.substring(filename.lastIndexOf("."));
                String baseFileName = "image";
                if (isWallpaper){
                    // Use a fixed base name for wallpapers
                    baseFileName = "wallpaper";

                    if (filename != null && !"".equals(filename)) {
                        // keep the original extension
                        fileNameExtension = filename.substring(filename.lastIndexOf("."));
                        // From here on only baseFileName and fileNameExtension decide the name
                        // written, through uniqueFilePath.
                        filename = baseFileName;
                    } else {
                        // use a default extension (.jpg)
                        filename = baseFileName;
                        fileNameExtension = ".jpg";
                    }
                } else {
                    // use the existing file name as the base name
                    baseFileName = filename;

                    if (filename == null || "".equals(filename)) {
                        // Set a default name and default extension
                        baseFileName = "image";
                        fileNameExtension = ".jpg";
                    }
                }

                File myWallpaperDir;

                // getExternalStoragePublicDirectory exists from API level 8, so older builds
                // assemble the Pictures path by hand.
                if (Build.VERSION.SDK_INT >= 8 ) {
                    myWallpaperDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
                } else {
                    myWallpaperDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
                }

                // Creates the folder and any missing parents before uniqueFilePath probes it for
                // existing names.
                if (!myWallpaperDir.exists()) {
                    myWallpaperDir.mkdirs();
                }

                String fileNameWithPath = myWallpaperDir.getAbsolutePath();
                if (fileNameWithPath != null){
                    fileNameWithPath = uniqueFilePath(fileNameWithPath, baseFileName, fileNameExtension);
                }

                File destFile = null;
                if (fileNameWithPath != null) {
                    wallpaperUri = Uri.parse(fileNameWithPath);

                    if (wallpaperUri != null) {
                        destFile = new File(wallpaperUri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // APK. Otherwise it throws, and the catch below prints the error.
                        copyStream(getResources().getAssets().openFd(imgPath), destFile);
                        // Asks the media scanner to index the new file so that MediaStore and
                        // gallery apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri));

                    } catch (IOException ioe){
                        ioe.printStackTrace();
                    }
                }
            }
        }
        return wallpaperUri;
    }

    private static String uniqueFilePath(String directory, String baseFileName, String fileNameExtension) {

        String newFileName = baseFileName + fileNameExtension;
        File newFile = new File(directory, newFileName);
        int counter = 0;
        while (newFile.exists()) {
            counter++;
            newFileName = baseFileName + counter + fileNameExtension;
            newFile = new File(directory, newFileName);
        }
        return "file://" + directory + File.separator + newFileName;
    }

    /**
     * Copies the asset's bytes into toFile in 8 KB chunks and closes both streams in finally. Any
     * IOException is printed and then rethrown to the caller. An exception thrown while closing
     * replaces one raised during the copy.
     */
    private static void copyStream(AssetFileDescriptor assetFile, File toFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(toFile));
            int len;
            // read returns -1 at end of stream. Only len bytes are written, because the last read
            // can fill just part of the buffer.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException copyException) {
            copyException.printStackTrace();
            throw copyException;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
                throw closeException;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter drops off-screen fragments and keeps only their saved state. The
     * weak map lets the activity reach whichever fragments are alive without keeping them alive
     * itself.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page index. destroyItem clears entries but never removes them, so a lookup may
         * find a reference whose get returns null.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reread from resources on every call. The photo, title and caption arrays are indexed
            // by the same position, so they must have the same length.
            return getResources().getStringArray(R.array.Gallery170250_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment res = null;
            Resources r = getResources();

            if(r != null){
                String[] photos = r.getStringArray(R.array.Gallery170250_photo_files);
                String[] titles = r.getStringArray(R.array.Gallery170250_photo_titles);
                String[] captions = r.getStringArray(R.array.Gallery170250_photo_captions);

                if((photos != null) && (titles != null) && (captions != null)){
                    // Uses the same asset folder prefix as getPhotoPath, so the fragment and the
                    // share and wallpaper paths refer to the same file.
                    res = PhotoViewerFragment.newInstance("Gallery170250" + File.separator + "gallery_843920_702461_170250" + File.separator + photos[position], titles[position], captions[position], captionsVisible, bitmapLoader);
                }
            }
            return res;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for this position, or builds
            // one through getItem.
            Object obj = super.instantiateItem(container, position);
            if(obj != null){
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                // Clears any earlier reference for this position before storing the current
                // fragment.
                WeakReference<Fragment> ref = fragments.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }

    /**
     * Has three outcomes: set the wallpaper now if the permission is held, show a rationale dialog
     * whose OK button requests the permission, or request the permission directly. In both request
     * cases the wallpaper is set later, from onRequestPermissionsResult.
     */
    private void checkPermissionAndSetWallpaper(){
        permissionRequestCode = PERMISSION_REQUEST_SET_WALLPAPER;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without asking not to be asked
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery170250_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }

                    }
                };
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setMessage(permissionMessage)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);
                dialog.create().show();
            } else {
                // The result arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_SET_WALLPAPER);
            }
        } else {
            // Already granted, so the wallpaper is set for the page showing now.
            setWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Applies caption visibility to the fragment at position and skips positions out of range.
     * Example: with 10 photos, a scroll on page 9 also asks for page 10, which the bounds check
     * rejects.
     */
    private void updateFragment(int position, boolean state, boolean animate){
        if((position >=0) && (position < pagerAdapter.getCount())){
            PhotoViewerFragment f = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if(f != null){
                f.setCaptionsVisible(state, animate);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float pageOffset, int positionOffsetPixels) {
        // During a swipe, position is the left page and position + 1 the page coming in from the
        // right, so both are kept in step with the caption state.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        updateFragment(position, captionsVisible, false);
    }

    private Intent createShareIntent(int position){
        Intent shareIntent = null;

        if(shareEnabled){
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String imgPath = getPhotoPath(position);
                if (imgPath != ""){
                    // The asset's relative path is appended to the authority, for example
                    // .../FileAssetProvider/Gallery170250/gallery_843920_702461_170250/photo3.jpg.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + imgPath));
                } else {
                    shareIntent = null;
                }
            }

            if(shareIntent != null){
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    /**
     * Returns "" when position is out of range or the array entry is empty, and callers test for
     * that value. Example: if photos[2] is c.jpg, position 2 gives
     * Gallery170250/gallery_843920_702461_170250/c.jpg.
     */
    private String getPhotoPath(int position) {
        String fileRelPath = "";
        String[] photos = getResources().getStringArray(R.array.Gallery170250_photo_files);
        if(position >= 0 && position < photos.length && !"".equals(photos[position])){
            fileRelPath = "Gallery170250" + File.separator + "gallery_843920_702461_170250" + File.separator + photos[position];
        }
        return fileRelPath;
    }

    /**
     * There are two routes. Before Gingerbread, when WallpaperHelper.isSupported() is
     * false, the asset is streamed straight into WallpaperManager. Otherwise the photo is copied
     * to the gallery, found in or added to MediaStore, and offered through an ACTION_ATTACH_DATA
     * chooser. If no activity handles that chooser, the alternative setter or WallpaperManager is
     * used instead.
     */
    private void setWallpaper(int position){
        if (!wallpaperEnabled) {
            return;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && WallpaperHelper.isSupported() == false) {
            if(wallpaperEnabled){
                String wallpaperImagePath = getPhotoPath(position);
                InputStream wallpaperFile = null;
                if (wallpaperImagePath != ""){
                    try {
                        // The flag is raised before setStream so that the WALLPAPER_CHANGED
                        // broadcast it triggers finds it set and shows the success toast.
                        wallpaperPending = true;
                        wallpaperFile = getResources().getAssets().open(wallpaperImagePath);
                        try {
                            WallpaperManager.getInstance(this).setStream(wallpaperFile);
                        } finally {
                            // The asset stream is closed even when setStream throws.
                            wallpaperFile.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast toast = Toast.makeText(this ,R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        } else {
            if(wallpaperEnabled){
                String wallpaperImagePath = getPhotoPath(position);
                if (wallpaperImagePath != ""){
                    Uri wallpaperUri = null;
                    File wallpaperFile = null;

                    wallpaperUri = saveImageToGallery(position, true);
                    wallpaperFile = new File(wallpaperUri.getPath());

                    // Look up the image in the media store, adding it if it is missing
                    Uri mediaStoreUri = null;
                    String wallpaperFilePath = wallpaperFile.getAbsolutePath();
                    // Looks up the row whose DATA column equals the copy's absolute path. The path
                    // is bound as a selection argument, not pasted into the SQL.
                    Cursor mediaStoreCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",  new String[] { wallpaperFilePath }, null);

                    // An existing row yields a content Uri built from its id. For example, id 42
                    // gives the external images Uri followed by /42.
                    if (mediaStoreCursor != null && mediaStoreCursor.moveToFirst()) {
                        int idIndex = mediaStoreCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        int id = mediaStoreCursor.getInt(idIndex);
                        mediaStoreUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (wallpaperFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, wallpaperFilePath);
                        mediaStoreUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed on both branches once the id has been read.
                    if (mediaStoreCursor != null) {
                        mediaStoreCursor.close();
                    }

                    if (mediaStoreUri != null) {
                        // Create a chooser Intent to set the wallpaper
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaStoreUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // Lets the app that receives the chooser intent read the content Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            // Throws ActivityNotFoundException when no activity can handle the
                            // chooser, which leads to the helper or WallpaperManager fallback
                            // below.
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ae) {
                            // Handle devices that lack intent to set the wallpaper
                            if(WallpaperHelper.hasFallback()){
                                WallpaperHelper.openFallback(this);
                            } else {
                                //We'll try to use WallpaperManager API to set the wallpaper
                                try {
                                    InputStream wallpaperStream = null;
                                    if (wallpaperImagePath != ""){
                                        try {
                                            // As on the older-device route, the flag is raised
                                            // first so the change broadcast can confirm success.
                                            wallpaperPending = true;
                                            wallpaperStream = getResources().getAssets().open(wallpaperImagePath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                            } finally {
                                                wallpaperStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioe) {
                                            wallpaperPending = false;
                                            Toast toast = Toast.makeText(this ,R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                } catch (NullPointerException npe){
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperPending flag. Sets made
     * through the chooser or WallpaperHelper never raise the flag, so they produce no toast here.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag makes the toast appear once per pending set, and clearing it ignores later
            // wallpaper changes.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the wallpaper request code is handled here; every other code goes to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_WALLPAPER: {
                // grantResults can be empty when the request is interrupted, hence the length
                // check. The wallpaper is set for whatever page is current when the result
                // arrives.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170250_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return ((getResources().getStringArray(R.array.activity_000_classes)));
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps both unpinned detail styles to their pinned counterparts and returns any other
        // style unchanged.
        int styleResid = super.getDetailOverridesResId();

        if(styleResid == R.style.DetailOverrides_UnpinnedWithBackgroundImage){
            styleResid = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(styleResid == R.style.DetailOverrides_UnpinnedNoImage){
            styleResid = R.style.DetailOverrides_PinnedNoImage;
        }
        return styleResid;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return Gallery170250_Content.parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Restores caption state, registers the wallpaper receiver, then wires the pager to its
     * adapter and listener before jumping to any requested start page and requesting an ad.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery170250_activity_title);

        if (savedInstanceState != null) {
            // Defaults to visible when the saved bundle lacks the key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        bitmapLoader = BitmapLoader.create(this);
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole life of
        // the activity.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // setPageMargin takes pixels, so convert dp to px
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (scrollToIntentIndex) {
            // if we were supplied with an index for the initial position,
            // jump to that now.
            int startIndex = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // -1 means the intent carried no index. setCurrentItem with false jumps without
                // the slide animation.
                startIndex = bundle.getInt("index_position", -1);
            }
            if (startIndex != -1) {
                pager.setCurrentItem(startIndex, false);
            }
        }

        // Ask AdLoader to place an ad in the content ad layout
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Passes the content ad container found in the inflated layout to AdLoader for the CONTENT
        // position.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key that onSaveInstanceState writes, with visible as the default.
        if (savedInstanceState != null) {
            // check for the state of the captions
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // write the current captions state
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items that are switched off are removed from the inflated menu rather than hidden.
            if(!captionsEnabled){
                menu.removeItem(R.id.captions);
            }

            if(!wallpaperEnabled){
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(shareEnabled){
            // The share item is added in code, not inflated, and shows as a toolbar action with
            // its share icon.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(item != null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // The permission check runs first; the wallpaper itself may be set later, from the
                // permission callback.
                checkPermissionAndSetWallpaper();
                break;
            case R.id.share:{
                int position = pager.getCurrentItem();
                startActivity(createShareIntent(position));
                break;
            } case R.id.captions:{
                // Flips the shared flag. The current page updates with animation, and every other
                // live fragment updates without it.
                captionsVisible = !captionsVisible;
                int pos = pager.getCurrentItem();
                updateFragment(pos, captionsVisible, true);

                // update captionState for all other fragments
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment f = null;
                    // The entry may be missing, or cleared by destroyItem, in which case f stays
                    // null and the page is skipped.
                    WeakReference<Fragment> temp = (WeakReference<Fragment>) pagerAdapter.fragments.get(i);
                    if (temp != null) {
                        f = (PhotoViewerFragment) temp.get();
                    }
                    if ((i != pos) && (f != null)) {
                        f.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
            } default:{
                res = super.onOptionsItemSelected(item);
                break;
            }
        }
        return res;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if(wallpaperEnabled){
            // Every context item uses id 0, so the group id (1 for wallpaper, 3 for share) is what
            // onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(shareEnabled){
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        // -1 is treated as no page being current, and the superclass handles the item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if(wallpaperEnabled){
                    checkPermissionAndSetWallpaper();
                }
                break;
            // Group 2 is accepted and consumed but triggers nothing.
            case 2:
                break;
            case 3:
                if(shareEnabled){
                    Intent shareIntent = createShareIntent(position);
                    // A null intent, meaning no photo path, is skipped instead of being started.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the ad request from onCreate against the same content ad container when the base
        // class signals a delayed load.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

}
