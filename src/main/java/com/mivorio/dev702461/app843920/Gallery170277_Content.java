/*
 * Shows a swipeable pager of photos bundled as assets, with each page a PhotoViewerFragment built
 * from three parallel string-array resources holding file names, titles and captions. onCreate
 * wires the adapter, the page-change listener and a wallpaper-changed receiver, then jumps to the
 * page named by the launching intent's "index_position" extra. A shared captionsShown flag, kept
 * across instance state, is pushed into live fragments as pages scroll and whenever the captions
 * menu item toggles it. The menus offer sharing through a content URI and setting the wallpaper,
 * which first checks storage write permission and then either streams the asset to
 * WallpaperManager or exports it to the public Pictures folder and offers a media-store URI to an
 * attach-data chooser.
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

/*
 * A gallery of photos.
 */
public class Gallery170277_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Receives the system wallpaper-changed broadcast but toasts only while wallpaperPending is
	 * set, so wallpaper changes made outside this activity stay silent; clearing the flag limits
	 * each set request to one toast.
	 */
	final private class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	if (wallpaperPending) {
        		Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            	wallpaperPending = false;
        	}
        }
	}
	
    @Override
	public void onPageSelected(int position) {
    	// Drops the pager's activeView reference before the newly selected page's caption state is
    	// synced.
    	pager.activeView = null;
    	updateFragmentCaption(position, captionsShown, false);
	}
	   
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		 // During a swipe, position is the left page and position + 1 the page sliding in, so both
		 // match the current caption state; on the last page position + 1 equals the count and the
		 // range check in updateFragmentCaption skips it.
		 updateFragmentCaption(position, captionsShown, false);
		 updateFragmentCaption(position + 1, captionsShown, false);
	}
		
	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing
	}
		    
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	int lastPosition = -1;
	/**
	 * Gates whether onCreate honours the "index_position" extra from the launching intent.
	 */
	private boolean restoreIndexEnabled = true;
	/**
	 * Read once per instance from FeatureFlags; it decides whether the wallpaper entries appear in
	 * both menus and whether setAsWallpaper does anything.
	 */
	private boolean wallpaperAvailable = !FeatureFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;
	/**
	 * Context menu items are told apart by group ID in onContextItemSelected; group 2 is accepted
	 * there but does nothing.
	 */
	private final static int MENU_GROUP_ID_WALLPAPER = 1;
	private final static int MENU_GROUP_ID_SHARE = 3;
	/**
	 * Field initializers run in textual order, so captionsDefault is already true here; onCreate
	 * and onRestoreInstanceState later overwrite this from saved state.
	 */
	private boolean captionsShown = captionsDefault;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a wallpaper write, cleared on a failed write or by WallpaperReceiver after
	 * the success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * checkStoragePermission always stores 2 here, the same code onRequestPermissionsResult
	 * matches to resume setting the wallpaper.
	 */
	private int permissionRequestCode;
	/**
	 * Null until onCreate creates it; every fragment built by getItem receives this instance.
	 */
	private BitmapLoader bitmapLoader = null;
				
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
	    
		
		/**
		 * Keyed by page position; weak references leave fragment lifetimes to the fragment manager
		 * while still letting the captions menu item reach fragments that are alive.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Re-reads the three arrays on every call; they are parallel, so the titles and
			// captions arrays need at least as many entries as the file-name array, whose length
			// is the page count.
			Resources resources = getResources();
			Fragment result = null;
			if (resources != null) {
				String[] filenames = 
					resources.getStringArray(R.array.Gallery170277_photo_files);
				String[] titles = 
					resources.getStringArray(R.array.Gallery170277_photo_titles);
				String[] captions = 
					resources.getStringArray(R.array.Gallery170277_photo_captions);					
	
				if (filenames == null || titles == null || captions == null) {
					result = null;
				} else {
					// Uses the same asset folder prefix as getPhotoPath, and passes the current
					// captionsShown so a newly built page matches the toggle state.
					result = PhotoViewerFragment.newInstance("Gallery170277/gallery_843920_702461_170277/" + filenames[position], 
														     titles[position], captions[position], captionsShown, bitmapLoader);
				}
			}
			return result;
		}

		@Override
		public int getCount() {
			String[] filenames = 
				getResources().getStringArray(R.array.Gallery170277_photo_files);
			
			// Only the file-name array sets the page count; titles and captions are not consulted.
			return filenames.length;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already held for this position or builds one
			// through getItem; the cast treats every page as a PhotoViewerFragment, and any older
			// reference for the slot is cleared before being replaced.
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The map entry stays after its reference is cleared, so the caption loop in
			// onOptionsItemSelected gets null from get() and skips that page.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}
	}
	
	/**
	 * Returns the asset path for a page, or "" when the index is out of range or its file name is
	 * blank; callers test for "" to give up. For example, index 0 with file name "a.jpg" yields
	 * the folder prefix followed by "a.jpg".
	 */
	private String getPhotoPath(int index) {
		final String[] photoFiles =
			getResources().getStringArray(R.array.Gallery170277_photo_files);
		String res = "";
		if (index >= 0 && index < photoFiles.length) {
			String file = photoFiles[index];
			if (!"".equals(file)) {
				res = "Gallery170277/gallery_843920_702461_170277/" + photoFiles[index];
			}
		}
		return res;
	}
	
	/**
	 * Streams the asset to the file in 8192-byte chunks; the loop stops when read returns -1 at
	 * end of stream, and only the bytes actually read are written, so a short final chunk is
	 * copied as is. IOExceptions are printed and rethrown to the caller.
	 */
	private static void copyAsset(AssetFileDescriptor sourceFd, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(sourceFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
		    }
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
		        if (in != null) in.close();
		        if (out != null) out.close();
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		throw e;
        	}
	    }
	}
		
	private static String uniqueFilePath(String dir, String baseName, String extension) {
		int n = 0;
		String filename = baseName + extension;

		File file = new File(dir, filename);

		while (file.exists()) {
			n++;
			filename = baseName + n + extension;
			file = new File(dir, filename);
		}

		return "file://" + dir + File.separator + filename;
	}
	
	/**
	 * Returns a chooser wrapping an ACTION_SEND intent, or null when sharing is off or the page
	 * has no photo path.
	 */
	private Intent createShareIntent(int position) {
		Intent result = null;
		if (shareEnabled) {
			Intent intent = null;
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);

				// Add data to the intent, the receiving app will decide what to do with it.
				intent.setType("image/jpeg");
				String path = getPhotoPath(position);
				if (path == "") {
					intent = null;
				} else {
					// The stream URI is the app's own file-asset provider authority with the asset
					// path appended, so a receiving app reads the photo through that provider
					// rather than from a file on storage.
					Uri uri =
						Uri.parse("content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + path);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
			if (intent != null) {
				result = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return result;
	}
			
	private Uri exportPhotoUri(int index, boolean isWallpaper) {
		String path = getPhotoPath(index);
		
		Uri result = null;

		if (path != "") {
			Uri assetUri = Uri.parse(path);

			if (assetUri != null) {
				String filename = assetUri.getLastPathSegment();
				String folderName = "Naruto Wallpaper Full Figure";
				String baseName = null;
				// The extension is everything from the last "." of the asset's final path segment,
				// so "a.jpg" gives ".jpg".
				String extension = filename.substring(filename.lastIndexOf("."));

				if (isWallpaper) {
					if (filename != null && ! "".equals(filename)) {
						// Wallpaper exports are always named "wallpaper" plus a counter from
						// uniqueFilePath, keeping the asset's extension.
						baseName = "wallpaper";
						extension = filename.substring(filename.lastIndexOf("."));
					} else {
						baseName = "wallpaper";
						extension = ".jpg";
					}
				} else {
					if (filename != null && ! "".equals(filename)) {
						baseName = filename;
						extension = filename.substring(filename.lastIndexOf("."));
					} else {
						baseName = "image";
						extension = ".jpg";
					}
				}
				File folder = null;
				// API 8 and later ask Environment for the public Pictures directory; older builds
				// compose the same location by hand from the storage root.
				if (Build.VERSION.SDK_INT >= 8) {
					folder = 
						new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + folderName);
				} else {
					folder = 
						new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + folderName);
				}

				if (!folder.exists()) {
					folder.mkdirs();
				}
				String folderPath = folder.getAbsolutePath();
								
				String destPath = null;
		
				if (folderPath != null) {
					destPath = uniqueFilePath(folderPath, baseName, extension);
				}
				Uri outputUri = null;
				if (destPath != null) {
					outputUri = Uri.parse(destPath);
				}
				File outputFile = null;
				if (outputUri != null) {
					outputFile = new File(outputUri.getPath());
				}
				if (outputFile != null) {
					try {
						AssetFileDescriptor assetFd = getResources().getAssets().openFd(path);
						copyAsset(assetFd, outputFile);
                        // The media-scanner broadcast asks for the new file to be indexed into
                        // MediaStore, where setAsWallpaper later looks it up by path.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
						result = outputUri;
					} catch (IOException e) {
						e.printStackTrace();
						// The destination URI is returned even when the copy fails, so callers
						// cannot assume the file exists; setAsWallpaper checks exists() before
						// inserting a media-store row.
						result = outputUri;
					}
				}
			}
		}
		return result;
	}
	
	private void setAsWallpaper(int position) {
		if (wallpaperAvailable) {
			// The direct stream route is taken only below API 9 when WallpaperHelper reports no
			// support; every other case exports the photo and goes through the chooser.
			if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isSupported()) {
				// Use stream API
				String path = getPhotoPath(position);
				if (path != "") {
					try {
						// Raised before setStream so that the wallpaper-changed broadcast
						// triggered by the write produces the success toast.
						wallpaperPending = true;
						InputStream in = getResources().getAssets().open(path);
						try {
							WallpaperManager.getInstance(this).setStream(in);
						} finally {
							in.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Try to open asset from external storage
				if (wallpaperAvailable) {
					String path = getPhotoPath(position);
					if (path != "") {
						// Inside this branch wallpaperAvailable is true, so the export is named as
						// a wallpaper file.
						Uri wallpaperUri = exportPhotoUri(position, wallpaperAvailable);
						File wallpaperFile = new File(wallpaperUri.getPath());
						
						String filePath = wallpaperFile.getAbsolutePath();
						// Looks for an existing MediaStore row whose DATA column equals the
						// exported path; a match becomes a content URI built from its _ID,
						// otherwise a row is inserted, but only if the file really exists.
						Cursor c =
							  getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
								                                                      new String[] { filePath }, null);
						Uri uri = null;
						if (c != null && c.moveToFirst()) {
					        int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
					        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					        uri = Uri.withAppendedPath(contentUri, String.valueOf(id));
					    } else {
					        if (wallpaperFile.exists()) {
					            ContentValues values = new ContentValues();
					            values.put(MediaStore.MediaColumns.DATA, filePath);
					            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					        }
					    }
						if (c != null) {
							c.close();
						}
	
						if (uri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// The read and write grants let whichever app handles the chooser open
							// the media-store content URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooser =
								Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException e) {
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.openFallback(this);
								} else {
									try {
										if (path != "") {
											try {
												wallpaperPending = true;
												InputStream in = getResources().getAssets().open(path);
												try {
													WallpaperManager.getInstance(this).setStream(in);
												} finally {
													in.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException e1) {
												// Setting the wallpaper from the stream failed as well.
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {
										// Give up silently.
									}
								}
							}
	
						}
					}
				}
			}
		}
	}
	
	/**
	 * instantiateItem returns the existing fragment for a live page or builds one; the range check
	 * keeps -1 and positions past the end from reaching the adapter.
	 */
	private void updateFragmentCaption(int position, boolean captionsShown, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = 
				(PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionsShown, animate);
			}
		}
	}
	
    /**
     * When storage write permission is already granted the wallpaper is set right away; otherwise
     * the request is made, with an explanation dialog first if Android asks for one, and
     * onRequestPermissionsResult resumes with request code 2.
     */
    private void checkStoragePermission() {
		
		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				// Both dialog buttons share this listener; only the positive button issues the
				// permission request, so cancelling simply ends the attempt.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	            	   switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
				            	ActivityCompat.requestPermissions(
				            			Gallery170277_Content.this,
				            			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				            			permissionRequestCode);
				        }
	               }};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message)
				   .setPositiveButton(android.R.string.ok, listener)    
				   .setNegativeButton(android.R.string.cancel, listener)    
				   .create().show();  
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			// Permission has already been granted
			setAsWallpaper(pager.getCurrentItem());
		}
	}
         
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Gallery170277_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Photo";
    }
    
    /**
     * Swaps each unpinned detail style from the superclass for its pinned counterpart; any other
     * style passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
    	int result = super.getDetailOverridesResId();
    	if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
    		result = R.style.DetailOverrides_PinnedWithBackgroundImage;
    	} else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
    		result = R.style.DetailOverrides_PinnedNoImage;
    	}
    	return result;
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
	protected boolean isDetailActivity() { return true; }
    
    @Override
	protected boolean isParentReachable() {
    	return parentChecker.isReachable(this, "material");
    }
    
    @Override 
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
  
    /**
     * Dispatches on the item's group ID as set in onCreateContextMenu, since all items there share
     * item ID 0; handled groups return true, unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int position = pager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_ID_WALLPAPER:
                	if (wallpaperAvailable) {
                		checkStoragePermission();
                	}
                	break;
                
                case 2:
                	break;
               
                case MENU_GROUP_ID_SHARE:
                    if (shareEnabled) {
                    	Intent share = createShareIntent(position);
                    	if (share != null) {
                    		startActivity(share);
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
    	super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Gallery170277_activity_title);
        
    	// Caption visibility comes from the saved bundle, defaulting to shown, or from
    	// captionsDefault on a fresh start.
    	captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;      
    	// Created before the adapter so getItem can hand it to every fragment.
    	bitmapLoader = BitmapLoader.create(this);
    	IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    	// Registered here and unregistered in onDestroy, so the receiver lives as long as the
    	// activity.
    	registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
    	
    	pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
       
    	pager = (PhotoViewPager)findViewById(R.id.pager);
    	// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 that is 32 px.
    	final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    	pager.setPageMargin(pageMargin);
    	pager.setAdapter(pagerAdapter);
    	pager.setOnPageChangeListener(this);
     
		if (restoreIndexEnabled) {

	    	Bundle extras = getIntent().getExtras();
	    	// With no extra the index stays -1 and the pager remains on its first page.
	    	int index = -1;
	    	
	    	if (extras != null) {
	    		index = extras.getInt("index_position", index);
	    	}
	    	
	    	if (index != -1) {
	    		pager.setCurrentItem(index, false);
	    	}
		}
	    
        // The photo_main layout must contain the contentAdLayout LinearLayout and a PhotoViewPager
        // with id pager, since both lookups in onCreate are cast without checks.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if (wallpaperAvailable) {
        	// Both entries use item ID 0, so only the group ID separates them when
        	// onContextItemSelected handles the choice.
        	menu.add(MENU_GROUP_ID_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
        	menu.add(MENU_GROUP_ID_SHARE, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        if (menu != null) {
        	// Entries from the inflated menu are removed rather than hidden when captions or
        	// wallpaper are not offered.
        	if (!captionsDefault) {
        		menu.removeItem(R.id.captions);
        	}

        	if (!wallpaperAvailable) {
        		menu.removeItem(R.id.set_as_wallpaper);
        	}
        }
        
        if (shareEnabled) {
        	// The share item is added in code with the R.id.share ID that onOptionsItemSelected
        	// matches.
        	MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        	if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        		if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        }
               
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(wallpaperReceiver);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handle item selection
	        case R.id.share:
	        	startActivity(createShareIntent(pager.getCurrentItem()));
	    		return true;
	
	    	case R.id.captions:
	    		// The current page animates the caption change; the loop then updates every other
	    		// live fragment at once, reaching them through the adapter's weak references.
	    		captionsShown = !captionsShown;
	    		int position = pager.getCurrentItem();
	    		
	    		updateFragmentCaption(position, captionsShown, true);
	    		
	    		for (int i = 0; i < pagerAdapter.getCount(); ++i) {
	    			Fragment fragment = null;
	    			WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
	    			if (fragmentRef != null) {
	    				fragment = fragmentRef.get();
	    			}
	    			PhotoViewerFragment activeFragment = (PhotoViewerFragment) fragment;
	    			
	    			if (i != position && activeFragment != null) {
	    				activeFragment.setCaptionsVisible(captionsShown, false);
	    			}
	    		}
	    		
	    		return true;
	
	    	case R.id.set_as_wallpaper:
	    		checkStoragePermission();
	    		return true;
	    	      
	    	default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	// The wallpaper is set only when the first result is a grant; denial or
                	// cancellation ends the attempt without a message.
                	setAsWallpaper(pager.getCurrentItem());
                }
        	} break;
        	default: {
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	}
        }
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the caption visibility.
        if (savedInstanceState != null) {
        	// Restores the same key onCreate reads, so both paths agree on the caption state.
        	captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
	public void onSaveInstanceState(Bundle currentState) {
        super.onSaveInstanceState(currentState);
        // Persist the caption visibility.
        if (currentState != null) {
        	// Written under the key that onCreate and onRestoreInstanceState read back.
        	currentState.putBoolean("CaptionState", captionsShown);
        }
     }
    	
	@Override
	protected void onStart() {
		super.onStart();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * @see MivorioActivity#setContentView
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
}
