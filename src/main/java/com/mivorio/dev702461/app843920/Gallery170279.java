/*
 * Shows the photos named in a string-array resource as a grid and lets the user open one, share
 * it, or set it as wallpaper from a long-press context menu. onCreate sizes square thumbnails from
 * the display and attaches a PhotoAdapter; its view holders send taps to openPhotoDetail and build
 * the context menu, storing the adapter position as each menu item id. Choosing wallpaper first
 * checks storage write permission and keeps the position in pendingPosition so
 * onRequestPermissionsResult can resume with setWallpaper. setWallpaper either streams the asset
 * straight to WallpaperManager or copies it into the public Pictures folder, looks it up or
 * inserts it in MediaStore and opens a "set as" chooser. wallpaperSetPending links a direct set to
 * the receiver that shows a success toast when the wallpaper-changed broadcast arrives.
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
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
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

public class Gallery170279 extends MivorioActivity implements PhotoClickListener {
	// Context menu group ids
	private static final int MENU_WALLPAPER = 1;
	/**
	 * The group id tells onContextItemSelected which action was chosen; the item id carries the
	 * adapter position, not an action.
	 */
	private static final int MENU_SHARE = 3;

	/**
	 * Static so the static nested PhotoViewHolder can read it when deciding whether to attach a
	 * context menu and which entries to add.
	 */
	private static boolean shareEnabled = true;
	/**
	 * Read once when the class loads; it gates the wallpaper menu entry, the wallpaper branch of
	 * onContextItemSelected and setWallpaper itself.
	 */
	private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	PhotoAdapter adapter;
	int themeId  = -1;
	/**
	 * Position waiting on the storage permission answer; onRequestPermissionsResult passes it to
	 * setWallpaper after a grant.
	 */
	private int pendingPosition;
	private int lastSelectedIndex = -1;
	/**
	 * True from just before a direct WallpaperManager.setStream until the change broadcast is
	 * handled or the set fails, so only wallpaper changes made here raise the success toast.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

	/**
	 * Both values are computed in onCreate from the display and passed to the adapter, which makes
	 * every thumbnail a square of this size.
	 */
	private int thumbnailSize  = 0;
	private int columnCount = 0;
	/**
	 * Picks the layout manager in onCreate: 0 gives a vertical list, 1 a grid with columnCount
	 * columns and spacing, anything else a list.
	 */
	private int layoutType = 1;
	/**
	 * Set to 2 before the rationale dialog so its listener requests permission with the code that
	 * onRequestPermissionsResult handles.
	 */
	int permissionRequestCode;


	private Uri copyPhotoToGallery(int position, boolean setAsWallpaper) {
		String photoPath = getPhotoPath(position);
		if (photoPath == "") return null;
		Uri uri = Uri.parse(photoPath);
		if (uri == null) return null;

		// Generate a file path
		String filename = uri.getLastPathSegment();
		// The extension keeps its leading dot, e.g. "abc.jpg" gives ".jpg", because uniqueFileUrl
		// joins name and extension directly.
		String filenameExtension = filename.substring(filename.lastIndexOf("."));
		if (setAsWallpaper) {
			if (filename == null || "".equals(filename)) {
				filename = "wallpaper";
				filenameExtension = ".jpg";
			} else {
				filenameExtension = filename.substring(filename.lastIndexOf("."));
				filename = "wallpaper";
			}
		} else { // default
			if (filename == null || "".equals(filename)) {
				filename = "image";
				filenameExtension = ".jpg";
			}
		}

		File galleryFolder;
		// Environment.getExternalStoragePublicDirectory exists from API 8; older devices build the
		// same Pictures path from the storage root by hand.
		if (Build.VERSION.SDK_INT >= 8) {
			galleryFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
		} else {
			galleryFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
		}
		// Creates any missing parent folders so the FileOutputStream in copyStream has a directory
		// to write into.
		if (!galleryFolder.exists()) galleryFolder.mkdirs();

		String filePath = galleryFolder.getAbsolutePath();
		if (filePath != null) filePath = uniqueFileUrl(filePath, filename, filenameExtension);

		Uri fileUri = null;
		File outFile = null;
		if (filePath != null) {
			fileUri = Uri.parse(filePath);
			if (fileUri != null)
				outFile = new File(fileUri.getPath());
		}

		if (outFile != null) {
			try {
				copyStream(getResources().getAssets().openFd(photoPath), outFile);
				// The scan request lets MediaStore pick up the new file; setWallpaper then queries
				// MediaStore by this file's path.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileUri;
	}

	private static String uniqueFileUrl(String basePath, String filename, String filenameExtension) {
		String newFilename = filename + filenameExtension;

		File file = new File(basePath, newFilename);
		int counter = 0;
		while (file.exists()) {
			counter++;
			newFilename = filename + counter + filenameExtension;
			file = new File(basePath, newFilename);
		}

		return "file://" + basePath + File.separator + newFilename;
	}

	/**
	 * Copies the asset in 8 KB chunks into the file; both streams are closed in finally, and any
	 * IOException is printed and rethrown to the caller.
	 */
	private static void copyStream(AssetFileDescriptor inputFd, File file) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8 * 1024];   // read 8KB chunks at a time
			inputStream = new BufferedInputStream(inputFd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			int dataRead = 0;
			while ((dataRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, dataRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Maps a grid position to an asset path inside the gallery asset folder using the photo_files
	 * array; an empty array entry yields "" so callers can skip that position. Positions come from
	 * the adapter, so this array is indexed in the same order as the one the adapter draws.
	 */
	private String getPhotoPath(int position) {
		String photoPath;

		String[] files = getResources().getStringArray(R.array.Gallery170279_photo_files);
		photoPath = !"".equals(files[position]) ?
				"Gallery170279/gallery_843920_702461_170279/" + files[position] :
				"";

		return photoPath;
	}

	/**
	 * Sets the photo at the position as wallpaper by one of two routes; does nothing when
	 * wallpaper support is off.
	 */
	private void setWallpaper(int position) {
		if (!wallpaperEnabled) return;

		// Direct route: below API 9 and without WallpaperHelper support, the asset stream goes
		// straight to WallpaperManager with no copy or chooser.
		if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported()) {
			String photoPath = getPhotoPath(position);
			if (photoPath != null && photoPath != "") {
				try {
					// Raised before setStream so the wallpaper-changed broadcast that follows
					// finds it set and shows the success toast; lowered again if the asset cannot
					// be read.
					wallpaperSetPending = true;
					InputStream data = getResources().getAssets().open(photoPath);
					try {
						WallpaperManager.getInstance(this).setStream(data);
					} finally {
						data.close();
					}

					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperSetPending = false;
					Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			return;
		}

		if (wallpaperEnabled) {
			String photoPath = getPhotoPath(position);
			if (photoPath != null && photoPath != "") {
				// wallpaperEnabled is true here, so the copy gets the "wallpaper" name.
				Uri fileUri = copyPhotoToGallery(position, wallpaperEnabled);

				Uri storageUri = null;
				File file = new File(fileUri.getPath());
				String path = file.getAbsolutePath();
				String[] projection = {MediaStore.Images.Media._ID};

				// Match on the file path
				String selection = MediaStore.Images.Media.DATA + "=? ";
				String[] selectionArgs = {path};
				Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

				// An existing row gives a content Uri from its id, e.g. id 42 becomes
				// EXTERNAL_CONTENT_URI/42.
				if (c != null && c.moveToFirst()) {
					// We found the item, add the id to content URI
					int imageId = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
					Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					storageUri = Uri.withAppendedPath(baseUri, String.valueOf(imageId));
				} else {
					// Item not found, add it to MediaStore
					ContentValues values = new ContentValues();
					// When the scan has not indexed the file yet, a row holding only its path is
					// inserted, and only if the file really exists on disk.
					values.put(MediaStore.MediaColumns.DATA, path);
					if (file.exists())
						storageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (c != null) {
					c.close();
				}

				if (storageUri != null) {
					// ACTION_ATTACH_DATA lets the user pick an app to use the image as wallpaper,
					// with read and write grants on the content Uri.
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(storageUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent pickerChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					// NEW_TASK lets the chooser start in its own task.
					pickerChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();

					try {
						startActivity(pickerChooser);
					} catch (ActivityNotFoundException ex) {
						// With no app to take the intent, WallpaperHelper's fallback is used when
						// present; otherwise the asset is streamed to WallpaperManager as in the
						// direct route.
						if (WallpaperHelper.hasFallback()) {
							WallpaperHelper.openFallback(this);
						} else {
							// If there's no cropper we just set the wallpaper on that device
							try {
								// Fallback to just setting the wallpaper if needed
								if (photoPath != null && photoPath != "") {
									try {
										wallpaperSetPending = true;
										InputStream data = getResources().getAssets().open(photoPath);
										try {
											WallpaperManager.getInstance(this).setStream(data);
										} finally {
											data.close();
										}

										getActivityTitleForAnalytics();
									} catch (IOException e) {
										wallpaperSetPending = false;
										Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							} catch (NullPointerException e) {

							}
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether the parent screen can be reached, passing the
		// fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}


	protected boolean isDetailActivity() { return false; }


	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery170279_activity_title);
	}

	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Registers the wallpaper receiver, resolves the theme once, then sizes the grid. For a
	 * 1080x1920 display the start size is min(360, 640) = 360, giving 3 columns of 360. For
	 * 1000x1900 it is min(333, 633) = 333; 1000 / 333 is 3 but 3.003 is needed, so the count rises
	 * to 4 and each thumbnail becomes 1000 / 4 = 250 pixels, filling the width exactly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, filter);

		// The theme id is resolved only while it still holds its -1 default.
		if (themeId==-1){
			themeId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Gallery170279_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			int cols = display.getWidth() / thumbnailSize;
			double needed = (double)display.getWidth() / thumbnailSize;
			if (cols < needed) {
				cols++;
			}
			columnCount = cols;
			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);

			switch(layoutType) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}

			recyclerView.setLayoutManager(layoutManager);

			adapter = new PhotoAdapter(this, thumbnailSize, this);
			if (layoutType == 1) {
				// Spacing is added only for the grid layout.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}

			recyclerView.setAdapter(adapter);
		}

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads an ad into the content ad layout; onDelayedAdLoad repeats this later.
		AdLoader.loadAd(this, adContentLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Supplies one square thumbnail per entry of the photo_index_files array, loaded from assets
	 * through BitmapLoader, and creates holders that report taps and long presses to the activity.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
		private BitmapLoader imageLoader = null;
		int photoArrayResId = R.array.Gallery170279_photo_index_files;
		Resources resources;
		String[] photoFiles;
		private int thumbnailSize;
		private PhotoClickListener clickListener;

		public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
			this.inflater = LayoutInflater.from(context);
			imageLoader = BitmapLoader.create(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayResId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder vh = (PhotoViewHolder) holder;
			if (vh != null && vh.thumbnail != null){
				// The thumbnail path is built from the same asset folder that getPhotoPath uses.
				String photoUrl = "Gallery170279/gallery_843920_702461_170279/" + photoFiles[position];
				ImageLoadCallback callback = new ImageLoadCallback(vh.thumbnail, photoUrl);
				// The tag records which path the view is waiting for; a drawable the loader
				// returns at once is shown directly and the tag is cleared.
				vh.thumbnail.setTag(photoUrl);
				BitmapDrawable bd = imageLoader.load(photoUrl, callback);
				if (bd != null) {
					vh.thumbnail.setImageDrawable(bd);
					vh.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			PhotoViewHolder dvh = new PhotoViewHolder(v, thumbnailSize, clickListener);
			return dvh;
		}
		public final static class PhotoViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {

			private PhotoClickListener clickListener;
			public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener photoClickListener) {
				super(itemView);
				clickListener = photoClickListener;
				itemView.setOnClickListener(this);
				// Without wallpaper and share there would be no menu entries, so no long-press
				// menu is attached.
				if (Gallery170279.wallpaperEnabled || Gallery170279.shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null){
					// Forces each thumbnail to the square size computed in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			ImageView thumbnail = null;

			@Override
			public final void onClick(View v) {
				if (clickListener != null) {
					// getAdapterPosition gives -1 when the holder no longer has a position; that
					// equals AdapterView.INVALID_POSITION, which onContextItemSelected hands to
					// super.
					int position = getAdapterPosition();
					clickListener.openPhotoDetail(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					// The adapter position is stored as the item id so onContextItemSelected knows
					// which photo was pressed.
					menu.add(MENU_WALLPAPER, position, 0, R.string.photo_context_menu_wallpaper);
				}

				if (shareEnabled) {
					menu.add(MENU_SHARE, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public String[] getParentClassNamesArray() {
		String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the adapter position set in onCreateContextMenu, not a menu resource
		// id.
		int position = item.getItemId();
		if (position == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		Intent intent;

		switch (item.getGroupId()) {
			case MENU_WALLPAPER:
				if (wallpaperEnabled) {
					// Both permission paths use request code 2, which onRequestPermissionsResult
					// matches to resume the wallpaper action.
					permissionRequestCode = 2;
					pendingPosition = position;

					int permissionCheck = ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

					// Without permission the method returns true at once, after showing the
					// rationale dialog or requesting directly; setWallpaper then runs only from
					// onRequestPermissionsResult on a grant.
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
						// We don't have the permission
						// Should we show an explanation?
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Show an explanation to the user *asynchronously* -- don't block
							// this thread waiting for the user's response! After the user
							// sees the explanation, try again to request the permission.
							String msg = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// The user acknowledged it, so lets continue
											ActivityCompat.requestPermissions(Gallery170279.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													permissionRequestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// The user denied this so abort
											break;
									}
								}
							};

							new AlertDialog.Builder(this)
									.setMessage(msg)
									.setPositiveButton(android.R.string.ok, listener)
									.setNegativeButton(android.R.string.cancel, listener)
									.create()
									.show();
							return true;
						} else {
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									2);
						}
						return true;
					}

					// We have the permission
					setWallpaper(pendingPosition);
				}

				return true;

			// Group 2 is consumed with no action.
			case 2:
				return true;

			case MENU_SHARE:
				if(shareEnabled){
					intent = null;
					if (shareEnabled) {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						String photoPath = getPhotoPath(position);
						if (photoPath != null && photoPath != "") {
							// The stream Uri points at the app's FileAssetProvider authority
							// followed by the asset path, so the receiving app reads the photo
							// through that provider, not from a file.
							intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + photoPath));
							intent = Intent.createChooser(intent, getString(R.string.share_using));
						} else {
							intent = null;
						}
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Runs for the wallpaper request code; an empty result array means the request was
			// cancelled, and then nothing happens.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted, set the wallpaper
					setWallpaper(pendingPosition);
				}
				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Handles every wallpaper-changed broadcast but toasts only when this activity set the
	 * wallpaper directly, then lowers the flag so later changes stay silent.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
				toast.show();
				wallpaperSetPending = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void openPhotoDetail(int position) {
		try {
			Class<?> clazz = Class.forName("com.mivorio.dev702461.app843920.Gallery170279_Content");
			Intent intent = new Intent(this, clazz);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the ad into the same layout that onCreate filled.
		super.onDelayedAdLoad();
		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContentLayout);
	}
}
