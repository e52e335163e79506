/*
 * Shows a set of bundled asset photos full screen in a swipeable ViewPager, with one
 * PhotoViewerFragment per entry of the photo file array and titles and captions taken from
 * parallel arrays. The options and context menus toggle captions, share the current photo through
 * a chooser, or set it as wallpaper. A wallpaper request first goes through
 * ensureStoragePermission, then setWallpaperAt copies the asset into the public Pictures folder,
 * resolves a MediaStore content URI and offers a "set as" chooser, falling back to
 * WallpaperManager. The wallpaperPending flag is shared with a WALLPAPER_CHANGED receiver that is
 * registered in onCreate and unregistered in onDestroy. The captionsVisible flag survives instance
 * state and is pushed to live fragments on page events.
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
import android.view.MenuInflater;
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

public class Gallery170257_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int pendingPosition = -1;
    private boolean restorePositionEnabled = true;
    /**
     * Read once when the activity object is constructed; it gates the wallpaper menu items and
     * setWallpaperAt.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Final so that the same receiver instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before a direct WallpaperManager.setStream call and cleared on failure or by
     * the receiver, so the success toast appears only for changes this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts equal to captionsEnabled, then onCreate or onRestoreInstanceState overwrite it; every
     * new fragment receives this value and the captions menu item toggles it.
     */
    private boolean captionsVisible = this.captionsEnabled;
    /**
     * Null until onCreate creates it; the same loader is handed to every fragment the adapter
     * builds.
     */
    private BitmapLoader bitmapLoader = null;

	/**
	 * Builds page fragments on demand and keeps a weak reference per position, so the activity can
	 * reach live fragments without keeping destroyed ones alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Entries are cleared on destroy but never removed, so a found reference can still hold
		 * null; callers must check both the entry and its referent.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs;

		public PhotoPagerAdapter(FragmentManager manager) {
			super(manager);
			fragmentRefs = new HashMap<>();
		}

		@Override
		public final Fragment getItem(int position) {
			// The three arrays are read on every call and indexed by the same position, so titles
			// and captions need at least as many entries as files; page 3 needs a fourth title and
			// a fourth caption.
			Resources resources = getResources();
			if (resources != null) {
				String[] files = resources.getStringArray(R.array.Gallery170257_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery170257_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery170257_photo_captions);

				if (files != null && titles != null && captions != null) {
					// Uses the same folder prefix as getPhotoPath, so the page shows the same
					// asset that sharing and wallpaper use.
					return PhotoViewerFragment.newInstance("Gallery170257/gallery_843920_702461_170257/" + files[position], titles[position], captions[position], captionsVisible, bitmapLoader);
				}
			}
			return null;
		}

		@Override
		public final int getCount() {
			String[] files = getResources().getStringArray(R.array.Gallery170257_photo_files);
			// Only the file array decides the page count.
			return files.length;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clears the weak reference once the superclass has removed the fragment, so the
			// captions loop cannot reach a destroyed page; the map key stays.
			WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already added for this position, or calls
			// getItem to make one; updateFragmentAt relies on this to fetch the current fragment.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				// The cast holds because getItem only ever returns PhotoViewerFragment instances.
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				// Replaces any earlier reference for this position with the newest instance.
				this.fragmentRefs.put(position, new WeakReference<>(fragment));
			}
			return object;
		}
	}
	
    private Uri saveImageToGallery(int index, boolean isWallpaper) {
        String imageFile = this.getPhotoPath(index);
        Uri assetImageUri = null;
        File dstImageFile = null;
        if (imageFile != "" && (assetImageUri = Uri.parse(imageFile)) != null) {
            String basename;
            String extension;
            basename = assetImageUri.getLastPathSegment();

            // Reset so that the method returns only the destination URI, never the asset URI; if
            // no destination can be built, the result is null.
            assetImageUri = null;
            // The extension keeps its dot, so "a.png" gives ".png".
            extension = basename.substring(basename.lastIndexOf("."));
            if (isWallpaper) {
                if (basename != null && !"".equals(basename)) {
                    extension = basename.substring(basename.lastIndexOf("."));
                    basename = "wallpaper";
                } else {
                    basename = "wallpaper";
                    extension = ".jpg";
                }
            } else if (basename == null || "".equals(basename)) {
                basename = "image";
                extension = ".jpg";
            }
            // From API 8 the platform's public Pictures directory is used; older versions build
            // the same path by hand under external storage.
            File photoDir = Build.VERSION.SDK_INT >= 8 ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Naruto Wallpaper Full Figure");
            if (!photoDir.exists()) {
                // The folder must exist before uniqueFilePath checks names in it and the copy
                // writes into it.
                photoDir.mkdirs();
            }
            String media_storage_path = photoDir.getAbsolutePath();
            if (media_storage_path != null) {
                media_storage_path = Gallery170257_Content.uniqueFilePath(media_storage_path, basename, extension);
            }
            if (media_storage_path != null && (assetImageUri = Uri.parse(media_storage_path)) != null) {
                dstImageFile = new File(assetImageUri.getPath());
            }
            if (dstImageFile != null) {
                try {
                    // AssetManager.openFd works only for assets stored uncompressed; otherwise it
                    // throws an IOException, which is caught below while the destination URI is
                    // still returned.
                    AssetFileDescriptor src = this.getResources().getAssets().openFd(imageFile);
                    Gallery170257_Content.copyAssetToFile(src, dstImageFile);
                    // The scan broadcast runs asynchronously, so setWallpaperAt may not find the
                    // new file in MediaStore yet and then inserts a row itself.
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", assetImageUri);
                    this.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return assetImageUri;
    }

    private static String uniqueFilePath(String folder, String name, String ext) {
        int idx = 0;
        String fileName = name + ext;
        File file = new File(folder, fileName);
        while (file.exists()) {
            fileName = name + ++idx + ext;
            file = new File(folder, fileName);
        }
        return "file://" + folder + File.separator + fileName;
    }

    /**
     * Set to 2 on every ensureStoragePermission call; onRequestPermissionsResult compares against
     * the literal 2, so the two values must stay equal.
     */
    private int permissionRequestCode;

    /**
     * If write permission is already granted, it sets the current page as wallpaper at once;
     * otherwise it requests permission, showing a rationale dialog first when the system asks for
     * one, and the answer arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button but the positive one dismisses the dialog without requesting
                        // permission.
                        if (which != DialogInterface.BUTTON_POSITIVE) return;
                        ActivityCompat.requestPermissions(Gallery170257_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery170257_Content.this.permissionRequestCode);
                    }
                };
                // Both buttons share one listener; the negative button only dismisses, because of
                // the check inside onClick.
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.setWallpaperAt(this.viewPager.getCurrentItem());
        }
    }

    /**
     * The bounds check lets callers pass a position past the end: with 5 pages, scrolling on page
     * 4 asks for page 5, which is ignored.
     */
    private void updateFragmentAt(int position, boolean captionVisible, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            // instantiateItem returns the existing fragment or creates and adds one, so this call
            // may build a page that is not yet attached.
            PhotoViewerFragment photoFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, position);
            if (photoFragment != null) {
                photoFragment.setCaptionsVisible(captionVisible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1; both streams are
     * closed in finally, and errors are logged and rethrown so the caller's catch sees them.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            while (true) {
                int itemsRead;
                if ((itemsRead = in.read(buf)) == -1) {
                    break;
                }
                // Writes only the bytes just read, since the last chunk is usually shorter than
                // the buffer.
                out.write(buf, 0, itemsRead);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
            	e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Wraps an ACTION_SEND intent whose stream is a content URI for the asset path into a chooser;
     * returns null when sharing is off or the position has no file.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
	        Intent finalIntent;
	    	if (shareEnabled) {
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        // The MIME type is fixed to image/jpeg whatever the asset's extension.
		        intent.setType("image/jpeg");
		
		        String photoPath = getPhotoPath(position);
		
		        if (photoPath != "") {
		        	// The URI is the provider authority followed by the asset-relative path from
		        	// getPhotoPath.
		        	intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + photoPath));
		            finalIntent = intent;
		        } else {
		        	finalIntent = null;
		        }
	    	} else {
	    		finalIntent = null;
	    	}
	    	
	        if (finalIntent != null) {
	        	return Intent.createChooser(finalIntent, getString(R.string.share_using));
	        }
        }
        return null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    /**
     * Returns the asset-relative path for a position, or an empty string when the position is out
     * of range or its array entry is blank; callers test for that empty string before using the
     * path.
     */
    private String getPhotoPath(int position) {
    	String[] photoPaths = getResources().getStringArray(R.array.Gallery170257_photo_files);
        if (position >= 0 && position < photoPaths.length && !"".equals(photoPaths[position])) {
        	return "Gallery170257/gallery_843920_702461_170257/" + photoPaths[position];
        } else {
        	return "";
        }
    }

    /**
     * Copies the asset out through saveImageToGallery, finds its MediaStore row by file path or
     * inserts one, and launches an ATTACH_DATA "set as" chooser. If no activity can handle it, it
     * uses WallpaperHelper's fallback or writes the asset straight to WallpaperManager. The outer
     * else branch always uses the direct write.
     */
    private void setWallpaperAt(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperHelper.isSupported()) {
            	if (wallpaperEnabled) {
                	String photoPath = getPhotoPath(position);
                	if (photoPath != "") {
		                // wallpaperEnabled is true on this path, so the copy is saved under the
		                // "wallpaper" base name.
		                Uri placedImageUri = saveImageToGallery(position, wallpaperEnabled);
		
		                File placedImageFile = new File(placedImageUri.getPath());
		                String filePath = placedImageFile.getAbsolutePath();
		
		                Uri contentUri = null;
		                // The DATA column holds the absolute file path, so an existing row for an
		                // earlier copy is reused instead of inserted again.
		                Cursor cursor = getContentResolver().query(
		                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                        new String[] { MediaStore.Images.Media._ID },
		                        MediaStore.Images.Media.DATA + "=? ",
		                        new String[] { filePath }, null);
		
		                if (cursor != null && cursor.moveToFirst()) {
		                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
		                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		                    contentUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
		                } else {
		                    // A row is inserted only if the copy really exists on disk; otherwise
		                    // contentUri stays null and nothing is launched.
		                    if (placedImageFile.exists()) {
		                        ContentValues values = new ContentValues();
		                        values.put(MediaStore.Images.Media.DATA, filePath);
		                        contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		                    }
		                }
		                // The cursor is closed whether or not a row was found.
		                if (cursor != null) {
		                	cursor.close();
		                }
		                if (contentUri != null) {
		                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		                    intent.setDataAndType(contentUri, "image/*");
		                    intent.putExtra("mimeType", "image/*");
		                    // The grant flags let the app chosen in the chooser open the content
		                    // URI.
		                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		                    Intent finalIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
		                    finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                    getActivityTitleForAnalytics();
		                    
		                    try {
		                    	startActivity(finalIntent);
		                    } catch (ActivityNotFoundException e) {
		                    	if (WallpaperHelper.hasFallback()) {
		                    		WallpaperHelper.openFallback(this);
		                    	} else {
		                    		// no "set as" handler: set the wallpaper directly from the asset
		                    		try {
		                    			if (photoPath != "") {
		                    				try {
		                    					// Set before setStream so that the WALLPAPER_CHANGED
		                    					// broadcast that follows shows the success toast.
		                    					wallpaperPending = true;
		                    					InputStream is = getResources().getAssets().open(photoPath);
		                    					WallpaperManager wm = WallpaperManager.getInstance(this);
		                    					try {
		                    						wm.setStream(is);
		                    					} finally {
		                    						is.close();
		                    					}
		                    					getActivityTitleForAnalytics();
		                    				}
		                    				catch (IOException e2) {
		                    					// Cleared on failure so that a later, unrelated
		                    					// wallpaper change does not show the success toast.
		                    					wallpaperPending = false;
		                    					Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
		                    					toast.show();
		                    				}
		                    			}
		                    		} catch (NullPointerException e2) {
		                    			// ignored
		                    		}
		                    	}
		                    }
		                }
                	}
            	}
            	
            } else {
            	// Sets the wallpaper directly from the asset stream without copying it first.
            	String photoPath = getPhotoPath(position);
            	if (photoPath != "") {
	                try {
	                    wallpaperPending = true;
	                    InputStream is = getResources().getAssets().open(photoPath);
	                    WallpaperManager wm = WallpaperManager.getInstance(this);
	                    try {
	                    	wm.setStream(is);
	                    } finally {
	                    	is.close();
	                    }
	                    getActivityTitleForAnalytics();
	                }
	                catch (IOException e) {
	                    wallpaperPending = false;
	                    Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
	                    toast.show();
	                }
            	}
            }
        }
    }

    /**
     * Shows the success toast only while wallpaperPending is set and then clears it, so each
     * direct wallpaper write yields at most one toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

    	@Override
    	public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();
                wallpaperPending = false;
            }
        }
    }

	@Override
	public final void onPageScrollStateChanged(int state) {}

	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		// During a swipe the left page is position and the incoming right page is position+1, so
		// both get the current caption state.
		updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		viewPager.activeView = null;
		updateFragmentAt(position, captionsVisible, false);
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery170257_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	   @Override
	    public String[] getParentClassNamesArray() {
	        return getResources().getStringArray(R.array.activity_000_classes);
	    }
	    @Override
	    protected boolean isDetailActivity() {
	        return true;
	    }
    	
	@Override
	protected int getDetailOverridesResId() {
		int overridesId = super.getDetailOverridesResId();
        // Maps the unpinned style variants to their pinned counterparts and passes any other style
        // through unchanged.
        if (overridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
        	return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesId == R.style.DetailOverrides_UnpinnedNoImage) {
        	return R.style.DetailOverrides_PinnedNoImage;
        } else {
        	return overridesId;
        }
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery170257_activity_title);
        
        // After a restart the saved "CaptionState" is used, defaulting to true if the key is
        // missing; a fresh start uses captionsEnabled.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        bitmapLoader = BitmapLoader.create(this);

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter iFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperReceiver, iFilter);

        // The adapter field is set before setAdapter and before the listener is attached, so page
        // callbacks never see it null.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // The 16 dp margin is converted to pixels. At density 2.0 this gives 32 px.
        viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (restorePositionEnabled) {
	        // restore current active item from intent
	        int positionIndex = -1;
	        Intent intent = getIntent();
	        Bundle extras = intent.getExtras();
	        if (extras != null) {
	            // The launching intent may carry "index_position" to open a given page; -1 means
	            // it is absent and the pager stays on page 0.
	            positionIndex = extras.getInt("index_position", positionIndex);
	        }
	        if (positionIndex != -1) {
	            // activate pager
	            viewPager.setCurrentItem(positionIndex, false);
	        }
        }

        
        // Load an ad for this page
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
        	// The context menu uses group ids, 1 for wallpaper and 3 for share, and
        	// onContextItemSelected switches on those ids, not on item ids.
        	menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        
        if (shareEnabled) {
        	menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
        
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	final int position = viewPager.getCurrentItem();
    	if (position == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
    	switch (item.getGroupId()) {
            // Case 1 falls through to case 2's return, so the wallpaper item is consumed even when
            // wallpaper is disabled.
            case 1: {
                if (wallpaperEnabled) {
                    ensureStoragePermission();
                }
            }
            // fall through
            case 2: {
                return true;
            }
            case 3: {
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null) {
                    	startActivity(shareIntent);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
        	// Reads the same "CaptionState" key that onCreate reads, so both give the same value.
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    	}
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (savedInstanceState != null) {
            // Save the user's current caption state
        	savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
    
    @Override
    protected void onStart() {        
        super.onStart();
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	// Loads an ad into the same content slot that onCreate uses.
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Inflated items for disabled features are removed; the share item is added in code
            // with the R.id.share id that onOptionsItemSelected handles.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.captions: {
            	// The current page animates its change; other live fragments held in fragmentRefs
            	// switch without animation, and pages built later get the new value through
            	// getItem.
            	captionsVisible = !captionsVisible;
                int pos = this.viewPager.getCurrentItem();
                updateFragmentAt(pos, captionsVisible, true);
                int i = 0;
                while (i < this.pagerAdapter.getCount()) {
                    Fragment cached = null;
                    // Weak references may already be cleared, so both the map entry and its
                    // referent are null-checked.
                    WeakReference<Fragment> fragmentRef = this.pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        cached = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != pos && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                    ++i;
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                ensureStoragePermission();
                return true;
            }
            case R.id.share: {
                int index = this.viewPager.getCurrentItem();
                // Shares whichever page is current when the item is tapped.
                startActivity(createShareIntent(index));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches permissionRequestCode; on a grant, the wallpaper is set for the page that is
        // current when the result arrives.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperAt(this.viewPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
