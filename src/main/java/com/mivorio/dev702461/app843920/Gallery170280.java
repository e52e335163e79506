/*
 * Shows a grid of bundled image assets as thumbnails and opens a detail screen when a thumbnail is
 * tapped. A long press opens a context menu to set the image as wallpaper or share it. onCreate
 * works out the thumbnail size and column count from the display and passes them to PhotoAdapter,
 * whose view holders send taps to onItemClick and build the context menu that
 * onContextItemSelected handles. Setting a wallpaper needs write-storage permission first, so the
 * long-pressed position is kept in selectedPosition until onRequestPermissionsResult resumes the
 * work. wallpaperPending, together with a receiver that lives from onCreate to onDestroy, produces
 * the success toast.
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

public class Gallery170280 extends MivorioActivity implements ItemClickListener {

    /**
     * Static so the static nested PhotoViewHolder can read it; it controls whether the share entry
     * is added and whether holders get a context menu listener at all.
     */
    private static boolean shareEnabled = true;
    /**
     * When restricted, the wallpaper menu entry is not added and setAsWallpaper does nothing.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();

    /**
     * One checker shared by every instance of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it only while it still holds
     * -1.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    PhotoAdapter adapter;
    private int selectedIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager write and cleared when that write fails or
     * when the receiver handles the next wallpaper change, so only changes made here produce the
     * success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws.
     */
    private final WallpaperReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Computed in onCreate from the display and handed to the adapter as each thumbnail's square
     * edge length in pixels.
     */
    private int itemSize = 0;
    private int numColumns = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 and any other value select a plain vertical
     * list.
     */
    private int layoutMode = 1;

    /**
     * Holds the long-pressed position while the asynchronous permission request is pending, so the
     * wallpaper can be set once permission is granted.
     */
    private int selectedPosition;
    /**
     * Always set to 2 before a request, which matches the case that onRequestPermissionsResult
     * handles.
     */
    int permissionRequestCode;

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170280_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * Maps an adapter position to an asset-relative path by indexing the full-size photo array. An
     * empty array entry gives "", and callers treat "" as having no file. An entry "a.jpg" gives
     * the fixed folder prefix followed by "/a.jpg". The position is used directly as an array
     * index, so it must be within the array's length.
     */
    private String assetPath(int position) {

        String photoPath = "";
        Resources res = this.getResources();
        String[] files = res.getStringArray(R.array.Gallery170280_photo_files);
        if (!files[position].equals(photoPath)) {
            photoPath = "Gallery170280/gallery_843920_702461_170280/" + files[position];
        }

        return photoPath;
    }

    @Override
    public final void onItemClick(int position) {
        // The detail class is looked up by name at run time. If that class is absent, the
        // exception below is swallowed and the tap does nothing.
        Class intentClass = null;
        try {
            intentClass = Class.forName("com.mivorio.dev702461.app843920.Gallery170280_Content");
            if (intentClass != null) {
                Intent intent = new Intent(this, intentClass);
                // If the detail activity is already on the back stack, the activities above it are
                // cleared instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The detail screen receives the tapped position under this key.
                intent.putExtra("index_position", position);
                ActivityLauncher.launch(this, intent);
            }
        } catch (ClassNotFoundException e) {
            // Ignore it, it just won't launch.
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the adapter position as the item id and the action as the
        // group id.
        int position = item.getItemId();

        // -1 is the position a holder reports when it is no longer bound, so such an item is
        // passed to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group ContextMenu.FIRST is the wallpaper entry.
            case ContextMenu.FIRST: {
                if (wallpaperEnabled) {
                    // Both values are stored before any branch, because the permission result may
                    // arrive later in a separate callback that needs them.
                    permissionRequestCode = 2;
                    selectedPosition = position;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When the system asks for a rationale, a dialog explains the need first
                        // and only its OK button starts the request. The method returns at once
                        // either way, and the wallpaper is set later in
                        // onRequestPermissionsResult.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = this.getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery170280.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            return true;
                        } else {
                            // Uses the literal 2, the same request code that is stored in
                            // permissionRequestCode.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                            return true;
                        }
                    }

                    // This line runs only when the permission is already granted, so the wallpaper
                    // is set right away.
                    setAsWallpaper(selectedPosition);
                }
                return true;
            }
            // Group 2 is consumed without any action.
            case 2:
                return true;
            // Group 3 is the share entry.
            case 3:
            {
                if (shareEnabled) {
                    Intent intent;
                    if (shareEnabled) {
                        intent = null;
                        // The stream is a content URI built from the provider authority followed
                        // by the asset path, so the receiving app reads the image through that
                        // provider and no copied file is needed.
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        String assetFilename = assetPath(position);
                        if (assetFilename != "") {
                            Uri uri = Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + assetFilename);
                            sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    uri);

                            String title = this.getString(R.string.share_using);
                            // Wrapping the send intent in a chooser shows the app picker every
                            // time.
                            intent = Intent.createChooser(sendIntent, title);
                        }
                    } else {
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }

        }
        // Groups not handled above go to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register a broadcast listener so the UI knows when the wallpaper has changed
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so the change broadcast from a direct
        // WallpaperManager write is caught.
        this.registerReceiver(wallpaperReceiver, filter);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery170280_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Size the thumbnails so that whole columns fill the screen width.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Columns are rounded up so that whole items exactly fill the width. Portrait
            // 1080x1920: itemSize = min(360, 640) = 360, 1080/360 = 3 columns, no round-up,
            // itemSize 360. Landscape 1920x1080: itemSize = min(640, 360) = 360, 1920/360 = 5, but
            // 5 < 5.33 gives 6 columns, and itemSize becomes 1920/6 = 320.
            numColumns = display.getWidth() / itemSize;
            if (numColumns < (double) display.getWidth() / itemSize) {
                numColumns++;
            }
            itemSize = display.getWidth() / numColumns;

            // Lets RecyclerView skip a full relayout when adapter changes do not alter its own
            // size.
            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, numColumns);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // This activity is the click listener, so holder taps come back to onItemClick.
            adapter = new PhotoAdapter(this, itemSize, this);

            if (layoutMode == 1) {
                // The spacing decoration is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // Get the content layout.
        LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

        // Loads an ad into the content layout; onDelayedAdLoad repeats this for the same
        // container.
        AdLoader.loadAd(this, contentLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container that onCreate used.
        super.onDelayedAdLoad();

        // Get the content layout.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        // Parent activity class names come from a resource array for the base class to use.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 2, the code used for the storage request. A cancelled request gives
        // empty arrays and a denial leaves the first result not granted; in both cases nothing
        // happens.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes with the position stored when the context menu item was chosen.
                    setAsWallpaper(selectedPosition);
                }
                return;
            }
        }
        // Any other request code goes to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * ACTION_WALLPAPER_CHANGED fires for any wallpaper change, so the pending flag limits the
     * toast to a change started by this activity. The class is an inner class so it can read and
     * clear that flag.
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

    private Uri copyAssetToPictures(final int position, final boolean isWallpaper) {

        String assetFilename = assetPath(position);

        if (assetFilename == "") {
            return null;
        }

        Uri uri = Uri.parse(assetFilename);

        if (uri == null) {
            return null;
        }

        String assetFileName = uri.getLastPathSegment();
        // The extension keeps its dot, so "a.jpg" gives ".jpg".
        String assetFileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));

        String copiedFileName = "image";
        String copiedFileExtension = ".jpg";

        // If it's set as wallpaper, then we ignore that and pick a name specific to wallpapers:
        if (isWallpaper) {

            if (assetFileName == null || "".equals(assetFileName)) {
                copiedFileName = "wallpaper";
                copiedFileExtension = ".jpg";
            } else {
                copiedFileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
                copiedFileName = "wallpaper";
            }

        } else {
            if (assetFileName == null || "".equals(assetFileName)) {
                copiedFileName = "image";
                copiedFileExtension = ".jpg";
            } else {
                copiedFileName = assetFileName;
                copiedFileExtension = assetFileExtension;
            }
        }

        // Get a location to copy the file to.
        File mediaStorageDir = null;

        // From API 8 the platform's public pictures directory is used; earlier versions build the
        // same path by hand under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
        } else {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator
                    + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
        }

        // Create the storage directory if it does not exist.
        if (!mediaStorageDir.exists()) {
            // mkdirs also creates any missing parent directories.
            mediaStorageDir.mkdirs();
        }

        String localPathName = mediaStorageDir.getAbsolutePath();
        if (localPathName != null) {
            localPathName = uniqueFileUri(localPathName, copiedFileName, copiedFileExtension);
        }

        Uri mediaUri = null;
        File outFile = null;
        if (localPathName != null) {
            mediaUri = Uri.parse(localPathName);
            if (mediaUri != null) {
                outFile = new File(mediaUri.getPath());
            }
        }

        if (outFile != null) {
            try {
                // openFd works only for assets stored uncompressed; any other asset throws an
                // IOException, which lands in the catch below.
                AssetFileDescriptor fd = this.getResources().getAssets().openFd(assetFilename);
                copyAsset(fd, outFile);

                // Make sure it's available in the media gallery.
                Intent sendIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri);
                // Asks the media scanner to index the new file so it appears in gallery apps.
                sendBroadcast(sendIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mediaUri;
    }

    /**
     * Finds the first free name by appending an increasing number before the extension:
     * "wallpaper.jpg", then "wallpaper1.jpg", then "wallpaper2.jpg". It checks existence only and
     * creates no file.
     */
    private static String uniqueFileUri(String path, String filenameNoExtension,
                                        String filenameExtension) {
        String fileName = filenameNoExtension + filenameExtension;
        File file = new File(path, fileName);
        int copyNumber = 0;
        while (file.exists()) {
            copyNumber++;
            fileName = filenameNoExtension + copyNumber + filenameExtension;
            file = new File(path, fileName);
        }

        return "file://" + path + File.separator + fileName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1. Errors are logged and
     * rethrown, so callers still see them. Closing the output in finally flushes the buffered
     * bytes to disk.
     */
    private static void copyAsset(AssetFileDescriptor assetFile, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            int read;

            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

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
     * On API 9 and later, or when the helper reports support, the image is copied, registered with
     * the media store and offered to "set as" apps. Otherwise the asset is streamed straight into
     * WallpaperManager.
     */
    private void setAsWallpaper(final int position) {
        if (wallpaperEnabled) {

            if (Build.VERSION.SDK_INT >= 9 || WallpaperHelper.isSupported()) {

                if (wallpaperEnabled) {
                    String assetFilename = assetPath(position);

                    Uri imageUri = null;
                    if (assetFilename != "") {
                        // wallpaperEnabled is true on this path, so the copy gets the "wallpaper"
                        // name.
                        imageUri = copyAssetToPictures(position, wallpaperEnabled);

                        File imageFile = new File(imageUri.getPath());
                        final String path = imageFile.getAbsolutePath();

                        // Looks for an existing media store row with the copy's absolute path so
                        // its id can be reused. If there is none but the file exists, a new row is
                        // inserted. Otherwise there is no URI and nothing is launched.
                        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{path}, null);
                        if (imageCursor != null && imageCursor.moveToFirst()) {
                            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                            // Gives a content URI ending in the row id, such as
                            // EXTERNAL_CONTENT_URI followed by "/42".
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                        } else if (imageFile.exists()) {
                            ContentValues values = new ContentValues();

                            values.put(MediaStore.Images.Media.DATA, path);
                            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            imageUri = null;
                        }
                        // The cursor is closed whichever branch above ran.
                        if (imageCursor != null) {
                            imageCursor.close();
                        }

                        if (imageUri != null) {
                            // Create an intent to perform the action
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            // ACTION_ATTACH_DATA with an image type is the system "set as" action;
                            // the grant flags let the chosen app open the content URI.
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException actNotFoundException) {
                                // Couldn't find an activity to handle the file; fall back to the helper
                                // or set the wallpaper directly.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.openFallback(Gallery170280.this);
                                } else {
                                    try {
                                        String filename = assetFilename;

                                        if (filename != "") {
                                            try {
                                                // Set before the write so the change broadcast shows
                                                // the success toast; cleared again if the write
                                                // fails.
                                                wallpaperPending = true;

                                                InputStream ins = getResources().getAssets().open(filename);

                                                WallpaperManager wallpaperManager
                                                        = WallpaperManager.getInstance(Gallery170280.this);
                                                try {
                                                    wallpaperManager.setStream(ins);
                                                } finally {
                                                    // Closes the asset stream even when setStream
                                                    // throws.
                                                    ins.close();
                                                }
                                                getActivityTitleForAnalytics();

                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(Gallery170280.this, R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // Ignore...
                                    }
                                }
                            }
                        }
                    }
                }
            } else {

                if (wallpaperEnabled) {
                    String filename = assetPath(position);

                    if (filename != "") {
                        try {
                            // Same direct write as the fallback above, used when the chooser path
                            // is not available.
                            wallpaperPending = true;

                            InputStream ins = getResources().getAssets().open(filename);

                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            try {
                                wallpaperManager.setStream(ins);
                            } finally {
                                ins.close();
                            }
                            getActivityTitleForAnalytics();

                        } catch (IOException e) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * An implementation of a recycler view adapter for handling our photo index.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Thumbnail file names come from the index array, and their count is the number of grid
         * items.
         */
        String[] files;
        int filesArrayRes = R.array.Gallery170280_photo_index_files;
        Resources res;
        private ItemClickListener clickListener;

        private BitmapLoader loader = null;

        // Layout inflater used to grab the view we want to use.
        private final LayoutInflater inflater;
        /**
         * Passed to every view holder as the square edge length in pixels.
         */
        private int thumbSize;

        /**
         * Constructor that takes a context as a param so we resolve the inflator.
         */
        public PhotoAdapter(Context context, int size, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            loader = BitmapLoader.create(context);
            res = context.getResources();
            files = res.getStringArray(filesArrayRes);
            this.thumbSize = size;
            this.clickListener = listener;
        }

        /**
         * Returns the item count for the adapter.
         */
        @Override
        public final int getItemCount() {
            // One grid item for each entry in the thumbnail array.
            return files.length;
        }

        /**
         * Binds the thumbnail of the photo at the given position, loading it asynchronously
         * when it is not available right away.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Fill in the values for the current position.
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

            // The tag marks the file this view is waiting for. If the loader returns a drawable at
            // once, it is shown and the tag is cleared; otherwise the image is left to
            // localCallback, which was built with the same view and path.
            if (viewHolder != null && viewHolder.thumbnail != null) {

                // Uses the same folder prefix as assetPath, but with the thumbnail array.
                String file = "Gallery170280/gallery_843920_702461_170280/" + files[position];
                ImageLoadCallback localCallback = new ImageLoadCallback(viewHolder.thumbnail,
                        file);
                viewHolder.thumbnail.setTag(file);
                BitmapDrawable d = loader.load(file, localCallback);
                if (d != null) {
                    viewHolder.thumbnail.setImageDrawable(d);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the view itself.
            final View v = inflater.inflate(R.layout.index_grid_entry, parent, false);

            // Call the view holder constructor to manage rendering and interaction with the view.
            return new PhotoViewHolder(v, thumbSize, clickListener);
        }

        /**
         * A static class, so it reads the outer class's static flags but cannot reach an activity
         * instance.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private ItemClickListener listener;

            /**
             * Constructor for the view holder that takes a view param that will be our list item
             * and stores it as a member field. Any layout modifications can be handled using the view.
             */
            public PhotoViewHolder(View view, int size, ItemClickListener listener) {
                super(view);
                this.listener = listener;
                view.setOnClickListener(this);
                // The context menu listener is registered only when at least one of the two
                // actions is enabled.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Forces each thumbnail to a fixed square of the computed size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {

                    // Call the on onClick handler.
                    int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes each item's id, which onContextItemSelected reads back and
                // treats -1 as unbound.
                int position = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // Group ContextMenu.FIRST is the wallpaper action and group 3 is share,
                    // matching the cases in onContextItemSelected.
                    contextMenu.add(ContextMenu.FIRST, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }

            }
        }
    }
}
