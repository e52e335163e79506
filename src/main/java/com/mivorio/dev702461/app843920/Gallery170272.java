/*
 * Shows a grid of thumbnails for photos bundled as app assets, lets the user open a photo, and
 * offers a long-press menu to share a photo or set it as wallpaper. onCreate sizes the columns
 * from the display and attaches PhotoIndexAdapter, whose ThumbnailHolder sends taps to
 * openPhotoDetail and builds a context menu whose group id picks the action and whose item id
 * carries the adapter position. For wallpaper, onContextItemSelected secures
 * WRITE_EXTERNAL_STORAGE, directly or through onRequestPermissionsResult, before applyWallpaper.
 * applyWallpaper copies the asset to shared storage with exportPhoto, resolves a MediaStore uri
 * and offers a "set as" chooser, falling back to WallpaperManager. WallpaperReceiver, registered
 * in onCreate and unregistered in onDestroy, shows a success toast only while wallpaperPending is
 * set.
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

@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public class Gallery170272 extends MivorioActivity implements PhotoClickListener {
    // Constant true, so the share entry is always added and every ThumbnailHolder registers itself
    // as context menu listener.
    private static final boolean shareEnabled = true;
    // Evaluated once at class initialisation; it gates the wallpaper menu entry, the menu handler
    // and the early return in applyWallpaper.
    private static final boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();

    // Static and shared by all instances; only isParentReachable uses it.
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    PhotoIndexAdapter adapter;

    // Binds each entry of the index string array to a square thumbnail. The same position is later
    // used against the full-size array in photoPath, so both arrays must list the photos in the
    // same order and with the same length.
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter<PhotoIndexAdapter.ThumbnailHolder> {
        private final LayoutInflater inflater;
        private BitmapLoader imageLoader = null;
        private int thumbnailSize;
        private PhotoClickListener listener;
        Resources resources;

        int thumbnailArrayId = R.array.Gallery170272_photo_index_files;
        String[] photoFiles;

        public PhotoIndexAdapter(Context context, int thumbSize, PhotoClickListener l) {
            inflater = LayoutInflater.from(context);
            imageLoader = BitmapLoader.create(context);
            resources = context.getResources();
            // Read once at construction; the item count and asset names stay fixed for the
            // adapter's lifetime.
            photoFiles = resources.getStringArray(thumbnailArrayId);
            thumbnailSize = thumbSize;
            listener = l;

        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            // Every holder gets the same edge length, taken from the activity's computed column
            // width.
            return new ThumbnailHolder(view, thumbnailSize, listener);
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder viewHolder, final int position) {
            // Binding is skipped for a layout that has no thumbnail ImageView, leaving such rows
            // empty.
            if ((viewHolder == null) || (viewHolder.thumbnail == null)) return;

            // Asset paths are relative to the assets root; an entry "a.jpg" becomes the gallery
            // folder prefix followed by "/a.jpg".
            final String assetFile = "Gallery170272/gallery_843920_702461_170272/" + photoFiles[position];
            ImageLoadCallback loadCallback = new ImageLoadCallback(viewHolder.thumbnail, assetFile);
            // The tag records the asset this view expects. When load returns a drawable at once,
            // it is shown here and the tag is cleared; otherwise the image is left to
            // loadCallback, which receives both view and path.
            viewHolder.thumbnail.setTag(assetFile);
            BitmapDrawable drawable = imageLoader.load(assetFile, loadCallback);
            if (drawable != null) {
                viewHolder.thumbnail.setImageDrawable(drawable);
                viewHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public ThumbnailHolder(View view, int imageSize, PhotoClickListener l) {
                super(view);

                clickListener = l;

                // Set the click listener.
                view.setOnClickListener(this);

                // Set the context menu listener if wallpaper or share is available.
                if (wallpaperEnabled || shareEnabled) view.setOnCreateContextMenuListener(this);

                // The cast requires the thumbnail id to belong to an ImageView in
                // index_grid_entry.
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                // Forces a square of imageSize by imageSize pixels, so the grid cells match
                // columnWidth.
                if (thumbnail != null)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));

            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout
                    // is changing; the value is forwarded unchanged.
                    int position = getAdapterPosition();
                    clickListener.openPhotoDetail(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id so onContextItemSelected can recover the
                // photo; group 1 means wallpaper and group 3 means share, and an id of -1 is
                // passed to the superclass there.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled) menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }
    }

    // Inner class so it can read and clear the activity's wallpaperPending flag.
    private final class WallpaperReceiver extends BroadcastReceiver {
        public WallpaperReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper changes not started by this activity leave the flag false and show
            // nothing; clearing it limits the toast to one per request.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri exportPhoto(int photoPosition, boolean wallpaper) {
        String photo = photoPath(photoPosition);
        if (photo == "") return null;

        Uri sourceUri = Uri.parse(photo);
        if (sourceUri == null) return null;

        String lastPathSegment = sourceUri.getLastPathSegment();
        String baseName = lastPathSegment;
        // The extension keeps its dot, so "a.jpg" yields ".jpg".
        String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
        // Wallpaper exports replace the name with "wallpaper" but keep the source extension, so
        // "a.jpg" is written as wallpaper.jpg, or wallpaper1.jpg if that exists.
        if (wallpaper) {
            if ((lastPathSegment != null) && (!"".equals(lastPathSegment))) {
                baseName = "wallpaper";
                extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
            } else {
                baseName = "wallpaper";
                extension = ".jpg";
            }
        } else if ((lastPathSegment == null) || ("".equals(lastPathSegment))) {
            baseName = "image";
            extension = ".jpg";
        }

        File photoDirectory;
        // Environment.getExternalStoragePublicDirectory exists from API 8; older devices build the
        // same Pictures path by hand.
        if (Build.VERSION.SDK_INT >= 8) {
            File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            photoDirectory = new File(pictureDir, File.separator + "Naruto Wallpaper Full Figure");
        } else {
            photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
        }

        // mkdirs also creates missing parents; its result is ignored, so a failure surfaces when
        // FileOutputStream opens the target inside copyAsset.
        if (!photoDirectory.exists()) photoDirectory.mkdirs();

        String destinationFileName = photoDirectory.getAbsolutePath();
        if (destinationFileName != null) {
            destinationFileName = uniqueFileUri(destinationFileName, baseName, extension);
        }

        Uri uri = null;
        File destinationFile = null;
        if (destinationFileName != null) {
            uri = Uri.parse(destinationFileName);
            if (uri != null) {
                destinationFile = new File(uri.getPath());
            }
        }

        if (destinationFile != null) {
            try {
                // AssetManager.openFd only works for assets stored uncompressed in the package;
                // others throw an IOException that the catch below prints.
                AssetFileDescriptor afd = getResources().getAssets().openFd(photo);
                copyAsset(afd, destinationFile);

                // The scan lets MediaStore and gallery apps see the new file. It runs
                // asynchronously, so applyWallpaper's query right after may not find the row yet
                // and then inserts one itself.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }


    private static String uniqueFileUri(String directoryPath, String baseName, String extension) {
        //Find a unique name for the file
        String filename = baseName + extension;

        File destinationFile = new File(directoryPath, filename);
        int i = 0;
        while (destinationFile.exists()) {
            i++;
            filename = baseName + Integer.toString(i) + extension;
            destinationFile = new File(directoryPath, filename);
        }
        return "file://" + directoryPath + File.separator + filename;
    }

    // Streams the asset in 8 KB chunks into targetFile, replacing any content. Errors are printed
    // and rethrown to the caller; both streams are closed in finally, input first.
    private static void copyAsset(AssetFileDescriptor inputAssetFileDescriptor, File targetFile) throws IOException {
        byte[] buff = new byte[8192];
        int len;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(inputAssetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            // read returns -1 only at end of stream; len may be less than the buffer, so only len
            // bytes are written.
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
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

    // Set just before WallpaperManager.setStream and cleared on IOException or by the receiver
    // once the change broadcast arrives.
    private boolean wallpaperPending = false;
    // Kept because the permission grant arrives asynchronously in onRequestPermissionsResult,
    // which needs to know which photo was chosen.
    private int pendingPhotoPosition;
    // A single instance, so the object unregistered in onDestroy is the one registered in
    // onCreate.
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperChangedIntent = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole activity lifetime, not just while visible, so the toast can
        // appear after the chooser or WallpaperManager returns.
        registerReceiver(wallpaperReceiver, wallpaperChangedIntent);

        // Resolve the id only if not already set.
        if (themeId == -1) {
            // -1 marks an unset theme, so an id assigned earlier is kept.
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery170272_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            // With a 1080 by 1920 display, screenSize is min(360, 640) = 360, spanCount 3 and
            // columnWidth 360. With 1000 by 1920, screenSize is 333, integer division gives 3 but
            // 1000/333.0 is about 3.003, so spanCount becomes 4 and columnWidth 250.
            Display deviceDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screenSize = Math.min(deviceDisplay.getWidth() / 3, deviceDisplay.getHeight() / 3);
            columnWidth = screenSize;
            spanCount = deviceDisplay.getWidth() / screenSize;
            // Rounds the column count up whenever the width is not an exact multiple, then
            // columnWidth is recomputed so the columns fill the width.
            if (spanCount < (double) deviceDisplay.getWidth() / screenSize) {
                spanCount++;
            }
            columnWidth = deviceDisplay.getWidth() / spanCount;
            recyclerView.setHasFixedSize(true);
            // layoutMode is fixed at 1, so the grid branch is taken; 0 and any other value give a
            // single-column list.
            switch (layoutMode) {
                case 0:  //Force List view
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:  //Force Grid view
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);

            //Select Adapter for view style
            adapter = new PhotoIndexAdapter(this, columnWidth, this);

            //Set spacing if grid view used
            if (layoutMode == 1) {
                // Spacing decoration is added only in grid mode, once per onCreate.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(adapter);

        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded once here and again by onDelayedAdLoad into the same layout.
        AdLoader.loadAd(this, contentAdLayout);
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

    // Sentinel -1 means no theme resolved yet; onCreate checks it.
    int themeId = -1;
    private int unusedIndex = -1;

    private int columnWidth = 0;
    private int spanCount = 0;
    // 0 selects a list, 1 a grid; the initialiser fixes it at 1.
    private int layoutMode = 1;

    // Maps a position to the full-size asset path, or "" when that array entry is empty. The
    // position must lie within the array, since it is indexed directly.
    private String photoPath(int photoPosition) {

        String photoFile = "";
        Resources resources = getResources();

        String[] photoFiles = resources.getStringArray(R.array.Gallery170272_photo_files);
        if (!"".equals(photoFiles[photoPosition])) {
            photoFile = "Gallery170272/gallery_843920_702461_170272/" + photoFiles[photoPosition];
        }

        return photoFile;
    }

    // Sets the photo at selectedIndex as wallpaper. From API 9, or when WallpaperHelper reports
    // support, it exports the file and asks another app through an ACTION_ATTACH_DATA chooser;
    // otherwise it streams the asset straight into WallpaperManager.
    private void applyWallpaper(int selectedIndex) {
        if (!wallpaperEnabled) return;

        if ((Build.VERSION.SDK_INT >= 9) || (WallpaperHelper.isSupported())) {
            if (wallpaperEnabled) {
                String photo = photoPath(selectedIndex);
                if (photo != "") {
                    Uri uri = exportPhoto(selectedIndex, wallpaperEnabled);
                    File file = new File(uri.getPath());
                    String file_path = file.getAbsolutePath();
                    // Looks up the MediaStore row whose DATA column equals the exported path; a
                    // match gives a content uri by id, an unindexed but existing file gets a new
                    // row inserted, and if neither holds uri becomes null and nothing further
                    // happens.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{file.getAbsolutePath()}, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file_path);
                        uri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        uri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (uri != null) {
                        Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        attachIntent.setDataAndType(uri, "image/*");
                        attachIntent.putExtra("mimeType", "image/*");
                        // The receiving app needs these grants to open the content uri.
                        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK is set on the chooser intent itself, so the picked app starts
                        // in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ex) {

                            //No activity handles the chooser, so set the wallpaper another way.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                try {
                                    if (photo != "") {
                                        try {
                                            // Raised before setStream so the
                                            // ACTION_WALLPAPER_CHANGED broadcast produced by the
                                            // change triggers the success toast.
                                            wallpaperPending = true;

                                            InputStream is = getResources().getAssets().open(photo);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(is);
                                            } finally {
                                                is.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e) {

                                }
                            }
                        }

                    }
                }
            }
        } else {  //On older OS versions use the standard method of setting.
            String photo = photoPath(selectedIndex);
            if (photo != "") {
                try {
                    // Same direct method as the fallback above: raise the flag, stream the asset,
                    // and reset it with an error toast on IOException.
                    wallpaperPending = true;

                    InputStream is = getResources().getAssets().open(photo);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the class names the superclass treats as possible parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170272_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to inflate the layout that holds the recycler and
        // contentAdLayout views.
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout that onCreate already filled.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }


    // Starts the content activity found by class name, passing the tapped position as
    // "index_position"; CLEAR_TOP reuses an existing instance in the task. If the class cannot be
    // loaded the tap does nothing.
    @Override
    public void openPhotoDetail(int position) {
        //Open a photo
        String contentActivityClassName = "com.mivorio.dev702461.app843920.Gallery170272_Content";
        try {
            Class contentActivityClass = Class.forName(contentActivityClassName);
            Intent intent = new Intent(this, contentActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must mirror the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(wallpaperReceiver);
    }

    // Set to 2 before the rationale dialog and read in its callback, matching case 2 in
    // onRequestPermissionsResult.
    int permissionRequestCode;


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selection = item.getItemId();
        if (selection != -1) {
            switch (item.getGroupId()) {
                case 1:  //wallpaper
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        // Stored before any permission request so the photo is still known when
                        // the grant callback arrives.
                        pendingPhotoPosition = selection;
                        //Check permissions for write to external storage.

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // True when the user denied the permission before, so an explanation
                            // dialog precedes the system request.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                //Request Permissions with Explanation

                                DialogInterface.OnClickListener dc = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery170272.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;


                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;

                                        }
                                    }
                                };

                                android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(this);
                                d.setMessage(message).setPositiveButton(android.R.string.ok, dc)
                                        .setNegativeButton(android.R.string.cancel, dc)
                                        .create().show();
                            } else {
                                //Request Permission with no explanation required.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            // Permission already held, so the wallpaper is applied without a
                            // request.
                            applyWallpaper(pendingPhotoPosition);
                        }


                    }
                    return true;
                // No menu entry in this class uses group 2; it is consumed without action.
                case 2: //note
                    return true;
                case 3: //share
                {
                    Intent share = null;
                    if (shareEnabled) {
                        share = new Intent(Intent.ACTION_SEND);
                        // The MIME type is fixed to JPEG whatever the asset's extension.
                        share.setType("image/jpeg");

                        String photo = photoPath(selection);
                        if (photo != "") {
                            // The stream points at the app's asset content provider with the asset
                            // path appended, so no file is copied to storage for sharing.
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + photo));
                            share = Intent.createChooser(share, getString(R.string.share_using));
                        } else {
                            share = null;
                        }
                    }
                    if (share != null) startActivity(share);
                    return true;
                }
                default:
                    // Groups not handled here, such as those added by the superclass, go to the
                    // default handling.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Only the wallpaper request code is handled here; other codes go to the superclass.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applies the photo saved in pendingPhotoPosition by onContextItemSelected; on
                    // denial nothing happens.
                    applyWallpaper(pendingPhotoPosition);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

    }

}
