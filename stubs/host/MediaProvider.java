/*
 * Queries give null and delete and update change nothing, unlike the platform.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider, which belongs to the host system, not to the app. It
 * keeps the rows inserted into MediaStore's tables, as older Android took them, and answers the
 * media scanner's scan_file call with the row of the scanned file.
 */
public class MediaProvider extends ContentProvider {

	/* Rows in the order they were inserted; row i has id i + 1. */
	public final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		for (int i = 0; i < rows.size(); i++) {
			// An uninserted path gets an empty bundle; the platform would scan it and add a row.
			if ("scan_file".equals(method) && arg.equals(rows.get(i).getAsString("_data"))) {
				out.putParcelable(Intent.EXTRA_STREAM,
						ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1));
			}
		}
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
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
