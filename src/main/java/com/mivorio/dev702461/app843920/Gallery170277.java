/*
 * Shows a grid of photo thumbnails taken from the app's bundled assets, and opens a detail screen
 * for the tapped position. A long press opens a context menu that can set the photo as the
 * wallpaper or share it. The wallpaper path runs through a storage-permission check, copies the
 * asset into the public pictures folder and looks up or inserts its MediaStore row. It then offers
 * an "attach data" chooser, or falls back to writing the asset straight to WallpaperManager. The
 * fields pendingPosition, permissionRequestCode and wallpaperPending carry state between the menu,
 * the permission callback and the wallpaper-changed receiver. That receiver is registered in
 * onCreate and unregistered in onDestroy.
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

public class Gallery170277 extends MivorioActivity implements PhotoClickListener {
	/**
	 * Static flags read by every view holder and by the menu handler, so they gate the context
	 * menu for all instances; wallpaperAvailable is computed once, when the class loads.
	 */
	private static boolean shareEnabled = true;
    private static boolean wallpaperAvailable = !FeatureFlags.isWallpaperDisabled();
    private static ParentChecker parentChecker = new ParentChecker();

    PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;

    /**
     * Adapter position waiting for the wallpaper action; kept here so the permission callback can
     * retry with the same photo after the user answers.
     */
    private int pendingPosition;
    int permissionRequestCode;

	/**
	 * -1 means no theme has been resolved yet; onCreate resolves it only in that case.
	 */
	int themeId = -1;
    private int savedIndex = -1;

    /**
     * Set just before the wallpaper is written directly, so the next ACTION_WALLPAPER_CHANGED
     * broadcast can be reported to the user as success.
     */
    private boolean wallpaperPending = false;

    public static final class PhotoAdapter extends RecyclerView.Adapter {
		/**
		 * Square grid cell that forwards taps to the listener and builds the share/wallpaper
		 * context menu for its own adapter position.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public PhotoViewHolder(View parent, int itemSize, PhotoClickListener listener) {
				super(parent);
                clickListener = listener;
                parent.setOnClickListener(this);
                // The context-menu listener is attached only when at least one menu action is
                // enabled, so with both off a long press shows no empty menu.
                if (wallpaperAvailable || shareEnabled) {
                    parent.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) parent.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each thumbnail is forced to itemSize by itemSize pixels, which the activity
                    // derives from the screen width so the cells exactly fill a row.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
                }
			}

            @Override
            public final void onClick(View v) {
				if (this.clickListener != null) {
					// May be RecyclerView.NO_POSITION (-1) if the holder is no longer bound; the
					// listener receives it unchanged.
					int idx = getAdapterPosition();
					clickListener.openPhotoDetail(idx);
				}
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position is stored as the menu item id, and the group id (1
                // wallpaper, 3 share) tells onContextItemSelected which action was picked.
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperAvailable) {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }

        private final LayoutInflater inflater;
		private PhotoClickListener clickListener;
        private BitmapLoader loader = null;
		/**
		 * Thumbnail file names; getPhotoPath reads a separate full-size array with the same
		 * position, so both arrays must list the photos in the same order.
		 */
		int fileArrayRes = R.array.Gallery170277_photo_index_files;
        String[] files;
        Resources resources;
		private int itemSize;

        public PhotoAdapter(Context context, int itemSize, PhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.loader = BitmapLoader.create(context);
            resources = context.getResources();
            files = resources.getStringArray(fileArrayRes);
			this.itemSize = itemSize;
			this.clickListener = listener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, itemSize, clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder vh, int index) {
            PhotoAdapter.PhotoViewHolder holder = (PhotoAdapter.PhotoViewHolder) vh;

            if (holder != null && holder.thumbnail != null) {
                // The asset path is the folder prefix plus the thumbnail name at this position,
                // e.g. the prefix followed by the entry "p1.jpg".
                final String assetPath = "Gallery170277/gallery_843920_702461_170277/" + files[index];
				final ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, assetPath);
                // The tag records which path this view is waiting for, since holders are recycled
                // while loads are in flight.
                holder.thumbnail.setTag(assetPath);

                BitmapDrawable bitmap = loader.load(assetPath, callback);
                // A non-null result means the loader already had the drawable, so it is shown at
                // once and the tag is cleared because no callback is pending.
                if (bitmap != null) {
                    holder.thumbnail.setImageDrawable(bitmap);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return files.length;
        }
    }

    private int itemSize = 0;
    private int spanCount = 0;
    private int layoutType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Registered before anything else so a wallpaper change during this activity's life
        // reaches the receiver; onDestroy unregisters it.
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
		setToolbarTitle(R.string.Gallery170277_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

			// The cell size is a third of the shorter screen side, then the span count is rounded
			// up and the size recomputed to fill the width. For 1080x1920: min(360, 640) = 360,
			// 1080 / 360 = 3 with no remainder, so 3 columns of 360. For 1000x1920: 333, 1000 /
			// 333 = 3 but 3.003 > 3, so 4 columns of 250.
			itemSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
			spanCount = display.getWidth() / itemSize;
			double finalWidth = (double)display.getWidth() / (double)itemSize;
			if (spanCount < finalWidth) {
				spanCount++;
			}
			itemSize = display.getWidth() / spanCount;

			recyclerView.setHasFixedSize(true);
			// Only layout type 1 gives a grid; 0 and any other value fall back to a single-column
			// list.
			switch (layoutType) {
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
			// Set the layout manager
			recyclerView.setLayoutManager(layoutManager);

			adapter = new PhotoAdapter(this, itemSize, this);

            if (layoutType == 1) {
                // The spacing decoration is added only for the grid, where gaps between columns
                // are needed.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
			recyclerView.setAdapter(adapter);
		}
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		return result;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        // An id of -1 comes from a holder that had no adapter position, so the item is left to the
        // superclass instead of being treated as a photo index.
        if (itemId == -1) {
            result = super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            Intent intent = null;
            result = true;
            switch (groupId) {
                case 1:
                    if (wallpaperAvailable) {
                        // Request code 2 matches the case in onRequestPermissionsResult that
                        // retries the wallpaper action for pendingPosition.
                        permissionRequestCode = 2;
                        pendingPosition = itemId;
                        // A value other than 0 (PERMISSION_GRANTED) means storage access is
                        // missing; the request is made directly, or after an explanatory dialog
                        // when the system says a rationale should be shown.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            } else {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            // -1 is the dialog's positive button; cancel does
                                            // nothing, so the wallpaper is not set and
                                            // pendingPosition just waits for the next attempt.
                                            case -1:
                                                ActivityCompat.requestPermissions(Gallery170277.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                            default:
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();
                            }
                        } else {
                            // Permission already held, so the photo is exported and set without
                            // waiting for a callback.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    break;

                case 3:
                    if (shareEnabled) {
                        if (shareEnabled) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            // Shares through a content URI formed from the provider authority plus
                            // the asset path; an empty path leaves intent null, so nothing is
                            // started and the case ends with result still true.
                            String path = getPhotoPath(itemId);
                            if (path != "") {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + path));
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 2:
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

	/**
	 * Returns the asset path of the full-size photo at this position, or an empty string when that
	 * array entry is blank, which callers use to skip the photo.
	 */
	private String getPhotoPath(int index) {
        String result = "";
        String[] files = getResources().getStringArray(R.array.Gallery170277_photo_files);
        if (!"".equals(files[index])) {
            result = "Gallery170277/gallery_843920_702461_170277/" + files[index];
        }
        return result;
    }

	@Override
    public final void openPhotoDetail(int index) {
        try {
            // The detail activity is looked up by name; if the class cannot be found, the tap does
            // nothing.
            Class contentViewClass = Class.forName("com.mivorio.dev702461.app843920.Gallery170277_Content");
            Intent intent = new Intent(this, contentViewClass);
            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
            // copy; the position travels as the "index_position" extra.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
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
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container used in onCreate.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast shows only when this activity started the change, and the flag is cleared
            // so later changes made elsewhere stay silent.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri exportPhotoUri(int index, boolean isWallpaper) {
        String assetPath = getPhotoPath(index);

        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                // For wallpapers the base name becomes "wallpaper" and the original extension is
                // kept, so "dir/pic.png" is saved as "wallpaper.png", or "wallpaper1.png" if that
                // exists.
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileExt = ".jpg";
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileExt = ".jpg";
                        fileName = "image";
                    }
                }

                File picDir;
                // API 8 and later ask the platform for the public pictures directory; older
                // versions build the same location by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
                } else {
                    picDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
                }
                if (!picDir.exists()) {
                    picDir.mkdirs();
                }

                File outFile = null;
                String filePath = picDir.getAbsolutePath();
                if (filePath != null) {
                    filePath = uniqueFilePath(filePath, fileName, fileExt);
                }
                if (filePath != null) {
                    uri = Uri.parse(filePath);
                    if (uri != null) {
                        outFile = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                try {
                    if (outFile != null) {
                        copyAsset(getResources().getAssets().openFd(assetPath), outFile);
                        // The scan broadcast lets the gallery and the MediaStore query in
                        // setAsWallpaper see the new file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return uri;
            }
        }
        return null;
    }

    private void setAsWallpaper(int index) {
        Intent intent;
        if (!wallpaperAvailable) {
            return;
        }

        // API 9 and later, or devices the helper supports, go through an export plus a chooser;
        // other devices write the asset straight to WallpaperManager.
        if (Build.VERSION.SDK_INT >= 9 || WallpaperHelper.isSupported()) {
            if (!wallpaperAvailable) {
                return;
            }
            String path = getPhotoPath(index);
            if (path != "") {
                Uri uri = exportPhotoUri(index, wallpaperAvailable);

                Uri photoUri = null;
                File file = new File(uri.getPath());
                String filePath = file.getAbsolutePath();
                // Looks for an existing MediaStore row whose DATA column matches the exported
                // file, so repeated exports of the same path reuse that row's id instead of adding
                // another.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI , new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
                if (cursor != null && cursor.moveToFirst()){
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (photoUri != null) {
                    intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(photoUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grant flags let whichever app the user picks read the MediaStore image;
                    // NEW_TASK is added to the chooser intent that is started.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app able to take the image, a helper-provided fallback screen is
                        // preferred over setting the wallpaper directly.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                            return;
                        }

                        // No activity can take the image, so set it directly
                        try {
                            if (path != "") {
                                try {
                                    // The flag is raised before setStream so the broadcast that
                                    // setStream triggers finds it set; it is lowered again if
                                    // reading the asset fails.
                                    wallpaperPending = true;
                                    InputStream source = getResources().getAssets().open(path);
                                    WallpaperManager manager = WallpaperManager.getInstance(this);
                                    try {
                                        manager.setStream(source);
                                    } finally {
                                        // The asset stream is closed whether or not setStream
                                        // succeeds.
                                        source.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e1) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e1) {
                            // ignored
                        }
                    }
                }
            }
        } else {
            String path = getPhotoPath(index);
            if (path != "") {
                try {
                    // Same direct path as the fallback above: raise the pending flag, stream the
                    // asset into WallpaperManager, and on IOException clear the flag and report
                    // failure.
                    wallpaperPending = true;
                    InputStream source = getResources().getAssets().open(path);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(source);
                    } finally {
                        source.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static String uniqueFilePath(String base, String name, String ext) {
        int suffix = 0;
        File file = null;
        String filename = name + ext;
        file = new File(base, filename);
        while (true) {
            if (file.exists()) {
                suffix++;
                filename = name + suffix + ext;
                file = new File(base, filename);
            } else {
                break;
            }
        }

        return "file://" + base + File.separator + filename;
    }

    /**
     * Copies the asset byte for byte through 8 KB buffered reads and writes. Both streams are
     * closed in finally, which also flushes the output buffer, and any IOException is logged and
     * thrown again to the caller.
     */
    private static void copyAsset(AssetFileDescriptor asset, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        try {
            in = asset.createInputStream();
            bin = new BufferedInputStream(in);
            out = new FileOutputStream(outFile);
            bout = new BufferedOutputStream(out);
            byte[] buf = new byte[8192];
            while (true) {
                int len = bin.read(buf);
                // read returns -1 only at end of stream; a shorter read writes just len bytes.
                if (len == -1) {
                    break;
                }
                bout.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (bout != null) {
                    bout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the base activity treats as possible parents, read from a string array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
        // Fixed category name sent with analytics for every photo index screen.
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery170277_activity_title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array means the request was cancelled, so the wallpaper is
                // set only on an explicit grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
