/*
 * Stand-in for the device's media store (a system service, not rebuilt): Robolectric's own media provider
 * refuses the _data column that the app registers its files by, as older devices accept it. This one keeps the
 * rows that are inserted, a list for each table uri, and gives them back to a query of that uri. The start
 * registers it under the media authority.
 */
package com.dalmeno.datecamera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInMediaStore extends ContentProvider {
	private final Map<Uri, List<ContentValues>> tables = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = tables.computeIfAbsent(uri, table -> new ArrayList<>());
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> rows = tables.getOrDefault(uri, new ArrayList<>());
		List<String> columns = new ArrayList<>();
		for (ContentValues row : rows) {
			for (String column : row.keySet()) if (!columns.contains(column)) columns.add(column);
		}
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (ContentValues row : rows) {
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++) values[i] = row.get(columns.get(i));
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
