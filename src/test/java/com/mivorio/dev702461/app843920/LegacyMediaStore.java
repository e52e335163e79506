/*
 * Tests install it in place of the media authority and let the code under test insert and query
 * through the resolver. They then inspect the stored rows and returned cursors directly through
 * the two package-visible lists. insert hands out ids in order, and query filters those same rows,
 * so every id it answers with is one that insert returned.
 */
package com.mivorio.dev702461.app843920;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaStore as an app that targets SDK 28 meets it: a row may name its file in
 * _data. Robolectric's own media provider follows the scoped-storage rules, which refuse that.
 * It keeps the rows in memory and answers queries by id or by "_data=?".
 */
public class LegacyMediaStore extends ContentProvider {

    /**
     * Rows in insert order; the row at index i always carries _id i + 1, which tests rely on when
     * reading rows.get(0).
     */
    final List<ContentValues> rows = new ArrayList<>();
    /**
     * Every cursor query has returned, in call order.
     */
    final List<Cursor> answered = new ArrayList<>();

    static LegacyMediaStore install() {
        LegacyMediaStore store = new LegacyMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values, so later changes made by the caller to its ContentValues leave the
        // stored row as it was.
        ContentValues row = new ContentValues(values);
        // Ids start at 1 and count up: the third insert stores _id 3, and after the add the
        // appended id is also 3, so the returned URI names the row.
        row.put("_id", (long) rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            // A row matches when the URI ends in digits equal to its _id (…/media/1 picks the
            // first row), or when the selection is exactly _data=? and the first argument equals
            // its path. Any other selection matches nothing unless the id does.
            boolean byId = uri.getLastPathSegment().matches("\\d+")
                    && row.getAsLong("_id") == Long.parseLong(uri.getLastPathSegment());
            boolean byData = selection != null && selection.trim().equals("_data=?")
                    && args[0].equals(row.getAsString("_data"));
            if (byId || byData) {
                // Columns follow the projection; a column the row never received comes back as
                // null.
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        answered.add(cursor);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
