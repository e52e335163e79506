/*
 * Shows a swipeable full-screen gallery of bundled photo assets, with one page per entry in a
 * resource string array, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. The pager adapter builds each page from parallel arrays of file names, titles and
 * captions, and keeps weak references to the fragments it creates so the caption toggle can reach
 * pages already built. Caption visibility lives in one activity field, which is saved and restored
 * under the "CaptionState" key and pushed to fragments as pages scroll or are selected. Setting a
 * wallpaper first checks the storage permission, then copies the asset into a public Pictures
 * folder, finds or inserts it in the media store and offers it through an attach-data chooser,
 * with API fallbacks. A receiver registered for wallpaper changes shows a success toast only while
 * a request started here is pending.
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

public class Gallery170280_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
  /**
   * The context menu dispatches on the group id; both option ids are zero, so only the group
   * separates the wallpaper entry from the share entry.
   */
  private static final int MENU_GROUP_WALLPAPER                         = 1;
  private static final int MENU_GROUP_SHARE                             = 3;
  private static final int MENU_OPTION_WALLPAPER                        = 0;
  private static final int MENU_OPTION_SHARE                            = 0;
  /**
   * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any other
   * code go to the superclass.
   */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

  /**
   * Both are set in onCreate, and the page, menu and permission callbacks read them without null
   * checks.
   */
  PhotoPagerAdapter  pagerAdapter;
  PhotoViewPager     pager;
  int                pendingPosition            = -1;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable queries
   * it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private boolean    useIntentIndex             = true;
  /**
   * Read once at construction; it controls the options item, the context entry and whether
   * setAsWallpaper does anything.
   */
  private boolean    wallpaperEnabled           = !FeatureFlags.isWallpaperDisabled();
  private boolean    shareEnabled               = true;
  private boolean    captionsEnabled            = true;
  /**
   * This one instance is registered in onCreate and unregistered in onDestroy, so both calls must
   * use this same field.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  /**
   * Set true just before a WallpaperManager.setStream call and cleared on IOException or when the
   * receiver sees a change, so the success toast follows only wallpapers this activity set.
   */
  private boolean    wallpaperPending           = false;

  /**
   * Only an initial value; onCreate replaces it from saved state or captionsEnabled before any
   * fragment reads it.
   */
  private boolean    captionsVisible            = captionsEnabled;
  /**
   * Set in checkPermissionAndSetWallpaper and read later by the rationale dialog's click listener.
   */
  private int        permissionRequestCode;

  /**
   * Created in onCreate before the adapter is attached, so every fragment built in getItem
   * receives a non-null loader.
   */
  private BitmapLoader  bitmapLoader            = null;

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery170280_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Maps each unpinned style to its pinned counterpart, e.g. UnpinnedNoImage becomes
   * PinnedNoImage; any other style from the superclass is returned unchanged.
   */
  @Override
  protected int getDetailOverridesResId() {
    int overridesResId = super.getDetailOverridesResId();

    if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
      overridesResId = R.style.DetailOverrides_PinnedNoImage;
    }

    return overridesResId;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery170280_activity_title);

    // With saved state the flag is restored, defaulting to true if the key is missing; on first
    // launch it starts as captionsEnabled. This must run before setAdapter, since getItem reads
    // captionsVisible.
    captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
    bitmapLoader = BitmapLoader.create(this);

    // Setup wallpaper change event
    final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered on every create and paired with the unregister in onDestroy.
    registerReceiver(wallpaperReceiver, filter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager) findViewById(R.id.pager);
    // Converts a 16dp gap to pixels for the current density, e.g. 32 px at density 2.0; the cast
    // drops any fraction.
    pager.setPageMargin(
      (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    // Navigate to specified index on startup
    if (useIntentIndex) {
      final Bundle bundle = getIntent().getExtras();
      int index = -1;
      
      if (bundle != null) {
        // Missing extras or a missing "index_position" key both leave the index at -1, which keeps
        // the pager on its first page.
        index = bundle.getInt("index_position", -1);
      }

      if (index != -1) {
        // Passing false jumps straight to the page without the scroll animation.
        pager.setCurrentItem(index, false);
      }
    }

    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a drag the page at position and the one after it can both be on screen, so both get
    // the current caption state; updatePhotoFragment ignores position + 1 past the last page.
    this.updatePhotoFragment(position, captionsVisible, false);
    this.updatePhotoFragment(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    // Clear the pager's pending target once a page is selected
    pager.activeView = null;
    this.updatePhotoFragment(position, captionsVisible, false);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate menu and action bar items
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    
    if (menu != null) {
      // Remove menu items if a feature is disabled
      if (!captionsEnabled) {
        menu.removeItem(R.id.captions);
      }
      
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    
    if (shareEnabled) {
      // The share action is added in code rather than from the menu resource; its R.id.share id is
      // what onOptionsItemSelected matches.
      final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Called by the framework when one of the app menu items are selected.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();

    switch (itemId) {
      // Show/Hide captions
      case R.id.captions: {
        // The current page is updated with notify set to true, and every other page below with
        // notify false.
        captionsVisible = !captionsVisible;
        final int currentPosition = pager.getCurrentItem();
        this.updatePhotoFragment(currentPosition, captionsVisible, true);

        // Set the caption visibility on fragments already seen.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          Fragment fragment = null;
          final WeakReference<Fragment> weakFrag = pagerAdapter.fragmentRefs.get(i);
          if (weakFrag != null) {
            fragment = weakFrag.get();
          }
          final PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
          if (i != currentPosition) {
            if (frag != null) {
              frag.setCaptionsVisible(captionsVisible, false);
            }
          }
        }

        return true;
      }

      // Set current photo as wallpaper
      case R.id.set_as_wallpaper: {
        checkPermissionAndSetWallpaper();
        return true;
      }

      // Share
      case R.id.share: {
        // Shares whatever page is current when the item is tapped.
        startActivity(createShareIntent(pager.getCurrentItem()));
        return true;
      }

    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Add menu options and menu item group id's
    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (wallpaperEnabled) {
      menu.add(MENU_GROUP_WALLPAPER, MENU_OPTION_WALLPAPER, 0, R.string.photo_context_menu_wallpaper);
    }

    if (shareEnabled) {
      menu.add(MENU_GROUP_SHARE, MENU_OPTION_SHARE, 0, R.string.photo_context_menu_share);
    }
  }

  /**
   * Called by the framework when a context menu item is selected.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // Guard code
    if (pager.getCurrentItem() == -1) {
      return super.onContextItemSelected(item);
    }

    final int currentPosition = pager.getCurrentItem();
    // The selected item's group id picks the action; unknown groups fall through to the
    // superclass.
    switch (item.getGroupId()) {
      case MENU_GROUP_WALLPAPER: {
        if (wallpaperEnabled) {
          checkPermissionAndSetWallpaper();
        }
        return true;
      }

      // Group 2 is consumed without an action
      case 2: {
        return true;
      }

      case MENU_GROUP_SHARE: {
        if (shareEnabled) {
          // createShareIntent returns null when sharing is off or the page has no file, so it is
          // only started when present.
          final Intent shareIntent = createShareIntent(currentPosition);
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
  public void onBackPressed() {
    super.onBackPressed();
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
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads into the same layout and ad position as onCreate.
    super.onDelayedAdLoad();

    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Restores the flag when the framework calls this after onStart, defaulting to true if the
      // key is absent.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (outState != null) {
      // Saved under the same key that onCreate and onRestoreInstanceState read.
      outState.putBoolean("CaptionState", captionsVisible);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Only a grant of the first requested permission triggers the wallpaper, using the page
          // current when the result arrives, not when it was requested.
          setAsWallpaper(pager.getCurrentItem());
        }
        return;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return;
      }
    }
  }

  /**
   * Returns null when sharing is disabled or getShareUri finds no file; otherwise wraps an
   * image/jpeg SEND intent that carries the content URI in EXTRA_STREAM inside a chooser.
   */
  private Intent createShareIntent(final int index) {
    Intent shareIntent = null;
    if (shareEnabled) {
      final Uri photoUri = getShareUri(index);
      if (photoUri != null) {
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }
    
    return shareIntent;
  }

  /**
   * Does nothing unless wallpaper is enabled. On API 9 and above, or when the helper reports
   * support, it offers the image to other apps through an attach-data chooser; otherwise it
   * streams the asset straight into WallpaperManager.
   */
  private void setAsWallpaper(final int index) {
    if (wallpaperEnabled) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isSupported()) {
        // Use the cool 'attach-data' intent to set the wallpaper

        final String photoPath = getPhotoPath(index);
        if (photoPath != "") {
          // Copies the asset to shared storage first so it has a filesystem path that the media
          // store can index and other apps can read.
          final Uri copiedFile = copyAssetToPictures(index, wallpaperEnabled);
          final File mediaFile = new File(copiedFile.getPath());
          final String chosenGalleryImagePath = mediaFile.getAbsolutePath();
          final Uri sdAddress = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

          // Find the image in the media store
          final String[] imageColumns = {MediaStore.Images.Media._ID};
          final String imageOrderBy = null;
          Uri uri = null;
          // Looks for an existing media store row whose DATA column equals the copied file's
          // absolute path.
          Cursor cursor = getContentResolver().query(sdAddress, imageColumns,
              MediaStore.Images.Media.DATA + "=? ", new String[] { chosenGalleryImagePath }, imageOrderBy);
          if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                .getColumnIndex(MediaStore.Images.Media._ID));
            // The content URI is the images collection URI with the row id appended, e.g. id 42
            // gives the collection URI followed by "/42".
            uri = Uri.withAppendedPath(sdAddress, String.valueOf(id));
          } else if (mediaFile.exists()) {
            // Media store doesn't have updated caches, add the image to the
            // media store
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, chosenGalleryImagePath);
            // When no row matches but the file exists, a new row is inserted with just its path
            // and the returned URI is used.
            uri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }
          // Closed after either branch, including when the query matched nothing.
          if (cursor != null) {
              cursor.close();
          }

          // Attach it to the chooser
          if (uri != null) {
            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // Lets the app that handles the chooser read and write the media store URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();

            try {
              // Throws ActivityNotFoundException when nothing can handle the chooser, which
              // selects the fallbacks below.
              startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
              if (WallpaperHelper.hasFallback()) {
                WallpaperHelper.openFallback(this);
              } else {
                // No activity handles the chooser, set the wallpaper through the API instead
                try {
                  try {
                    // Set before setStream so the change broadcast that follows shows the success
                    // toast; the stream is closed in the finally even when setStream throws.
                    wallpaperPending = true;
                    final InputStream is = getResources().getAssets().open(photoPath);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    try {
                        wm.setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                  } catch (IOException ioe) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  }
                } catch (NullPointerException npe) {
                  // Ignored
                }
              }
            }
          }
        }
      } else {
        // Use the API method for setting the wallpaper
        
        final String photoPath = getPhotoPath(index);
        // Same direct path as the fallback above: it raises the pending flag, streams the asset
        // and resets the flag with a failure toast on IOException.
        if (photoPath != "") {
          try {
            wallpaperPending = true;
            final InputStream is = getResources().getAssets().open(photoPath);
            WallpaperManager wm = WallpaperManager.getInstance(this);
            try {
                wm.setStream(is);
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
  }

  /**
   * Copies the indexed asset into a folder under the public Pictures directory and returns a file
   * URI for the copy, or null when the index has no file. For wallpaper the base name becomes
   * "wallpaper" with the asset's extension, e.g. "b.png" is saved as "wallpaper.png", or
   * "wallpaper1.png" if that name is taken.
   */
  private Uri copyAssetToPictures(final int index, final boolean forWallpaper) {
    Uri fileUri = null;
    final Resources res = getResources();

    // Copy the image to the public Pictures directory.
    final String photoPath = getPhotoPath(index);
    if (photoPath != "") {
      final Uri uri = Uri.parse(photoPath);
      if (uri != null) {
        String photoName = uri.getLastPathSegment();
        File photoFile;

        // When setting the wallpaper, the copy is named "wallpaper".
        String photoExtension = photoName.substring(photoName.lastIndexOf("."));
        if (forWallpaper) {
          if (photoName == null || "".equals(photoName)) {
            photoName = "wallpaper";
            photoExtension = ".jpg";
          } else {
            photoExtension = photoName.substring(photoName.lastIndexOf("."));
            photoName = "wallpaper";
          }
        } else {
          if (photoName == null || "".equals(photoName)) {
            photoName = "image";
            photoExtension = ".jpg";
          }
        }

        // On API 8 and above the public Pictures directory is asked for directly; below that the
        // path is built under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          photoFile = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), File.separator + "Naruto Wallpaper Full Figure");
        } else {
          photoFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                  "Naruto Wallpaper Full Figure");
        }
        if (!photoFile.exists()) {
          // Creates the folder and any missing parent folders on first use.
          photoFile.mkdirs();
        }
        String photoAbsolutePath = photoFile.getAbsolutePath();

        // If there is already a photo with that name, add a suffix to make a unique name.
        if (photoAbsolutePath != null) {
          photoAbsolutePath = uniqueFileUri(photoAbsolutePath, photoName, photoExtension);
        }

        if (photoAbsolutePath != null) {
          fileUri = Uri.parse(photoAbsolutePath);
          if (fileUri != null) {
            photoFile = new File(fileUri.getPath());
          } else {
            photoFile = null;
          }
        } else {
          photoFile = null;
        }

        if (photoFile != null) {
          // Copy to external storage
          try {
            final AssetFileDescriptor assetFd = res.getAssets().openFd(photoPath);
            // Streams the asset's bytes into the target file.
            copyAsset(assetFd, photoFile);

            // Make the copied image visible to other apps (ie. Gallery)
            final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
            // Asks the media scanner to index the new file so other apps, and the media store
            // query in setAsWallpaper, can see it.
            sendBroadcast(mediaScanIntent);

          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return fileUri;
  }

  private static String uniqueFileUri(final String fullPath, final String fileName, final String fileExtension) {
    String fullUri = null;

    // Check that there is not already a photo file with that name, in which case add in a number.
    final String newFileName = fileName + fileExtension;
    File photoFile = new File(fullPath, newFileName);
    int suffixVal = 0;
    while (photoFile.exists()) {
      ++suffixVal;
      final String suffixedFileName = fileName + suffixVal + fileExtension;
      photoFile = new File(fullPath, suffixedFileName);
    }

    if (photoFile != null) {
      fullUri = "file://" + fullPath + File.separator + photoFile.getName();
    }

    return fullUri;
  }

  /**
   * Reads and clears the activity's wallpaperPending flag, so a wallpaper change from elsewhere
   * shows no toast.
   */
  private class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * Has three outcomes: with the permission already granted it sets the wallpaper at once; when a
   * rationale is due it shows a dialog whose OK button requests the permission; otherwise it
   * requests directly. Both request paths pass the same code, so the result comes back to
   * onRequestPermissionsResult.
   */
  private void checkPermissionAndSetWallpaper() {
    permissionRequestCode = MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
    // Check whether we have the storage permission
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user asynchronously.
        // Re-try the request after the user acknowledges the explanation.
        final String msg = getString(R.string.file_save_permission_request);
        final android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int button) {
            // The cancel button shares this listener but requests nothing, so declining the dialog
            // ends the flow.
            if (button == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Gallery170280_Content.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
          }
        };

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create()
                .show();

      } else {
        // ask directly for the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
      }
    } else {
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  /**
   * Builds one PhotoViewerFragment per photo, and fragmentRefs maps each position to a weak
   * reference to its fragment so the activity can reach built pages without keeping them alive.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
      // Clears the reference but leaves the map entry, so later lookups for that position yield a
      // null fragment.
      super.destroyItem(container, position, object);

      final WeakReference<Fragment> weakFrag = fragmentRefs.get(position);
      if (weakFrag != null) {
        weakFrag.clear();
      }
    }

    @Override
    public int getCount() {
      // The page count is the length of the files array, read from resources on each call.
      final String[] photoUrls = getResources().getStringArray(R.array.Gallery170280_photo_files);
      return photoUrls.length;
    }

    @Override
    public Fragment getItem(final int position) {
      Fragment photoFragment = null;
      final Resources res = getResources();

      if (res != null) {
        final String[] photoUrls = res.getStringArray(R.array.Gallery170280_photo_files);
        final String[] photoTitles = res.getStringArray(R.array.Gallery170280_photo_titles);
        final String[] photoCaptions = res.getStringArray(R.array.Gallery170280_photo_captions);

        if (photoUrls != null && photoTitles != null && photoCaptions != null) {
          // Uses the same asset folder prefix as getPhotoPath. The titles and captions arrays are
          // read at the same position, so each must be at least as long as the files array.
          final String photoPath = "Gallery170280/gallery_843920_702461_170280/" + photoUrls[position];
          // The fragment is created with the caption state at build time; later changes reach it
          // through setCaptionsVisible.
          photoFragment = PhotoViewerFragment.newInstance(photoPath, photoTitles[position], photoCaptions[position], 
          captionsVisible, bitmapLoader);
        }
      }

      return photoFragment;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position ) {
      // The superclass returns the fragment it already holds for this position or builds one
      // through getItem; either way the map entry is replaced with a fresh weak reference.
      final Object item = super.instantiateItem( container, position );

      if (item != null) {
        final PhotoViewerFragment frag = ( PhotoViewerFragment ) item;

        // Remove the old one (shouldn't really be here, sanity check)
        final WeakReference<Fragment> weakFrag = fragmentRefs.get(position);
          if (weakFrag != null) {
            weakFrag.clear();
          }

          fragmentRefs.put(position, new WeakReference<>((Fragment) frag));
      }

      return item;
    }
  }

  private void updatePhotoFragment(final int position, final boolean value, final boolean notify) {
    if (position >= 0 && position < pagerAdapter.getCount()) {
      // Going through instantiateItem returns the existing fragment when the adapter holds one and
      // also refreshes its map entry.
      final PhotoViewerFragment frag = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
      if (frag != null) {
        frag.setCaptionsVisible(value, notify);
      }
    }
  }

  /**
   * Returns "" for an index outside the array or an empty entry; callers check for that before
   * using the path.
   */
  private String getPhotoPath(final int index) {
    String photoUri = "";

    final Resources res = getResources();
    final String[] photoFiles = res.getStringArray(R.array.Gallery170280_photo_files);
    if (index >= 0 && index < photoFiles.length) {
      if (!"".equals(photoFiles[index])) {
        photoUri = "Gallery170280/gallery_843920_702461_170280/" + photoFiles[index];
      }
    }

    return photoUri;
  }

  /**
   * Builds a content URI from the app's FileAssetProvider authority followed by the asset path
   * from getPhotoPath, or returns null when the index has no file.
   */
  private Uri getShareUri(final int index) {
    Uri shareUri;

      String photoPath = getPhotoPath(index);
      if (photoPath != "") {
        // Content address
        String contentStr = "content://" + "com.mivorio.dev702461.app843920" + ".provider.FileAssetProvider/" + photoPath;
        shareUri = Uri.parse(contentStr);
      } else {
        shareUri = null;
      }

    return shareUri;
  }
  
  /**
   * Copies the asset in 8 KB chunks until read returns -1, writing only the bytes actually read.
   * Errors are printed and rethrown to the caller, and both streams are closed in the finally.
   */
  private static void copyAsset(AssetFileDescriptor assetFd, File targetFile) throws IOException {
      InputStream in = null;
      OutputStream out = null;
      try {
        final byte[] buffer = new byte[8192];
        int read;
        in = new BufferedInputStream(assetFd.createInputStream());
        out = new BufferedOutputStream(new FileOutputStream(targetFile));
    
        while ((read = in.read(buffer)) != -1) { 
          out.write(buffer, 0, read);
        }

      } catch (IOException e) {
        e.printStackTrace();
        throw e;
        
      } finally {
        try {
           if (in != null) in.close();
           if (out != null) out.close();
        } catch (IOException ex) {
           ex.printStackTrace();
           throw ex;
        }
      }
  }

}
