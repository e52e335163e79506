/*
 * Serves the app's bundled assets through content URIs, taking the asset name from the URI path
 * after its leading slash. query returns one row with a display name, MIME type and, when the
 * asset's length can be read, its size. openAssetFile and openTypedAssetFile return an asset
 * descriptor or throw FileNotFoundException. Every entry is reported as JPEG, and insert, update
 * and delete change nothing.
 */
package com.mivorio.dev702461.app843920;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Reported by getType and in every query row, whatever the asset actually holds.
     */
    private static final String IMAGE_TYPE = "image/jpeg";

    /**
     * Set in onCreate, which the framework runs before query and the open methods read it.
     */
    private AssetManager assets;

    /**
     * Builds the FileNotFoundException message from the unable_to_open_file string, with the URI
     * as its format argument, read through the application instance rather than the provider's
     * context.
     */
    private static String createErrorMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insertion is not supported, so no row URI is returned.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return IMAGE_TYPE;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause,
            String[] whereArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // Extract out the asset name based on everything after the first
        // path separator.
        String assetName = uri.getPath().substring(1);
        // Stays 0 when the asset can't be opened as a descriptor, since openFd throws IOException,
        // as it does for a compressed asset; the size column is then left out.
        long length = 0;
        if (assetName != null) {
            try {
                AssetFileDescriptor afd = assets.openFd(assetName);
                if (afd != null) {
                    length = afd.getLength();
                    try {
                        // The descriptor is needed only for its length, so it is closed here, and
                        // a failed close is ignored.
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e) {
            }
        }

        String[] columnNames = (length == 0)
                ? new String[]{"_display_name", "mime_type", "_data"}
                : new String[]{"_display_name", "_size", "mime_type", "_data"};

        MatrixCursor result = new MatrixCursor(columnNames);
        result.addRow((length == 0)
                ? new Object[]{uri.getLastPathSegment(), IMAGE_TYPE, uri.getLastPathSegment()}
                : new Object[]{uri.getLastPathSegment(), length, IMAGE_TYPE, uri.getLastPathSegment()});
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {

        // Extract out the asset name based on everything after the first
        // path separator.
        String assetName = uri.getPath().substring(1);
        if (assetName != null) {
            try {
                // Ownership of the open descriptor passes to the caller; an asset that can't be
                // opened as a descriptor ends in FileNotFoundException.
                AssetFileDescriptor afd = assets.openFd(assetName);
                return afd;
            } catch (IOException e) {
                throw new FileNotFoundException(createErrorMessage(uri));
            }
        } else {
            throw new FileNotFoundException(createErrorMessage(uri));
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts)
            throws FileNotFoundException {

        // Extract out the asset name based on everything after the first
        // path separator.
        String assetName = uri.getPath().substring(1);
        if (assetName != null) {
            try {
                // As in openAssetFile, the requested MIME type and options do not affect which
                // asset is opened.
                AssetFileDescriptor afd = assets.openFd(assetName);
                return afd;
            } catch (IOException e) {
                throw new FileNotFoundException(createErrorMessage(uri));
            }
        } else {
            throw new FileNotFoundException(createErrorMessage(uri));
        }
    }
}
