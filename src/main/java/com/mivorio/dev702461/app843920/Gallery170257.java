/*
 * Shows bundled asset photos in a grid, opens a detail screen when a thumbnail is tapped, and
 * offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes the cells from
 * the display and hands that size to PhotoAdapter, whose view holders send taps to onItemClick and
 * build the context menu whose group id picks the action in onContextItemSelected. Setting a
 * wallpaper needs the storage permission first; the chosen position waits in pendingPosition so
 * onRequestPermissionsResult can resume with setAsWallpaper. That method either streams the asset
 * into WallpaperManager or copies it into a public pictures folder, registers it with the media
 * store and offers a chooser. wallpaperPending marks a direct set so the receiver registered in
 * onCreate can confirm it.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery170257 extends MivorioActivity implements ItemClickListener {

    /**
     * Read once when the class loads; it gates the wallpaper menu entry in the view holder and
     * every branch of setAsWallpaper.
     */
    private static boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Request code used by the rationale dialog; set to 2 so it matches the case handled in
	 * onRequestPermissionsResult.
	 */
	int permissionRequestCode;
	/**
	 * Adapter position taken from the context menu item id, kept so it survives the asynchronous
	 * permission request.
	 */
	private int pendingPosition;

    protected RecyclerView.LayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it in only in that case.
	 */
	int themeId = -1;
	private static boolean canShare = true;
	private int pendingIndex = -1;
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or by
	 * WallpaperReceiver after it toasts, so only changes started here produce the success message.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	private int itemWidth = 0;
	private int spanCount = 0;
	/**
	 * 0 selects a linear list, 1 a grid with spacing; any other value falls back to a list.
	 */
	private int layoutType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(wallpaperReceiver, filter);

		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Gallery170257_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Cells start at a third of the shorter screen side, then the column count is rounded
			// up so the columns fill the width. Example: 1080 x 1920 gives 360, 1080/360 = 3
			// columns and cells stay 360; 1920 x 1080 gives 360, 1920/360 = 5.33, so 6 columns and
			// cells become 320.
			itemWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / itemWidth;
			// The truncated integer quotient is smaller than the exact one only when the width is
			// not an exact multiple of the cell size.
			if (spanCount < (double)display.getWidth() / itemWidth)
				spanCount++;
			// Shrinks each cell so that spanCount of them span the whole width.
			itemWidth = display.getWidth() / spanCount;
			recyclerView.setHasFixedSize(true);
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
			recyclerView.setLayoutManager(layoutManager);
			PhotoAdapter adapter = new PhotoAdapter(this, itemWidth, this);
			this.adapter = adapter;
			// Spacing is added only in grid mode.
			if (layoutType == 1)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			recyclerView.setAdapter(adapter);
		}

		AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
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
	public boolean onContextItemSelected(MenuItem item) {
		String assetPath;
		int itemId = item.getItemId();
		// The item id carries the adapter position; -1 is the no-position value from
		// getAdapterPosition, so such items go to the superclass.
		if (itemId == -1) return super.onContextItemSelected(item);

		Intent chooser = null;
		// Group ids match those added in PhotoViewHolder.onCreateContextMenu: 1 for wallpaper and
		// 3 for share; 2 has no menu entry there.
		switch (item.getGroupId()) {
			case 1:
				/* Set as Wallpaper */
				if (canSetWallpaper) {
					permissionRequestCode = 2;
					pendingPosition = itemId;
					// Without the storage permission, either explain first when the system says a
					// rationale is due or ask at once; both requests use code 2 and resume in
					// onRequestPermissionsResult.
					if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery170257.this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery170257.this,
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String message = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery170257.this,
													new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
													permissionRequestCode);
											break;
										default:
											break;
									}
								}
							};
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, listener)
									.setNegativeButton(android.R.string.cancel, listener);
							builder.create().show();
						}
						else {
							ActivityCompat.requestPermissions(Gallery170257.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									2);
						}
					}
					else {
						setAsWallpaper(pendingPosition);
					}
				}
				// The item counts as handled even when wallpapers are disabled or the permission
				// is still pending.
				return true;
			case 2:
				/* Save to Gallery */
				break;
			case 3:
				/* Share photo */
				if (canShare) {
					Intent shareIntent = null;
					if (canShare) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						// An empty path means the photo array has an empty entry at this position;
						// then no chooser is built and the method returns true without starting
						// anything.
						assetPath = getAssetPath(itemId);
						if (assetPath != "") {
							// The shared stream is a content URI for FileAssetProvider with the
							// asset path appended, so the receiving app reads the photo through
							// that provider rather than from a file.
							shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
									Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + assetPath));
							chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
						}
					}
				}
				if (chooser != null) {
					startActivity(chooser);
					return true;
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery170257_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the photo_files array, not the thumbnail array the adapter uses, at the same position.
	 * Returns "" for an empty entry, otherwise the asset folder prefix plus the file name; the
	 * position must lie within the array.
	 */
	private String getAssetPath(int position) {
		String[] galleryFiles = getResources().getStringArray(R.array.Gallery170257_photo_files);
		String assetPath = "";
		if (!"".equals(galleryFiles[position])) {
			assetPath = "Gallery170257/gallery_843920_702461_170257/";
			assetPath += galleryFiles[position];
		}
		return assetPath;
	}

	private void setAsWallpaper(int index) {
		if (canSetWallpaper) {
			/* Older devices set the wallpaper directly; others save into the gallery and offer a chooser */
			if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported()) {
				String assetPath = getAssetPath(index);
				if (assetPath != "") {
					try {
						wallpaperPending = true;
						java.io.InputStream inputStream = getResources().getAssets().open(assetPath);
						try {
							WallpaperManager.getInstance(this).setStream(inputStream);
						} finally {
							// Closed in finally so the asset stream is released even when
							// setStream throws.
							inputStream.close();
						}
						getActivityTitleForAnalytics();
					}
					catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			// Otherwise the photo is copied to shared storage so another app can be offered it
			// through the media store.
			if (canSetWallpaper) {
				String assetPath = getAssetPath(index);
				if (assetPath != "") {
					Uri uri = copyPhotoToGallery(index, canSetWallpaper);
					File file = new File(uri.getPath());
					String filePath = file.getAbsolutePath();
					// Searches by the DATA column, the absolute path, for an existing row id.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.ImageColumns._ID},
							MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[]{filePath}, null);
					Uri imageUri = null;
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}

					if (imageUri != null) {
						// ACTION_ATTACH_DATA on an image content URI lets the user pick a
						// wallpaper or other set-as handler; the read and write grants let that
						// handler open the media store item.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(imageUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException ex) {
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.openFallback(this);
							}
							/* Attempt using plain wallpaper change */
							else {
								try {
									if (assetPath != "") {
										try {
											wallpaperPending = true;
											java.io.InputStream inputStream = getResources().getAssets().open(assetPath);
											try {
												WallpaperManager.getInstance(this).setStream(inputStream);
											} finally {
												inputStream.close();
											}
											getActivityTitleForAnalytics();
										} catch (IOException ex2) {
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
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 2 comes from both the direct request and the rationale dialog.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Resumes with the position saved before the permission was asked for.
					setAsWallpaper(pendingPosition);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private static String uniqueFileUri(String dir, String filePrefix, String suffix) {
		String fileName = filePrefix + suffix;
		File file = new File(dir, fileName);
		int counter = 0;
		while (file.exists()) {
			counter++;
			fileName = filePrefix + counter + suffix;
			file = new File(dir, fileName);
		}
		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * With wallpaper true the copy is named wallpaper plus the asset's extension; with false the
	 * asset's own file name is the base. Returns null only when the asset path is empty.
	 */
	private Uri copyPhotoToGallery(int index, boolean wallpaper) {
		String assetPath = getAssetPath(index);

		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null) {
				String baseFileName = "image";
				String fileExtension = ".jpg";
				if (wallpaper) {
					String fileName = assetUri.getLastPathSegment();
					baseFileName = "wallpaper";
					if (fileName != null && !"".equals(fileName)) {
						fileExtension = fileName.substring(fileName.lastIndexOf("."));
					}
				}
				else {
					String fileName = assetUri.getLastPathSegment();
					if (fileName != null && !"".equals(fileName)) {
						fileExtension = fileName.substring(fileName.lastIndexOf("."));
						baseFileName = fileName;
					}
				}

				File dir = null;
				// API 8 and above use the public Pictures directory; older builds assemble the
				// same Pictures path under the external storage root. The subfolder name is fixed.
				if (Build.VERSION.SDK_INT >= 8) {
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
				} else {
					dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String fileUriString = dir.getAbsolutePath();
				if (fileUriString != null) {
					fileUriString = uniqueFileUri(fileUriString, baseFileName, fileExtension);
				}
				Uri fileUri = fileUriString != null ? Uri.parse(fileUriString) : null;
				File file = fileUri != null ? new File(fileUri.getPath()) : null;
				if (file != null) {
					try {
						// openFd throws for assets stored compressed in the APK; that IOException
						// is only logged and the URI is still returned, which is why
						// setAsWallpaper checks that the file exists before inserting it.
						AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
						copyStream(afd, file);
						// The scan broadcast lets the media store and gallery apps pick up the new
						// file.
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								fileUri));
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				return fileUri;
			}
		}
		return null;
	}

	/**
	 * Copies in 8 KB chunks until read returns -1; read or write errors are logged and rethrown,
	 * and both streams are closed in finally, where a close error is also logged and rethrown.
	 */
	private static void copyStream(AssetFileDescriptor assetFile, File outputFile) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			try {
				byte data[] = new byte[8192];
				int count;

				input = new BufferedInputStream(assetFile.createInputStream());
				output = new BufferedOutputStream(new FileOutputStream(outputFile));
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
		finally {
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException ex2) {
				ex2.printStackTrace();
				throw ex2;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Loads the detail activity by name at runtime and passes the tapped position as
	 * index_position; CLEAR_TOP clears any activities above an existing instance of it. If the
	 * class is not found, the tap does nothing.
	 */
	@Override
	public void onItemClick(int position) {
		try {
			Class<?> target = Class.forName("com.mivorio.dev702461.app843920.Gallery170257_Content");
			Intent intent = new Intent(this, target);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		} catch (ClassNotFoundException ex) {
        }
	}

	/**
	 * Fires on every wallpaper change but toasts only while wallpaperPending marks a change
	 * started by this screen.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

    protected RecyclerView recyclerView;
	PhotoAdapter adapter;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * Item count equals the length of the thumbnail array read once in the constructor; each cell
	 * shows the asset at that index, sized square to itemSize.
	 */
	public static final class PhotoAdapter extends android.support.v7.widget.RecyclerView.Adapter {

		private final LayoutInflater inflater;
		private BitmapLoader imageCache = null;
		private ItemClickListener clickListener;
		private int itemSize;
        String[] photoFiles;
        Resources resources;
        int fileArrayId = R.array.Gallery170257_photo_index_files;


		public PhotoAdapter(Context context, int itemSize, ItemClickListener clickListener) {
			super();
			inflater = LayoutInflater.from(context);
			imageCache = BitmapLoader.create(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(fileArrayId);
			this.itemSize = itemSize;
			this.clickListener = clickListener;
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int position) {

			PhotoViewHolder holder = (PhotoViewHolder)viewHolder;
			if (holder != null && holder.thumbnail != null) {
				String assetPath = "Gallery170257/gallery_843920_702461_170257/";
				assetPath += photoFiles[position];
				ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, assetPath);
				// The tag records the path being loaded; it is cleared at once when the cache
				// already has a drawable, so it stays set only while the image arrives through the
				// callback.
				holder.thumbnail.setTag(assetPath);
				BitmapDrawable drawable = imageCache.load(assetPath, callback);
				if (drawable != null) {
					holder.thumbnail.setImageDrawable(drawable);
					holder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.index_grid_entry, viewGroup, false);
			PhotoViewHolder holder = new PhotoViewHolder(v, itemSize, clickListener);
			return holder;
		}

		public static final class PhotoViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements
				android.view.View.OnClickListener,
				android.view.View.OnCreateContextMenuListener {
			private ItemClickListener clickListener;
			ImageView thumbnail = null;
			public PhotoViewHolder(View itemView, int itemSize, ItemClickListener itemClickListener) {
				super(itemView);
				clickListener = itemClickListener;
				itemView.setOnClickListener(this);
				// The context menu is attached only when at least one action is enabled; the
				// braced block below runs in every case.
				if (canSetWallpaper || canShare)
					itemView.setOnCreateContextMenuListener(this);
				{
					thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
					if (thumbnail != null) {
						// Makes each thumbnail a square of the cell width computed in onCreate.
						android.widget.LinearLayout.LayoutParams lp =
								new android.widget.LinearLayout.LayoutParams(itemSize, itemSize);
						thumbnail.setLayoutParams(lp);
					}
				}
			}

			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					// getAdapterPosition can return -1 while the item is being removed or rebound;
					// that value is passed on unchanged.
					int pos = getAdapterPosition();
					clickListener.onItemClick(pos);
				}
			}

			@Override
			public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes the menu item id and the group id selects the action in
				// onContextItemSelected.
				int index = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (canSetWallpaper)
					menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
				if (canShare)
					menu.add(3, index, 0, R.string.photo_context_menu_share);
			}
		}
	}

}
