/*
 * Shows the Gallery170251 photo set as a swipeable pager of PhotoViewerFragment pages and lets the
 * user share the current photo or set it as wallpaper. Photo file names, titles and captions come
 * from parallel string arrays, and each asset path is the fixed gallery folder prefix plus the
 * file-name entry. The adapter keeps weak references to live page fragments so that the caption
 * toggle, held in captionsShown and saved across recreation, can reach the pages. Setting a
 * wallpaper first passes the storage permission check, then either streams the asset to
 * WallpaperManager or copies it into a Pictures subfolder, registers it with the media store and
 * offers a "set as" chooser. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy reports a completed wallpaper change.
 */
package com.mivorio.dev702461.app843920;

import android.Manifest;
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
import android.net.Uri;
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

public class Gallery170251_Content extends MivorioActivity
		implements ViewPager.OnPageChangeListener
{

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	int themeId = -1;


	/**
	 * Set to 2 by checkStoragePermission before any request; onRequestPermissionsResult handles
	 * code 2 by setting the current photo as wallpaper, so the two values must stay in step.
	 */
	private int permissionRequestCode;

		/**
		 * Reacts to the system wallpaper-changed broadcast but shows the success toast only while
		 * wallpaperSetPending is set, which only the direct WallpaperManager paths in
		 * setAsWallpaper do; clearing the flag makes one change give one toast.
		 */
		private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (wallpaperSetPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * Supplies one PhotoViewerFragment per entry of the photo file array and mirrors the pager's
	 * live fragments in a position-keyed map of weak references.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Read by the caption toggle in onOptionsItemSelected; weak references let dropped
		 * fragments be collected, so get() may return null.
		 */
		Map<Integer, WeakReference<Fragment>> fragments;

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
			fragments = new HashMap<Integer, WeakReference<Fragment>>();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Clearing the reference for a destroyed position keeps the caption loop from reaching
			// a fragment the pager has let go.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> item = fragments.get(position);
			if (item != null)
			{
				item.clear();
			}
		}

		@Override
		public int getCount()
		{
			// Reads the array on each call, so the page count equals the number of file entries;
			// the titles and captions arrays are indexed by the same position and need at least as
			// many entries.
			return getResources().getStringArray(R.array.Gallery170251_photo_files).length;
		}

		@Override
		public Fragment getItem(int position)
		{
			Resources resources = getResources();
			if (resources == null)
			{
				return null;
			}

			String[] fullPaths = resources.getStringArray(R.array.Gallery170251_photo_files);
			String[] titles = resources.getStringArray(R.array.Gallery170251_photo_titles);
			String[] captions = resources.getStringArray(R.array.Gallery170251_photo_captions);

			if (fullPaths == null || titles == null || captions == null)
			{
				return null;
			}


			// Passing the current captionsShown means a page created after a caption toggle starts
			// in the toggled state. Example: entry "a.jpg" at position 0 becomes the gallery
			// folder prefix followed by "a.jpg".
			return PhotoViewerFragment.newInstance("Gallery170251/gallery_843920_702461_170251/" + fullPaths[position],
					titles[position], captions[position], captionsShown, bitmapLoader);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass returns the fragment it already holds for this position or creates
			// one through getItem; either way the map entry is replaced so it points at the
			// fragment the pager actually shows.
			Object item = super.instantiateItem(container, position);
			if (item != null)
			{
				final PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> theOldFragment = fragments.get(position);
				if (theOldFragment != null)
				{
					theOldFragment.clear();
				}

				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}

	}


	PhotoPagerAdapter adapter;
	/**
	 * Never changed here, so onCreate always honours the "index_position" extra.
	 */
	private boolean restorePosition = true;
	/**
	 * Evaluated once per instance from FeatureFlags; it gates the wallpaper menu entries and
	 * setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream call and reset if that call fails, so
	 * the receiver can tell this activity's wallpaper changes from others.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Starts from captionsEnabled; onCreate and onRestoreInstanceState overwrite it with the saved
	 * "CaptionState" value.
	 */
	private boolean captionsShown = captionsEnabled;

	/**
	 * Created in onCreate and handed to each page fragment from getItem.
	 */
	private BitmapLoader bitmapLoader = null;

	PhotoViewPager viewPager;

	/**	Copy an image asset into the user's Pictures folder
	 *
	 * @param index		The image #
	 * @param asWallpaper	Copy it with the Wallpaper name.
	 * @return	Uri of the file
	 */
	private Uri copyAssetToPictures(int index, boolean asWallpaper)
	{
	    // Stays null when getAssetPath gives an empty path; otherwise it becomes the file Uri of
	    // the chosen destination.
	    Uri pictureUri = null;
		File fileOnDisk = null;
	    // Get the full name of the image asset file.
	    String fullPath = getAssetPath(index);
	    if (fullPath != "")
	    {
		    Uri assetUri = Uri.parse(fullPath);
		    if (assetUri != null)
		    {
			    // The last path segment is the asset's file name, e.g. "a.jpg" for a path ending
			    // in "/a.jpg"; its extension starts at the last dot.
			    String fileName = assetUri.getLastPathSegment();
			    // save the file under this name
			    String sourceExtension = fileName.substring(fileName.lastIndexOf("."));
			    String destExtension = sourceExtension;
			    String destBaseName = fileName;

			    // For a wallpaper copy the base name becomes "wallpaper" and the asset's extension
			    // is kept, so "a.png" is saved as "wallpaper.png" or a numbered variant.
			    if (asWallpaper)
			    {
				    if (fileName == null || "".equals(fileName))
				    {
					    destBaseName = "wallpaper";
					    destExtension = ".jpg";
				    }
				    else
				    {
					    destBaseName = "wallpaper";
					    destExtension = fileName.substring(fileName.lastIndexOf("."));
				    }
			    }
			    else
			    {
				    if (fileName == null || "".equals(fileName))
				    {
					    destBaseName = "image";
					    destExtension = ".jpg";
				    }
			    }

			    // check that this file isn't in the Pictures folder. If so, append something
			    File picturesDirectory = null;


				// getExternalStoragePublicDirectory exists from API level 8; older versions build
				// the same Pictures location by hand under the external storage root, and both use
				// the same subfolder name.
				if (android.os.Build.VERSION.SDK_INT >= 8)
				{
					picturesDirectory =
									   new File(
													   Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
													   File.separator + "Naruto Wallpaper Full Figure");
				}
				else
				{

					picturesDirectory = new File(Environment.getExternalStorageDirectory()
							+ File.separator
							+ "Pictures"
							+ File.separator
							+ "Naruto Wallpaper Full Figure");
				}
				// Creates the subfolder on first use so the copy has a parent directory.
				if (!picturesDirectory.exists())
				{
					picturesDirectory.mkdirs();
				}

			    String targetPictures = picturesDirectory.getAbsolutePath();
			    if (targetPictures != null)
			    {
				    // Picks a name not yet taken in the folder, so earlier copies are not
				    // overwritten.
				    String destPath = uniqueFileUri(targetPictures, destBaseName, destExtension);

				    if (destPath != null)
			        {
			            pictureUri  = Uri.parse(destPath);
			            if (pictureUri != null)
			            {
				            fileOnDisk = new File(pictureUri.getPath());
			            }
			        }

				    // copy the file from asset to the Pictures folder
			        if (fileOnDisk != null)
			        {

				        try
				        {
					        // Opens the asset by its path relative to the assets root and writes
					        // it byte for byte into the new file; an IOException here skips the
					        // media scan broadcast.
					        copyStream(getResources().getAssets().openFd(fullPath), fileOnDisk);

					        // Tell Android this file is here.
					        Intent scanIntent = new Intent(
							        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							        pictureUri);
					        sendBroadcast(scanIntent);
				        }
				        catch (IOException e)
				        {
					        e.printStackTrace();
				        }

			        }
			    }
		    }

	    }
	    return pictureUri;
	}



    private static String uniqueFileUri(String dirName, String fileNamePre, String fileNamePost)
    {
    	String newName = fileNamePre + fileNamePost;
    	// does this file exist? If so, make a new name
    	File potentialFile = new File(dirName, newName);

    	int counter = 0;
		while (potentialFile.exists())
		{
			counter++;
			newName = fileNamePre + counter + fileNamePost;
			potentialFile = new File(dirName, newName);

		}

		return "file://" + dirName + File.separator + newName;
    }

	///	Request permission to write into ExternalStorage, then set the wallpaper
	private void checkStoragePermission()
	{


		// Must be set before either request so the dialog's listener and the direct request both
		// send the code onRequestPermissionsResult expects.
		permissionRequestCode = 2;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// shouldShowRequestPermissionRationale returns false on the first request
			// and after "Do not ask again"; in those cases request permission directly.
			{

				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					// When a rationale is due, a dialog explains the need first; OK requests the
					// permission again and Cancel leaves the wallpaper unset.
					String message = getString(R.string.file_save_permission_request);

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission again. The result arrives in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Gallery170251_Content.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:

								break;
							}
						}
					};

					// Show rationale
					new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
							setNegativeButton(android.R.string.cancel, listener).create().show();
				}
				else
				{
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
				}
			}

		}
		else
		{
			// Allow saving and wallpaper setting
			setAsWallpaper(viewPager.getCurrentItem());
		}

	}

	/**
	 * Shows or hides the caption on one page; positions outside 0 to count-1 are ignored, so
	 * onPageScrolled can pass position + 1 on the last page without effect. instantiateItem
	 * returns the fragment already held for that position or creates one through getItem.
	 */
	private void applyCaptionState(int position, boolean toShow, boolean animate)
	{
		PhotoViewerFragment theFragment;
		if (position >= 0 && position < adapter.getCount())
		{
			theFragment = (PhotoViewerFragment)adapter.instantiateItem(viewPager, position);

			if (theFragment != null)
			{
				theFragment.setCaptionsVisible(toShow, animate);
			}
		}
	}

	/**
	 * Copies the asset stream to targetFile in 8192-byte chunks until read returns -1, closes both
	 * streams in finally, and rethrows any IOException after printing it so the caller skips its
	 * media scan.
	 */
	private static void copyStream(AssetFileDescriptor descriptor, File targetFile)
			throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(descriptor.createInputStream());
			// get the output stream of the destination
			out = new BufferedOutputStream(new FileOutputStream(targetFile));

			int readBytes = -1;
			while ((readBytes = in.read(buffer)) != -1)
			{
				// Writes only readBytes bytes, because the final read usually fills the buffer
				// only partly.
				out.write(buffer, 0, readBytes);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}

		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}

		}

	}



	/**
	 * Returns a chooser wrapping an ACTION_SEND intent whose stream is a content Uri of the app's
	 * file asset provider with the asset path appended, or null when sharing is off or the index
	 * has no asset. Example: entry "a.jpg" gives a provider Uri ending in the gallery folder
	 * prefix plus "a.jpg".
	 */
	private Intent createShareIntent(int index)
	{
		Intent shareIntent = null;
		if (shareEnabled)
		{
			if (shareEnabled)
			{

				shareIntent = new Intent(Intent.ACTION_SEND);
				// Every entry is announced as image/jpeg, whatever its extension.
				shareIntent.setType("image/jpeg");
				String fullPath = getAssetPath(index);
				if (fullPath != "")
				{
					String uriString = "content://com.mivorio.dev702461.app843920.provider.FileAssetProvider/" + fullPath;
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
				}
				else
				{
					shareIntent = null;
				}
			}

			if (shareIntent != null)
			{
				String title = getString(R.string.share_using);
				shareIntent = Intent.createChooser(shareIntent, title);
			}
		}
		return shareIntent;
	}

	/**	Construct the full path to an image asset by index
	 *
	 * @param index	Index of desired image.
	 * @return	Full asset file, relative to assets root.
	 */
	private String getAssetPath(int index)
	{
		int j;

		// Example: with three entries, index 2 gives the prefix plus the third entry, while index
		// 3, index -1 or an empty entry leave the empty string that callers test for.
		String[] allImages = getResources().getStringArray(R.array.Gallery170251_photo_files);

		String fullPath = "";
		if (index >= 0 && index < allImages.length)
		{
			j = index;
			if (!"".equals(allImages[j]))
			{
				fullPath = "Gallery170251/gallery_843920_702461_170251/" + allImages[j];
			}
		}
		return fullPath;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery170251_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId()
	{
		int resId = super.getDetailOverridesResId();
		// For photo viewer, use the pinned variants of the unpinned detail themes

		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			resId = R.style.DetailOverrides_PinnedNoImage;
		}

		// Any style other than the two unpinned ones is returned as the superclass gave it.
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = viewPager.getCurrentItem();
		if (index != -1)
		{
			// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share;
			// each handled group consumes the event by returning true.
			switch (item.getGroupId())
			{
				case 1:
					if (wallpaperEnabled)
					{
						// Goes through the permission check, which calls setAsWallpaper for the
						// current page once write access is held.
						checkStoragePermission();
					}
					break;

				case 2:
					break;

				case 3:
					if (shareEnabled)
					{
						Intent shareIntent = createShareIntent(index);
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				default:
					// Unknown groups are left to the superclass.
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery170251_activity_title);
		// A recreated activity uses the saved caption state, true if the key is missing; a fresh
		// start uses captionsEnabled.
		captionsShown = savedInstanceState != null ?
				savedInstanceState.getBoolean("CaptionState", true): captionsEnabled;

		// Create the bitmap loader
		bitmapLoader = BitmapLoader.create(this);

		IntentFilter setWallpaperIntent = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(wallpaperReceiver, setWallpaperIntent);
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// The view with id pager must be a PhotoViewPager for this cast.
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// 16 dp converted to pixels for the current screen density, e.g. 32 px at density 2.0.
		viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,getResources().getDisplayMetrics()));
		
		
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		if (restorePosition)
		{
			Bundle data = getIntent().getExtras();
			// Missing extras or a missing "index_position" give -1, which leaves the pager on its
			// first page; otherwise it jumps there without animation.
			int index = data != null ? data.getInt("index_position", -1) : -1;
			if (index != -1)
			{
				viewPager.setCurrentItem(index, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are added only for enabled features, under the group ids that
		// onContextItemSelected switches on.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
		{
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items for disabled features are removed after inflation; the share item is added in code
		// and shown in the action bar.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!captionsEnabled)
			{
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled)
		{
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the onCreate ad load into the same layout after the superclass handles the
		// delayed load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();		
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
					int index = viewPager.getCurrentItem();
					Intent shareIntent = createShareIntent(index);
					startActivity(shareIntent);
					return true;

			case R.id.set_as_wallpaper:
				checkStoragePermission();
				return true;

			// Flips the shared state, animates the change on the visible page, then updates every
			// other live fragment without animation; pages not alive get the new state from
			// getItem when created.
			case R.id.captions:
				captionsShown = !captionsShown;

				int position = viewPager.getCurrentItem();

				applyCaptionState(position, captionsShown, true);

				for (int i = 0; i < adapter.getCount(); i++)
				{
					Fragment fragment = null;
					// Positions with no map entry or a collected fragment give null and are
					// skipped.
					WeakReference<Fragment> reference = adapter.fragments.get(i);
					if (reference != null)
					{
						fragment = reference.get();
					}
					PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

					if (i != position && photoFragment != null)
					{
						photoFragment.setCaptionsVisible(captionsShown, false);
					}
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// During a swipe both the page at position and the one at position + 1 are on screen, so
		// both are brought to the current caption state.
		applyCaptionState(position, captionsShown, false);
		applyCaptionState(position + 1, captionsShown, false);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		viewPager.activeView = null;
		applyCaptionState(position, captionsShown, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
				// A cancelled request can deliver empty arrays, hence the length check; only a
				// grant sets the current photo as wallpaper, and a denial does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsWallpaper(viewPager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Same key and default as onCreate.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			// Saved under the key that onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", captionsShown);
		}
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
	
	private void setAsWallpaper(int index)
	{
		if (wallpaperEnabled)
		{
			// Below API level 9 the asset stream goes straight to WallpaperManager unless
			// WallpaperHelper.isSupported() is true. Otherwise the image is copied to Pictures
			// and offered to a "set as" chooser.
			if ((android.os.Build.VERSION.SDK_INT < 9) && !WallpaperHelper.isSupported())
			{
				String fullPath = getAssetPath(index);
				if (fullPath != "")
				{
					try
					{
						// Set before setStream so the wallpaper-changed broadcast that follows
						// shows the success toast; reset in the catch so a failure shows only the
						// error toast.
						wallpaperSetPending = true;
						InputStream inputStream = getResources().getAssets().open(fullPath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try
						{
							// Applies the asset stream as the system wallpaper; the finally block
							// closes the stream whether or not this succeeds.
							wm.setStream(inputStream);
						}
						finally
						{
							inputStream.close();
						}
						getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperSetPending = false;
						Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else
			{

				if (wallpaperEnabled)
				{
					String fullPath = getAssetPath(index);
					if (fullPath != "")
					{
						// Copies the asset under a unique wallpaper name in the Pictures subfolder
						// and returns that file's Uri.
						Uri wallpaperUri = copyAssetToPictures(index, wallpaperEnabled);

						// The file's absolute path, e.g. "/sd/Pictures/x/wallpaper2.jpg", is the
						// key used to find the image in the media store.
						File file = new File(wallpaperUri.getPath());
						String absolutePath = file.getAbsolutePath();

						String[] projection = new String[]
						{ MediaStore.Images.Media._ID };

						// Match on the file path
						String selection = MediaStore.Images.Media.DATA + "=? ";
						String[] selectionArgs = new String[]
						{ absolutePath };

						// Query for the ID of the media matching the file path
						Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						ContentResolver contentResolver = getContentResolver();
						// Looks up a media-store row whose DATA column equals the copied file's
						// path.
						Cursor cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
						Uri imageUri = null;
						if (cursor != null && cursor.moveToFirst())
						{
							// We found the ID; build the content Uri from it
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							// Example: row id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
						}
						else
						{
							// Not in the media store yet; add it if the file exists
							if (file.exists())
							{
								ContentValues contentValues = new ContentValues();
								contentValues.put(MediaStore.MediaColumns.DATA, absolutePath);
								// The insert returns the new row's content Uri, or null, in which
								// case no chooser is shown.
								imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
							}
						}
						if (cursor != null)
						{
							// Closed after both branches, since the insert branch can run with an
							// open but empty cursor.
							cursor.close();
						}

						if (imageUri != null)
						{
							// ACTION_ATTACH_DATA with an image type lets the user pick an app that
							// uses the image, such as setting it as wallpaper; the read and write
							// grants let that app open the content Uri.
							final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							attachIntent.setDataAndType(imageUri, "image/*");
							attachIntent.putExtra("mimeType", "image/*");

							attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							
							Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try
							{
								startActivity(chooser);
							}
							catch (ActivityNotFoundException anf)
							{
								// When no app can take the chooser, WallpaperHelper.openFallback
								// is tried first; without a fallback the asset is streamed to
								// WallpaperManager as on the older path.
								if (WallpaperHelper.hasFallback())
								{
									WallpaperHelper.openFallback(this);
								}
								else
								{
									try
									{
										if (fullPath != "")
										{
											try
											{
												wallpaperSetPending = true;
												InputStream inputStream = getResources().getAssets().open(fullPath);
												WallpaperManager wm = WallpaperManager.getInstance(this);
												try
												{
													wm.setStream(inputStream);
												}
												finally
												{
													inputStream.close();
												}
												getActivityTitleForAnalytics();
											}
											catch (IOException e)
											{
												wallpaperSetPending = false;
												Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
												toast.show();
											}
										}
									}
									catch (NullPointerException npe)
									{

									}
								}
							}
						}

					}
				}
			}
		}
	}
}
