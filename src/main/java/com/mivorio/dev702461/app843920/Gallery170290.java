/*
 * Shows the gallery's photos as a grid of thumbnails loaded from app assets. A tap opens a detail
 * screen for that position, and a long press offers a context menu to set the photo as wallpaper
 * or share it. onCreate sizes the thumbnails to fill the display width and hands them to
 * PhotoAdapter, whose view holders call back into openPhotoDetail and build the menu that
 * onContextItemSelected handles. Setting a wallpaper needs the external-storage write permission,
 * so the chosen position is stored in selectedPosition until onRequestPermissionsResult resumes
 * the work. applyWallpaper and WallpaperChangeReceiver share the wallpaperPending flag, which
 * makes a success toast appear only for changes this screen started.
 */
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

/**
 * Implements PhotoClickListener so that each PhotoViewHolder can hand a tapped position back to
 * this activity through openPhotoDetail.
 */
@SuppressWarnings("SpellCheckingInspection")
public class Gallery170290 extends MivorioActivity implements PhotoClickListener {
    /**
     * Static because the static nested PhotoViewHolder reads it, and it has no activity instance
     * to reach. It decides whether the Share menu entry is added and whether a selected Share item
     * does anything.
     */
    private static boolean shareEnabled = true;
    /**
     * Computed once, when the class loads. It gates the wallpaper menu entry, the handling of that
     * entry and all of applyWallpaper.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    /**
     * One checker shared by every instance of this activity, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter photoAdapter;

    /**
     * Both values are computed in onCreate from the display size and stay 0 until then.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid of columnCount columns; 0 or any other value selects a single-column list.
     */
    private int layoutType = 1;

    /**
     * -1 means not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int themeId = -1;

    /**
     * Keeps the long-pressed position across the asynchronous permission request, so the callback
     * applies the wallpaper to the same photo.
     */
    private int selectedPosition;
    private int cachedIndex = -1;
    /**
     * Set to 2 before the rationale dialog is shown; the dialog's OK handler uses it as the
     * request code, which matches case 2 in onRequestPermissionsResult.
     */
    int pendingRequestCode;

