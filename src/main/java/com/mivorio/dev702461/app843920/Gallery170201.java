/*
 * Shows a grid of photo thumbnails from the app's bundled assets, and lets the user open a photo,
 * share it, or set it as wallpaper from a long-press context menu. onCreate sizes square cells
 * from the display and hands them to PhotoAdapter, whose view holders report taps through
 * PhotoClickListener.openPhotoDetail and build the context menu whose group ids
 * onContextItemSelected switches on. Setting a wallpaper first asks for external-storage write
 * permission. It then either streams the asset straight into WallpaperManager, or copies it to the
 * public Pictures folder, resolves a MediaStore Uri and offers an ACTION_ATTACH_DATA chooser. The
 * wallpaperSetPending flag is shared with WallpaperReceiver, which toasts success when the system
 * reports a wallpaper change after a direct set.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery170201 extends MivorioActivity implements PhotoClickListener {

    /**
     * Static so the static nested PhotoViewHolder can read it when deciding whether to offer a
     * context menu; it also gates onContextItemSelected and createShareIntent.
     */
    private static boolean shareEnabled = true;
    /**
     * Fixed once at class load from FeatureFlags; it gates the wallpaper menu entry, the
     * permission request and setAsWallpaper itself.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();


    /**
     * The value -1 means no theme has been resolved yet; onCreate resolves it only in that case.
     */
    int themeId = -1;
    private int selectedIndex = -1;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and cleared on IOException
     * or by WallpaperReceiver after it toasts, so only a change this screen started is announced.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; those two calls must stay paired or
     * the unregister throws or the receiver leaks.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;



    /**
     * Cell edge in pixels, computed in onCreate from the display and passed to PhotoAdapter as the
     * thumbnail size.
     */
    private int itemSize = 0;
    private int spanCount = 0;
    /**
     * Mode 0 gives a vertical list and 1 a grid of spanCount columns; any other value falls back
     * to the list, and only the grid gets spacing decoration.
     */
    private int layoutMode = 1;


    private Uri exportImage(int photoIndex, boolean isWallpaper) {
        Uri exportImageUri = null;
        File exportImageFile = null;

        String sourcePath = getPhotoPath(photoIndex);

        if (sourcePath == "") {
            return null;
        }

        // get source filename
        Uri sourceUri = Uri.parse(sourcePath);
        if (sourceUri == null) {
            return null;
        }

        // The last path segment is the bare file name, and the extension keeps its dot, so
        // ".../img_07.jpg" gives "img_07.jpg" and ".jpg".
        String fileName = sourceUri.getLastPathSegment();
        String fileExt = fileName.substring(fileName.lastIndexOf("."));
        if (isWallpaper) {
            if (fileName == null || "".equals(fileName)) {
                fileName = "wallpaper";
                fileExt = ".jpg";
            } else {
                fileExt = fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                fileExt = ".jpg";
            }
        }

        // get output file path & filename
        File dstDir;
        // API 8 and later use the public Pictures directory; older builds assemble the same
        // location by hand from the external storage root.
        if (Build.VERSION.SDK_INT >= 8) {
            dstDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
        } else {
            dstDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
        }

        // Creates the folder and any missing parents on the first export.
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        String saveFilePath = dstDir.getAbsolutePath();
        if (saveFilePath != null) {
            saveFilePath = uniqueFilePath(saveFilePath, fileName, fileExt);
        }

        if (saveFilePath != null) {
            exportImageUri = Uri.parse(saveFilePath);
            if (exportImageUri != null) {
                exportImageFile = new File(exportImageUri.getPath());
            }
        }

        // save file
        if (exportImageFile != null) {
            try {
                // The asset is opened by its assets-relative path. The scan broadcast that follows
                // runs only if the copy did not throw, so a failed copy is never indexed.
                copyAsset(getResources().getAssets().openFd(sourcePath), exportImageFile);

                // trigger media scanner
                this.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportImageUri));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return exportImageUri;
    }

    // appends a counter to the file name until no file of that name exists
    private static String uniqueFilePath(String dstPath, String baseFileName,
                                         String fileExt) {
        String fileName = baseFileName + fileExt;
        File file = new File(dstPath, fileName);

        int i = 0;
        while (file.exists()) {
            fileName = baseFileName + ++i + fileExt;
            file = new File(dstPath, fileName);
        }

        return "file://" + dstPath + File.separator + fileName;
    }

    /**
     * Streams the asset's bytes into dstFile through buffered streams in 8 KB chunks. Any
     * IOException is printed and then rethrown so exportImage sees it, and both streams are closed
     * in the finally block.
     */
    private static void copyAsset(AssetFileDescriptor fdescriptor, File dstFile)
            throws IOException {

        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(fdescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            int c;
            // read returns -1 at end of stream; only c bytes are written because the last chunk is
            // usually shorter than the buffer.
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream also flushes its remaining bytes into the file.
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

    private int selectedPosition;
    int permissionRequestCode;


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label reported as this screen's type.
        return "Photo Index";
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
        return false;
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

    // Define Context Menu Code Below


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These group ids must match the ones PhotoViewHolder.onCreateContextMenu adds; the item
        // id carries the adapter position of the pressed photo.
        final int MENU_WALLPAPER = 1;
        final int MENU_SHARE = 3;

        int id = item.getItemId();
        // An id of -1 means the holder had no adapter position when the menu was built, so the
        // item is passed on to the superclass.
        if (id != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case MENU_WALLPAPER:
                    // request permission if needed
                    if (wallpaperEnabled) {
                        // The request code and position are stored on the activity because the
                        // permission answer arrives later in onRequestPermissionsResult, which
                        // resumes with the same photo.
                        permissionRequestCode = 2;
                        selectedPosition = id;

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // When a rationale is due, a dialog explains it first and only its OK
                            // button requests the permission; Cancel leaves nothing pending.
                            // Without a rationale the request goes out at once with code 2, which
                            // is the code onRequestPermissionsResult matches.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery170201.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                        }
                                    }
                                };

                                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                                alertBuilder.setMessage(message)
                                        .setPositiveButton(android.R.string.ok, dialogListener)
                                        .setNegativeButton(android.R.string.cancel, dialogListener).create().show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            // The permission is already held, so the wallpaper is set without
                            // waiting.
                            setAsWallpaper(selectedPosition);
                        }
                    }


                    // The item counts as handled even when the wallpaper feature is off.
                    return true;
                // Group 2 has no action but is still consumed so it does not reach the superclass.
                case 2:
                    // group without an action, still consumed
                    return true;
                case MENU_SHARE:
                    if (shareEnabled) {
                        // createShareIntent returns null when the photo has no file name; nothing
                        // is started then, but the item is still consumed.
                        Intent intent = createShareIntent(id);
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        IntentFilter i = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver listens for wallpaper changes for the whole life of the activity, so a
        // success toast can follow a direct set.
        this.registerReceiver(wallpaperReceiver, i);

        if (themeId == -1) themeId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Gallery170201_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Cells are about a third of the shorter side, and the column count is rounded up so
            // the cells span the full width. For example, 1000x1800 gives min(333,600)=333, then
            // 1000/333=3, which is raised to 4 because 3 < 3.003, and the final itemSize is
            // 1000/4=250. A 1080x1920 display gives 360, 3 columns and 360.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = (int) (display.getWidth() / itemSize);
            if (spanCount < (double) display.getWidth() / (double) itemSize) spanCount++;

            itemSize = display.getWidth() / spanCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);


            // The adapter receives the cell size as its thumbnail edge and this activity as the
            // tap listener.
            adapter = new PhotoAdapter(this, itemSize, this);

            if (layoutMode == 1) {
                // Grid spacing is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4F));
            }

            recyclerView.setAdapter(adapter);
        }


        // add banner/content ad
        LinearLayout bannerAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded here and again from onDelayedAdLoad into the same layout.
        AdLoader.loadAd(this, bannerAd);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // add banner ad
        LinearLayout bannerAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAd);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only code 2, the wallpaper request, is handled here, and it resumes with the position
        // saved before asking. A denial or an empty result (a cancelled request) does nothing;
        // other codes go to the superclass.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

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


    @Override
    public void openPhotoDetail(int position) {


        try {
            // The detail screen is looked up by name at run time; if the class is missing, the tap
            // silently does nothing. It receives the tapped position as "index_position" and is
            // started with CLEAR_TOP.
            Class<?> cls = Class.forName("com.mivorio.dev702461.app843920."+"Gallery170201_Content");
            Intent newIntent = new Intent(Gallery170201.this, cls);
            newIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("index_position", position);
            ActivityLauncher.launch(Gallery170201.this, newIntent);
        } catch (ClassNotFoundException e) {
            // do nothing
        }


    }

    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Takes one of two routes. Below API 9, when WallpaperHelper reports no support, the asset is
     * streamed straight into WallpaperManager and the pending flag arms the success toast.
     * Otherwise a copy is exported, a MediaStore content Uri is resolved for it, and an
     * ACTION_ATTACH_DATA chooser lets another app apply it.
     */
    private void setAsWallpaper(int photoIndex) {
        if (!wallpaperEnabled)
            return;

        Intent wallpaperIntent = null;
        String wallpaperPath = null;

        // On Android 2, set wallpaper directly
        if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported()) {
            wallpaperPath = getPhotoPath(photoIndex);

            if (wallpaperPath != "") {

                try {
                    // The flag is raised before setStream so the change broadcast finds it set,
                    // and lowered on failure so a later unrelated change shows no toast.
                    wallpaperSetPending = true;
                    InputStream is = getResources().getAssets().open(
                            wallpaperPath);
                    try {
                        WallpaperManager.getInstance(Gallery170201.this).setStream(is);
                    } finally {
                        is.close();
                    }

                    getActivityTitleForAnalytics();

                } catch (IOException e) {

                    wallpaperSetPending = false;

                    // handle error with a toast
                    Toast.makeText(Gallery170201.this,
                            R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                            .show();
                }
            }
            return;
        }

        if (wallpaperEnabled) {

            wallpaperPath = getPhotoPath(photoIndex);
            if (wallpaperPath == "") {
                return;
            }

            // wallpaperEnabled is true at this point, so the copy is named wallpaper plus the
            // source extension.
            Uri exportImageUri = exportImage(photoIndex, wallpaperEnabled);

            File exportImageFile = new File(exportImageUri.getPath());
            String exportImageFilePath = exportImageFile.getAbsolutePath();
            Uri uri = null;
            // Looks for an existing MediaStore row whose DATA column equals the exported path. On
            // a match, a content Uri is built from its _ID, for example .../images/media/42.
            // Otherwise, when the file exists, a new row is inserted for it, so repeated exports
            // do not depend on the scanner having finished.
            Cursor cursor = Gallery170201.this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{exportImageFilePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
            } else if (exportImageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, exportImageFilePath);
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // The cursor is closed whether or not a row matched.
            if (cursor != null) {
                cursor.close();
            }

            if (uri != null) {
                wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                wallpaperIntent.setDataAndType(uri, "image/*");
                wallpaperIntent.putExtra("mimeType", "image/*");
                wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }


        if (wallpaperIntent != null) {

            Intent chooser = Intent.createChooser(wallpaperIntent,
                    getString(R.string.set_as_chooser_title));
            // NEW_TASK lets the chosen app run in its own task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.getActivityTitleForAnalytics();

            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                // When no app can handle the chooser, WallpaperHelper's fallback is tried first;
                // otherwise the asset is streamed directly into WallpaperManager, as on the
                // older-API route.
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.openFallback(this);
                    return;
                }

                try {
                    // wallpaperPath was already checked for emptiness before export, so this
                    // branch normally streams the same asset that was exported.
                    if (wallpaperPath != "") {
                        try {
                            wallpaperSetPending = true;
                            InputStream is = getResources().getAssets().open(
                                    wallpaperPath);
                            try {
                                WallpaperManager.getInstance(Gallery170201.this).setStream(is);
                            } finally {
                                is.close();
                            }

                            getActivityTitleForAnalytics();

                        } catch (IOException e2) {

                            wallpaperSetPending = false;

                            // handle error with a toast
                            Toast.makeText(Gallery170201.this,
                                    R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } catch (NullPointerException npe) {
                    // ignore the exception to prevent a crash
                }
            }
        }
        return;
    }



    /**
     * Maps a position to its full-size asset path "ASSET_PATH_FULL/name", or "" when the array
     * entry is empty. Positions come from the adapter, which counts a different (thumbnail) array,
     * so both arrays must stay the same length and order or an index can fall out of bounds.
     */
    private String getPhotoPath (int photoIndex) {

        final Resources res = getResources();
        final String[] photoFiles = res. getStringArray(R.array.Gallery170201_photo_files);
        String sourcePath = "";
        if (!"".equals(photoFiles [photoIndex])) {
            sourcePath = Gallery170201.ASSET_PATH_FULL + "/" + photoFiles[photoIndex];
        }
        return sourcePath;
    }

    private Intent createShareIntent(int photoIndex) {
        Intent shareIntent = null;

        if (shareEnabled) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            String sourcePath = getPhotoPath(photoIndex);
            if (sourcePath != "") {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + sourcePath));
                shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    //contentProvider path
    private static final String ASSET_PATH_FULL = "Gallery170201/gallery_843920_702461_170201";



    /**
     * Static adapter that binds thumbnail file names to square image views and creates holders
     * that forward taps and long presses.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private BitmapLoader imageCache = null;

        Resources resources;
        private final LayoutInflater inflater;
        /**
         * The item count is the length of this thumbnail array.
         */
        int photoArrayRes = R.array.Gallery170201_photo_index_files;
        String[] photoFiles;
        private PhotoClickListener clickListener;
        private int thumbSize;




        public PhotoAdapter(Context context, int thumbSize, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            // Each adapter gets its own BitmapLoader, which every bind asks for drawables.
            imageCache = BitmapLoader.create(context);
            resources = context.getResources();

            photoFiles = resources.getStringArray(photoArrayRes);

            this.thumbSize = thumbSize;

            this.clickListener = clickListener;

        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                // The cast holds because onCreateViewHolder only creates PhotoViewHolder
                // instances.
                PhotoViewHolder itemHolder = (PhotoViewHolder) holder;

                if (itemHolder == null || itemHolder.thumbnail == null) return;

                String imagePath = ASSET_PATH_FULL + "/" + photoFiles[position];
                ImageLoadCallback callback = new ImageLoadCallback(itemHolder.thumbnail, imagePath);
                // The tag holds the requested path while loading, and is cleared only when load
                // returns a drawable at once; otherwise the tag and the ImageLoadCallback both
                // carry this path.
                itemHolder.thumbnail.setTag(imagePath);
                BitmapDrawable thumbDrawable = imageCache.load(imagePath, callback);

                if (thumbDrawable != null) {
                    itemHolder.thumbnail.setImageDrawable(thumbDrawable);

                    itemHolder.thumbnail.setTag(null);
                }


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

            // Each holder gets the same edge size and listener the adapter was built with.
            return new PhotoViewHolder(view, thumbSize, clickListener);
        }

        /**
         * Holder for one grid cell; it forwards a tap to the listener by adapter position and
         * builds the long-press menu.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener{

            ImageView thumbnail = null;

            private PhotoClickListener clickListener;

         public PhotoViewHolder(View itemView, int thumbSize, PhotoClickListener clickListener) {
             super(itemView);

                this.clickListener = clickListener;
                itemView.setOnClickListener(this);

                // Without any enabled action no context-menu listener is set, so a long press
                // shows nothing.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }


                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position can be -1 while a layout is pending, and it is passed through
                    // as is.
                    int position = getAdapterPosition();
                    clickListener.openPhotoDetail(position);
                }

            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {

                final int MENU_WALLPAPER = 1;
                final int MENU_SHARE = 3;

                // The adapter position becomes each item's id, and the group ids tell
                // onContextItemSelected which action was chosen.
                int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(MENU_WALLPAPER, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(MENU_SHARE, position, 0, R.string.photo_context_menu_share);
                }

            }


        }



    }




    /**
     * Inner (non-static) class so it can read and clear the activity's pending flag. It toasts
     * only when a direct set is pending, so changes made through the chooser or elsewhere pass
     * silently.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG)
                        .show();
                wallpaperSetPending = false;
            }
        }
    }
}
