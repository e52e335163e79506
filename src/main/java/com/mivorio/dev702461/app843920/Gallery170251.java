/*
 * Shows a grid of bundled image assets, and lets the user open one, set it as wallpaper or share
 * it. onCreate sizes the cells from the display and builds PhotoAdapter, which loads thumbnails
 * and reports taps and context menus back through PhotoClickListener. A context-menu item carries
 * the grid position as its item id and the action as its group id. A wallpaper request first
 * obtains storage write permission, keeping the position in pendingPosition so
 * onRequestPermissionsResult can resume it. setAsWallpaper then either streams the asset into
 * WallpaperManager or copies it to Pictures and offers a "set as" chooser. wallpaperSetPending
 * links a direct write to the success toast shown by WallpaperReceiver.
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

public class Gallery170251 extends MivorioActivity implements PhotoClickListener {

	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it once through ThemeResolver.
	 */
	int themeId = -1;
	private int selectedIndex = -1;
	/**
	 * True only from the start of a direct WallpaperManager write until the wallpaper-changed
	 * broadcast or an IOException, so the receiver toasts only for writes started here.
	 */
	private boolean wallpaperSetPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	/**
	 * Read once when the class loads; it gates the wallpaper menu item, whether holders attach a
	 * context-menu listener, and setAsWallpaper itself.
	 */
	private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	
	/**
	 * Never reassigned in this class; it gates the share menu item and the share branch of
	 * onContextItemSelected.
	 */
	private static boolean shareEnabled = true;
	
	/**
	 * Both values are computed from the display in onCreate, and the adapter receives itemSize as
	 * the square thumbnail edge in pixels.
	 */
	private int itemSize = 0; 
	private int spanCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a plain vertical
	 * list. It is not changed anywhere in this class.
	 */
	private int layoutMode = 1;
	/**
	 * Set to 2 before the rationale dialog asks for permission, so its result lands in the case 2
	 * branch of onRequestPermissionsResult.
	 */
	int permissionRequestCode;
	/**
	 * Carries the tapped position across the asynchronous permission request until the grant
	 * arrives.
	 */
	private int pendingPosition;


	// Copies the asset to the public pictures folder and returns the file URI of the copy.
    private Uri copyAssetToPictures(int position, boolean isWallpaper) {
    	String assetPath = getAssetPath(position);
    	if(assetPath == "") {
    		return null;
    	}

    	String baseName = null;
    	String suffix = null;
    	Uri sourceUri = Uri.parse(assetPath);
    	if(sourceUri == null) {
    		return null;
    	}
        String assetFileName = sourceUri.getLastPathSegment();
        // The suffix runs from the last dot to the end, so a segment "photo.jpg" gives ".jpg".
        suffix = assetFileName.substring(assetFileName.lastIndexOf("."));
        // A wallpaper copy uses the fixed base "wallpaper", so repeated copies become
        // wallpaper.jpg, wallpaper1.jpg and so on. The other branch keeps the full name as the
        // base, so photo.jpg becomes photo.jpg.jpg.
        if(isWallpaper) {
        	if(assetFileName != null && !"".equals(assetFileName)) {
	            baseName = "wallpaper";
	            suffix = assetFileName.substring(assetFileName.lastIndexOf("."));	        	
	        } else {
	        	// If we didn't find a suitable name, punt.
	        	baseName = "wallpaper";
	        	suffix = ".jpg";
	        }
        } else {
	        if(assetFileName != null && !"".equals(assetFileName)) {
	            baseName = assetFileName;
	        } else {
	        	// If we didn't find a suitable name, punt.
	        	baseName = "image";
	        	suffix = ".jpg";
	        }
        }
        File destinationDirectory;
        // getExternalStoragePublicDirectory exists from API 8 on; older builds build the Pictures
        // path by hand from the storage root. Both branches end in the same fixed subfolder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
        		File.separator + "Naruto Wallpaper Full Figure");
        } else {
        	destinationDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure"); 
        }
        // Creates the subfolder and any missing parents before uniqueFileUri probes it for free
        // names.
        if(!destinationDirectory.exists()) {
        	destinationDirectory.mkdirs();
        }
        String localPathString = destinationDirectory.getAbsolutePath();
        String parent = null;
        if(localPathString != null) {
        	parent = uniqueFileUri(localPathString, baseName, suffix);
        }
        Uri localUri = null;
        File localFile = null;
        if(parent != null) {
        	localUri = Uri.parse(parent);
        	if(localUri != null) {
        		localFile = new File(localUri.getPath());
        	}
        }

		if (localFile != null) {
			// We have a useful location URI.
			try {
				AssetFileDescriptor afd = getResources().getAssets().openFd(
						assetPath);
				copyStream(afd, localFile);
				// Asks the media scanner to index the new file, so it can appear in galleries and
				// in the MediaStore lookup done by setAsWallpaper.
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));
				return localUri;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return localUri;
    }

    private static String uniqueFileUri(String path, String base, String suffix) {
    	int uniqueInt = 0;
    	String uniqueBase = base + suffix;
    	File uniqueFile = new File(path, uniqueBase);
    	while(uniqueFile.exists()) {
    		uniqueInt++;
    		uniqueBase = base + uniqueInt + suffix;
    		uniqueFile = new File(path, uniqueBase);
    	}
    	return "file://" + path + File.separator + uniqueBase;
    }
    
    /**
     * Copies in 8192-byte chunks until read returns -1 at end of stream. Read and write errors are
     * printed and rethrown so the caller sees them, and both streams are closed in the finally
     * block.
     */
    private static void copyStream(AssetFileDescriptor afd, File to) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] readBuffer = new byte[8192];
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(to));

            int read;
            while((read = is.read(readBuffer)) != -1) {
                os.write(readBuffer, 0, read);
            }
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(is != null) {
                    is.close();
                }
                if(os != null) {
                    os.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    /**
     * Maps a grid position to an asset path in the photo_files array under the gallery's asset
     * folder. An empty entry yields "", which the callers treat as no image. Positions come from
     * the adapter, which counts photo_index_files, so this array needs at least as many entries.
     */
    private String getAssetPath(int position) {
    	String assetPath = "";
    	Resources resources = getResources();
    	int arrayResId = R.array.Gallery170251_photo_files;
        String[] photoFiles = resources.getStringArray(arrayResId);
        if(!"".equals(photoFiles[position])) {
        	assetPath = "Gallery170251/gallery_843920_702461_170251/" + photoFiles[position];
        }
        return assetPath;
    }

    /**
     * When the build is older than Gingerbread and WallpaperHelper reports no support, the asset
     * is streamed straight into WallpaperManager. Otherwise it is copied to Pictures, given a
     * MediaStore content URI and offered to a "set as" chooser. The early return means the else-if
     * test is always true when reached.
     */
    private void setAsWallpaper(int position) {
    	if(!wallpaperEnabled) {
    		return;
    	}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isSupported()) {
    		// Deprecated legacy wallpaper code path.
			String assetPath = getAssetPath(position);
        	if(assetPath != "") {
            	// If we're setting rather than viewing wall paper, use the very old code path.
            	try {
            		// The flag is set before the write so the broadcast that follows finds it, and
            		// it is reset on IOException so a later unrelated wallpaper change shows no
            		// toast.
            		wallpaperSetPending = true;
            		InputStream stream = getResources().getAssets().open(assetPath);
            		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            		try {
            			wallpaperManager.setStream(stream);
            		} finally {
            			stream.close();
            		}
            		getActivityTitleForAnalytics();
            	} catch (IOException e) {
            		wallpaperSetPending = false;
            		Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            	}
        	} 
    	} else if(wallpaperEnabled) {
			String assetPath = getAssetPath(position);
        	if(assetPath != "") {
    			// Newer wallpaper code path.
        		Uri contentUri = copyAssetToPictures(position, wallpaperEnabled);
    	    	File f = new File(contentUri.getPath());

    			String mediaPath = f.getAbsolutePath();
    	    	// Looks for an existing MediaStore row whose DATA column equals the copied file's
    	    	// path. If one exists, its _ID builds the content URI, for example id 42 gives
    	    	// .../images/media/42.
    	    	Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
    		    		    new String[] {mediaPath}, null);
    	    	if(cursor != null && cursor.moveToFirst()) {
        	    	int imageColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        	    	int imageId = cursor.getInt(imageColumnIndex);
    		        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
    	    	} else if(f.exists()) {
    	    		ContentValues values = new ContentValues();
    	    		values.put(MediaStore.Images.Media.DATA, mediaPath);
    	    		contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    	    	} else {
    	    		contentUri = null;
    	    	}
    	    	if (cursor != null) {
    	    		cursor.close();
    	    	}

    	    	if(contentUri != null) {
    		    	// ACTION_ATTACH_DATA with an image type reaches apps that offer "set as", and
    		    	// the grant flags let the chosen app open the content URI.
    		    	Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            		intent.setDataAndType(contentUri, "image/*");
            		intent.putExtra("mimeType", "image/*");
            		
            		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            		
            		Intent chooserIntent = Intent.createChooser(intent,
            				getString(R.string.set_as_chooser_title));
            		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		getActivityTitleForAnalytics();
            		try {
            			startActivity(chooserIntent);
            		} catch  (ActivityNotFoundException e) {
            			if(WallpaperHelper.hasFallback()) {
            				WallpaperHelper.openFallback(this);
            			} else {
            				// try the old way.
            				try {
            			    	if(assetPath != "") {
            			        	// If we're setting rather than viewing wall paper, use the very old code path.
            			        	try {
            			        		wallpaperSetPending = true;
            			        		InputStream stream = getResources().getAssets().open(assetPath);
            			        		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            			        		try {
            			        			wallpaperManager.setStream(stream);
            			        		} finally {
            			        			stream.close();
            			        		}
            			        		getActivityTitleForAnalytics();
            			        	} catch (IOException e2) {
            			        		wallpaperSetPending = false;
            			        		Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            			        	}
            			    	}
            				} catch(java.lang.NullPointerException npe) {
            					// Ignored; the wallpaper is simply not set.
            				}
            		
            			}
            		}
			    }
    		} 
    	}
    }
    
	@Override
	public void openPhotoDetail(int position) {
		// Launch the content activity for the selected photo.
		try {
			// The detail activity is found by name at run time; if the class is absent the tap
			// does nothing. CLEAR_TOP reuses an existing instance in the task by clearing the
			// activities above it, and "index_position" carries the grid position.
			Class<?> klass = Class.forName("com.mivorio.dev702461.app843920.Gallery170251_Content");
			Intent contentIntent = new Intent(this, klass);
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	        contentIntent.putExtra("index_position", position);
			ActivityLauncher.launch(this, contentIntent);
		} catch (ClassNotFoundException e1) {
			
		}
	}

	PhotoAdapter adapter;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	@Override
	protected boolean isParentReachable() {
		boolean isAllowed = parentChecker.isReachable(this, "material");
		return isAllowed;
	}
	// Return an array of fully qualified activity class names for proposed parent activities.
	@Override
	public String[] getParentClassNamesArray() {
        Resources resources = getResources();
		int arrayResId = R.array.activity_000_classes;
        String[] parents = resources.getStringArray(arrayResId);
		return parents;
	}
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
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
        return getString(R.string.Gallery170251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Navigate the context menu. 
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent = null;
        switch (item.getGroupId())
        {
            // With wallpaper disabled, control falls through into case 2, which consumes the
            // event.
            case 1: // Wallpaper
            	if(wallpaperEnabled) {
                    this.permissionRequestCode = 2;
                    this.pendingPosition = position;
                    
                    {
                    	// If we don't have permission, get permission.
						if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // This returns true after an earlier denial, so the rationale dialog
                            // is shown before the permission request is made again.
                            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String permissionRationale = getString(R.string.file_save_permission_request);
                                
								DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
											// -1 is DialogInterface.BUTTON_POSITIVE; Cancel does
											// nothing, so the wallpaper stays unset.
											switch (which) {case -1:
													ActivityCompat.requestPermissions(Gallery170251.this,
														new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
														Gallery170251.this.permissionRequestCode);
														break;}
									}
									
								};
                                
								new android.support.v7.app.AlertDialog.Builder(this)
									.setMessage(permissionRationale)
									.setPositiveButton(android.R.string.ok, callback)
									.setNegativeButton(android.R.string.cancel, callback)
									.create()
									.show();
                            } else {
                                // The literal 2 matches permissionRequestCode and the case handled
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);    
                            }
                            // The event is consumed now; the wallpaper is set later from
                            // onRequestPermissionsResult using pendingPosition.
                            return true;
                        } else {
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    
                    return true;
                }
            case 2: // Not handled.
                return true; 

            case 3: // Share
                if(shareEnabled) {
                	shareIntent = null;
                	if(shareEnabled) {
        		    	shareIntent = new Intent(Intent.ACTION_SEND);
	                	shareIntent.setType("image/jpeg");
	                	String assetPath = getAssetPath(position);
	                	if(assetPath != "") {
	                		// The asset is shared without copying, through a content URI under the
	                		// app's FileAssetProvider authority with the asset path appended. The
	                		// declared type is image/jpeg whatever the extension.
	                		Uri uri = Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + assetPath);
	                    	shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	                		// Wrapping the intent in a chooser asks the user to pick a target on
	                		// each share.
	                		shareIntent = Intent
		                    	.createChooser(
		                    			shareIntent,
		                    			getString(R.string.share_using));
	                		
	                	} else {
	                		shareIntent = null;
	                	}
                	}
                	if(shareIntent != null) {
                		startActivity(shareIntent);
                	}
                	return true;
                } else {
                	// Feature disabled; the event is still consumed.
                	return true;
                }
        }
        // Groups other than 1, 2 and 3 fall back to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Listen for wallpaper changes so a pending wallpaper set can be confirmed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);
        
        if(themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        final int titleId = R.string.Gallery170251_activity_title;
        setToolbarTitle(titleId);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (this.recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
    		
            // Try to get a grid that makes sense given the size of the screen.
            this.itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
    		this.spanCount = (display.getWidth() / this.itemSize);
    		if(this.spanCount < (double)display.getWidth() / (double)this.itemSize) {
    			this.spanCount++;
    		}
    		this.itemSize = display.getWidth() / this.spanCount;

    		// Adapter changes will not resize the RecyclerView itself, which lets it skip some
    		// layout passes.
    		this.recyclerView.setHasFixedSize(true);

            // if this is using gridview layout, define gridview layout manager
            switch (this.layoutMode) {
            case 0:
            	this.layoutManager = new LinearLayoutManager(this);
                break;
            case 1:
            	this.layoutManager= new GridLayoutManager(this, this.spanCount);
                break;
            default:
            	this.layoutManager = new LinearLayoutManager(this);
                break;
            }

    		this.recyclerView.setLayoutManager(this.layoutManager);
    		// The activity acts as the click listener, so holder taps reach openPhotoDetail.
    		this.adapter = new PhotoAdapter(this, itemSize, this);
            if(layoutMode == 1) {
        		// Spacing is added only in grid mode, matching the GridLayoutManager chosen above.
        		this.recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
    		this.recyclerView.setAdapter(this.adapter);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public void onDelayedAdLoad() {	
		super.onDelayedAdLoad();
		// Loads an ad into the same layout used in onCreate once the base class signals a delayed
		// load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void setContentView() {
		final int layout = R.layout.photo_index_main;
		setContentView(layout);
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
        // Only code 2 (the wallpaper request) is handled here, and only grantResults[0] is checked
        // because a single permission was asked for. Other codes go to the superclass.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(this.pendingPosition);
                }
                break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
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
     * Non-static, so it can read and clear the activity's flag. It receives every
     * wallpaper-changed broadcast but shows a toast only while a write from this activity is
     * pending.
     */
    private final class WallpaperReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( wallpaperSetPending )
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }


	/**
	 * The item count and thumbnail names come from photo_index_files, not the photo_files array
	 * that getAssetPath uses. Both arrays share the same asset folder prefix.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {

	    public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

	        private PhotoClickListener clickListener = null;

	        ImageView thumbnail = null;

			public PhotoViewHolder(View view, int itemSize, PhotoClickListener onClickListener) {
	            super(view);
	            this.clickListener = onClickListener;
	            view.setOnClickListener(this);
                // Without either action enabled, no context-menu listener is attached, so a long
                // press does nothing.
                if(Gallery170251.wallpaperEnabled || Gallery170251.shareEnabled) {
    	            view.setOnCreateContextMenuListener(this);
                }
	            this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				if (this.thumbnail != null) {
	            	// Forces a square thumbnail of the computed item size.
	            	this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
				}
			}

			@Override
			public void onClick(View v) {
				if (this.clickListener != null) {
	                // getAdapterPosition can return -1 while an update is pending; the value is
	                // passed through unchanged.
	                final int position = getAdapterPosition();
	                this.clickListener.openPhotoDetail(position);
	            }

			}
	        @Override
	        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo)
	        {
                // The position becomes the item id and the group id selects the action (1
                // wallpaper, 3 share), which is how onContextItemSelected decodes them.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
        
                if(Gallery170251.wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery170251.shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
	            }
	        }

	    }

	    private final LayoutInflater inflater;
	    private BitmapLoader imageLoader = null;
	    private PhotoClickListener listener;
	    Resources resources;
	    int arrayResId = R.array.Gallery170251_photo_index_files;
		String[] photoFiles;
		private int itemSize;

		public PhotoAdapter(Context context, int itemSize, PhotoClickListener photoClickListener) {
			this.inflater = LayoutInflater.from(context);
			this.imageLoader = BitmapLoader.create(context);
			this.resources = context.getResources();
			this.photoFiles = resources.getStringArray(arrayResId);
			this.itemSize = itemSize;
			this.listener = photoClickListener;
		}

		@Override
		public int getItemCount() {
			return this.photoFiles.length;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			PhotoViewHolder thumbnailHolder = (PhotoViewHolder) holder;
			if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
				String assetPath = "Gallery170251/gallery_843920_702461_170251/" + photoFiles[position];
				final ImageLoadCallback callback = new ImageLoadCallback(
						thumbnailHolder.thumbnail, assetPath);
				// The tag records which asset the view expects while a load is pending, and it is
				// cleared when load returns a drawable right away.
				thumbnailHolder.thumbnail.setTag(assetPath);
				BitmapDrawable thumbnail = this.imageLoader
						.load(assetPath, callback);
				if (thumbnail != null) {
					thumbnailHolder.thumbnail.setImageDrawable(thumbnail);
					thumbnailHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // The view is inflated from the parent's context rather than the stored inflater
            // field.
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.index_grid_entry, parent, false);
				PhotoViewHolder holder = new PhotoViewHolder(view, this.itemSize, listener);
			return holder;
		}

	}

}