    /**
     * True only between a direct WallpaperManager.setStream call and either its failure or the
     * next wallpaper-changed broadcast, so the receiver reports only changes this activity made.
     */
    private boolean wallpaperPending = false;
    /**
     * Final so that the same receiver object registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    private Uri copyImageToStorage(int position, boolean isWallpaper)
    {
        Resources res = getResources();

        // Get the asset file location for the thumbnail selected
        String assetPath = getPhotoPath(position);

        Uri tempFilePath = null;

        if (assetPath != "")
        {
            final Uri assetUri = Uri.parse(assetPath);

            if (assetUri != null)
            {
                final String fileName = assetUri.getLastPathSegment();
                // The extension runs from the last dot, so "a.b.png" gives ".png".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                String fileBaseName;

                if (isWallpaper)
                {
                    // Name the copy "wallpaper", keeping the original file extension
                    if (fileName != null && !"".equals(fileName))
                    {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileBaseName = "wallpaper";
                    }
                    else
                    {
                        fileBaseName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                }
                else
                {
                    if (fileName != null && !"".equals(fileName))
                    {
                        fileBaseName = fileName;
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    }
                    else
                    {
                        fileBaseName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File file=null;

                // API 8 and later ask the platform for the public Pictures directory; older builds
                // assemble the same location by hand under the external storage root. Both routes
                // end in the same named subfolder.
                if (Build.VERSION.SDK_INT >= 8) {
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
                }

                // mkdirs also creates any missing parent directories. Its boolean result is not
                // checked, so a failure shows up only later, when the copy is written.
                if (!file.exists()) {
                    file.mkdirs();
                }

                String filePath = file.getAbsolutePath();

                // Create a temporary file url in the destination folder
                String tempFileUrl = null;
                if (filePath != null) tempFileUrl = buildUniqueFileUrl(filePath, fileBaseName, fileExtension);

                // Turn the text-based file url into a Uri
                if (tempFileUrl !=null) tempFilePath = Uri.parse(tempFileUrl);

                if (tempFilePath!=null)
                {
                    file = new File(tempFilePath.getPath());
                }
                else file = null;


                if (file != null)
                {
                    // openFd works only for assets stored uncompressed in the package; for others
                    // it throws, and that IOException is printed here. In both cases the caller
                    // still gets the Uri, which is why applyWallpaper checks that the file exists
                    // before inserting it into MediaStore.
                    try
                    {
                        // Get the file descriptor for the original asset
                        AssetFileDescriptor afd = res.getAssets().openFd(assetPath);

                        // Copy data from the asset file to what will become the temp file
                        copyAsset(afd, file);

                        // Let the media scanner know the file has been written
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, tempFilePath));

                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Return the Uri of the temp file
        return tempFilePath;
    }

    private static String buildUniqueFileUrl(String scratchPath, String basename, String extension)
    {
        String result;
        File scratchFile;
        int dupNum=0;

        StringBuilder fileNameBuilder = new StringBuilder();

        fileNameBuilder.append(basename);

        fileNameBuilder.append(extension);

        scratchFile = new File(scratchPath, fileNameBuilder.toString());

        while(scratchFile.exists())
        {
            dupNum++;
            // Clears the builder so that each candidate is built fresh rather than appended to the
            // previous one.
            fileNameBuilder.setLength(0);
            fileNameBuilder.append(basename);
            fileNameBuilder.append(dupNum);
            fileNameBuilder.append(extension);

            scratchFile = new File(scratchPath, fileNameBuilder.toString());
        }

        result="file://"+scratchPath+File.separator+fileNameBuilder.toString();

        return result;
    }

    /**
     * Streams the asset into dst in 8 KB chunks, closing both streams before rethrowing any
     * IOException. If both copying and closing fail, the exception from closing is the one
     * rethrown, because it overwrites ex.
     */
    private static void copyAsset(AssetFileDescriptor afd, File dst) throws IOException
    {
        IOException ex=null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
            byte[] buf=new byte[8192];
            int len;
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            // read returns -1 at end of stream, and the last chunk is usually shorter than the
            // buffer, so only len bytes are written each time.
            while((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
        }
        catch (IOException _ex)
        {
            _ex.printStackTrace();
            ex=_ex;
        }
        finally
        {
            // Closing the buffered output stream flushes its last partial buffer to the file;
            // without the close those bytes would be lost.
            try
            {
                if (in!=null)
                {
                    in.close();
                }

                if (out!=null)
                {
                    out.close();
                }
            }
            catch (IOException _ex)
            {
                _ex.printStackTrace();
                ex=_ex;
            }

            // The exception is rethrown only after the close attempts, so the caller sees the
            // failure without any stream being left open.
            if (ex!=null)
            {
                throw ex;
            }
        }
    }

    /**
     * Maps a grid position to an asset-relative path by prefixing the gallery's fixed folder to
     * the entry in the photo_files array. An empty entry yields "". The same position also indexes
     * the adapter's photo_index_files array, and a position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int position)
    {
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery170290_photo_files);
        // Example: entry "p1.jpg" gives "Gallery170290/gallery_843920_702461_170290/p1.jpg", since
        // the int 170290 is concatenated as text.
        return (!"".equals(photoFiles[position]) ? "Gallery"+170290 + "/" + "gallery_843920_702461_170290" + "/" + photoFiles[position] : "");
    }

    /**
     * Takes one of two routes. Below API 9, when WallpaperHelper reports no support, it streams
     * the asset straight into WallpaperManager. Otherwise it copies the image to shared storage,
     * obtains a MediaStore content Uri for the copy and offers it to other apps through a "set as"
     * chooser, falling back again if no app can take it.
     */
    private void applyWallpaper(int position)
    {
        if (wallpaperEnabled)
        {
            if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported())
            {
                // Set the wallpaper directly from the selected image
                String assetPath = getPhotoPath(position);

                if (assetPath != "")
                {
                    try {
                        // Flag this as a pending operation, and set the wallpaper.
                        wallpaperPending = true;

                        InputStream inputStream = getResources().getAssets()
                                .open(assetPath);
                        // The finally block closes the asset stream whether or not setStream
                        // succeeds.
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Bitmap couldn't be opened, so cancel our 'pending' flag
                        wallpaperPending = false;

                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Ends here so the direct route never also goes through the copy-and-chooser route
                // below.
                return;
            }

            if (wallpaperEnabled)
            {
                // Get the asset file location for the thumbnail selected
                String assetPath = getPhotoPath(position);

                if (assetPath != "")
                {
                    // wallpaperEnabled is true at this point, so the copy is given the "wallpaper"
                    // base name.
                    Uri tempFilePath = copyImageToStorage(position, wallpaperEnabled);

                    ContentResolver cr = getContentResolver();
                    File imgFile = new File(tempFilePath.getPath());
                    String imgPath = imgFile.getAbsolutePath();
                    Uri imgUri = null;
                    // Looks for an existing MediaStore row whose DATA column equals the copy's
                    // absolute path. Reusing its _ID avoids duplicate rows; for example, id 42
                    // gives EXTERNAL_CONTENT_URI/42.
                    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]
                                    { MediaStore.Images.ImageColumns._ID },
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[] { imgPath }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        imgUri = Uri.withAppendedPath(baseUri, "" + id);
                    } else if (imgFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, imgPath);

                        imgUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values);
                    }
                    // The cursor is closed on both branches, including when no row was found.
                    if (cursor != null) {
                        cursor.close();
                    }

                    String mimeType = "image/*";

                    if (imgUri!=null)
                    {
                        // ACTION_ATTACH_DATA asks other apps to use the image, for example as
                        // wallpaper or a contact photo. The grant flags let the chosen app open
                        // the content Uri.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imgUri, mimeType);
                        intent.putExtra("mimeType", mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                        // NEW_TASK lets the chooser start as its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        // startActivity throws ActivityNotFoundException when nothing handles the
                        // chooser intent. The handler then prefers WallpaperHelper's fallback and
                        // otherwise repeats the direct setStream route with the same pending-flag
                        // handling.
                        try
                        {
                            startActivity(chooserIntent);
                        }
                        catch(ActivityNotFoundException e)
                        {
                            // If no app can handle the intent, show the wallpaper picker or set it directly
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.openFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        // Try to set the wallpaper from the selected image.  Use try/catch in case the
                                        // bitmap can't be loaded

                                        try {
                                            // Flag this as a pending operation, and set the wallpaper.
                                            wallpaperPending = true;

                                            InputStream inputStream = getResources().getAssets()
                                                    .open(assetPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }

                                            getActivityTitleForAnalytics();
                                        } catch (IOException e1) {
                                            // Bitmap couldn't be opened, so cancel our 'pending' flag
                                            wallpaperPending = false;

                                            Toast.makeText(this,
                                                    R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e1) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the detail activity class by name and starts it with the tapped position in the
     * "index_position" extra. CLEAR_TOP clears any activities above an existing instance of it in
     * the task. If the class cannot be found, the tap does nothing.
     */
    @Override
    public final void openPhotoDetail(int position) {
        try
        {
            Class detailClass = Class.forName("com.mivorio.dev702461.app843920.Gallery170290_Content" );
            Intent intent = new Intent(this, detailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("index_position",position);

            ActivityLauncher.launch(this,intent);
        }
        catch (ClassNotFoundException e)
        {
        }
    }



    /**
     * Supplies the screen title that the base activity uses for analytics; the same string
     * resource is set as the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery170290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent activity class names come from the activity_000_classes string array rather than
     * from code.
     */
    @Override
    @SuppressWarnings("UnusedDeclaration")
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return (res.getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * Each menu item's id carries the adapter position and its group id carries the action, as set
     * in PhotoViewHolder.onCreateContextMenu: 1 sets a wallpaper, 3 shares, and 2 is accepted but
     * does nothing. Position -1, the value getAdapterPosition gives for an unbound holder, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (wallpaperEnabled)
                    {
                        pendingRequestCode = 2;

                        selectedPosition = position;

                        // With permission already granted, the wallpaper is applied at once.
                        // Otherwise the request, either after the rationale dialog or directly,
                        // finishes in onRequestPermissionsResult with code 2, using
                        // selectedPosition saved above.
                        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
                        {
                            // Permission is not granted

                            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                            {
                                // Ask the user here - i.e. show an explanation

                                String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener dlcListener =
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // One listener serves both buttons; which tells them
                                                // apart, and only OK sends the permission request.
                                                switch (which){
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(Gallery170290.this,
                                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                pendingRequestCode);
                                                        break;

                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        // Cancel and/or do nothing
                                                        break;
                                                }
                                            }
                                        };

                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, dlcListener)
                                        .setNegativeButton(android.R.string.cancel, dlcListener)
                                        .create()
                                        .show();
                            }
                            else
                            {
                                // Uses the literal code 2, the same value as pendingRequestCode,
                                // so both request paths reach the same case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                            }
                        }
                        else
                        {
                            applyWallpaper(selectedPosition);
                        }
                    }
                    break;

                case 2:
                    break;

                case 3:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (shareEnabled)
                        {
                            // Shares through ACTION_SEND, with EXTRA_STREAM set to a content Uri
                            // under the app's asset provider authority followed by the asset path,
                            // so nothing is copied to storage. The MIME type is image/jpeg
                            // whatever the file's extension.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String assetPath = getPhotoPath(position);

                            if (assetPath != "")
                            {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + assetPath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                            else
                            {
                                // An empty asset path leaves the intent null, so nothing is
                                // launched.
                                shareIntent = null;
                            }
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        IntentFilter intentFilter;

        super.onCreate(savedInstanceState);

        // The receiver is registered on every create and unregistered in onDestroy; the two calls
        // must stay paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        if (themeId==-1) themeId = ThemeResolver.resolve(this);
        setToolbarTitle(R.string.Gallery170290_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            // Get the size of the display
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Calculate a thumbnail size that should let us show a few images on the screen
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);

            // For the images to fill the screen edge to edge, we need a whole number of columns.  Calculate that
            // number and then use it to let us adjust the thumbnail size to fill the full display width
            columnCount = (int)((double) display.getWidth()/thumbnailSize);
            // Rounds the column count up whenever the division leaves a remainder. Example: on a
            // 1000 by 1800 display the start size is min(333, 600) = 333; 1000 / 333 is about
            // 3.003, which truncates to 3 and is bumped to 4, and the size then becomes 1000 / 4 =
            // 250.
            if (columnCount < ((double) display.getWidth()/thumbnailSize)) columnCount += 1;

            // Recomputing the size from the column count makes the columns fill the width, apart
            // from at most columnCount - 1 pixels lost to integer division.
            thumbnailSize = display.getWidth()/columnCount;

            // improve performance if you know that changes in content
            // do not change the size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // Set the layout manager
            switch (layoutType)
            {
                case 0: layoutManager = new LinearLayoutManager(this); break;
                // The column count from above is used only by the grid layout; the list layout
                // ignores it.
                case 1: layoutManager = new GridLayoutManager(this, columnCount); break;

                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // The activity is passed as the click listener, so taps on grid items reach
            // openPhotoDetail.
            photoAdapter = new PhotoAdapter(this, thumbnailSize,this);

            if (layoutType==1)
            {
                // The spacing decoration is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            // Specify the adapter
            recyclerView.setAdapter(photoAdapter);
        }



        // Display the banner ad
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, contentLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Display the banner ad
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {
        super.onPause();




    }

    /**
     * Code 2 is the only request this class issues. An empty grantResults array means the request
     * was cancelled, and in that case nothing happens; a grant applies the wallpaper to the
     * position saved when the menu item was chosen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applyWallpaper(selectedPosition);

                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Supplies photo_index_main, which must contain the recycler and contentAdLayout views that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }




    /**
     * An inner class, not static, so it can read and clear the activity's wallpaperPending. The
     * toast appears only for a wallpaper change this activity started with setStream; any other
     * change is ignored.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Lists the entries of the photo_index_files array as thumbnails. Each one is loaded through
     * BitmapLoader under its asset path, and each holder is given the square size and click
     * listener passed in.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private PhotoClickListener clickListener;

        private BitmapLoader imageCache = null;

        String[] photoFiles;
        /**
         * Holds the id of the string-array resource, not a layout; it is read once in the
         * constructor.
         */
        int layoutResId = R.array.Gallery170290_photo_index_files;

        Resources resources;

        private int thumbSize;

        public PhotoAdapter(final Context context, int thumbSize,PhotoClickListener clickListener)
        {
            this.inflater = LayoutInflater.from(context);

            this.imageCache = BitmapLoader.create(context);

            this.resources = context.getResources();

            photoFiles = resources.getStringArray(layoutResId);

            this.thumbSize = thumbSize;

            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount(){
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

            if (photoViewHolder!=null)
            {
                if (photoViewHolder.thumbnail!=null)
                {
                    // Built the same way as getPhotoPath, but from the index array, so position n
                    // shows entry n of that array.
                    String assetPath = "Gallery" + 170290 + "/" + "gallery_843920_702461_170290" + "/" + photoFiles[position];

                    ImageLoadCallback imageLoadCallback = new ImageLoadCallback(photoViewHolder.thumbnail, assetPath);

                    // Tags the view with the path it is waiting for. The tag is cleared when load
                    // returns a drawable at once, so only views still waiting carry a tag.
                    photoViewHolder.thumbnail.setTag(assetPath);

                    // When load returns null, the view keeps its current image and stays tagged,
                    // leaving the update to imageLoadCallback.
                    BitmapDrawable previewDrawable = imageCache.load(assetPath, imageLoadCallback);

                    if (previewDrawable!=null)
                    {
                        photoViewHolder.thumbnail.setImageDrawable(previewDrawable);

                        photoViewHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false because RecyclerView adds the item view itself.
            final View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.index_grid_entry, viewGroup, false);

            return new PhotoViewHolder(itemView, thumbSize, clickListener);
        }

        /**
         * Sizes each thumbnail to a thumbSize square, forwards taps with the holder's adapter
         * position, and builds the long-press menu.
         */
        public static final class PhotoViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            private PhotoClickListener clickListener = null;

            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView, int thumbSize, PhotoClickListener clickListener)
            {
                super(itemView);

                this.clickListener = clickListener;

                itemView.setOnClickListener(this);

                // The context-menu listener is set only when at least one action is enabled, so a
                // long press never opens an empty menu.
                if (wallpaperEnabled || shareEnabled)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

                if (thumbnail!=null)
                {
                    // LinearLayout params are used because the thumbnail's parent in
                    // index_grid_entry is cast to that type here.
                    LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(thumbSize,thumbSize);
                    thumbnail.setLayoutParams(newParams);
                }
            }

            @Override
            public final void onClick(View view)
            {
                if (clickListener != null)
                {
                    clickListener.openPhotoDetail(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position goes into each item's id and the action into its group id, which
                // onContextItemSelected reads back. Example: a long press on the fifth thumbnail
                // adds a Share item with group 3 and id 4.
                int position = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

}
