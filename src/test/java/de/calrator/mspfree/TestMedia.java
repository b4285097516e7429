/*
 * A small media store for the tests, served under "testmedia" and "media": each file added is a
 * row with its path (_data), title, display name and size. A query with selection arguments
 * matches the display name, any other the row number that ends the URI.
 */
package de.calrator.mspfree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the added files in one static list that every provider instance reads, so both authorities
 * registered by install see the same rows. install empties the list first, so call it before add
 * in each test. add returns a content URI whose last segment is the file's index, and query walks
 * the list and emits one MatrixCursor row per match. The write methods change nothing.
 */
public class TestMedia extends ContentProvider {
	static final List<File> files = new ArrayList<>();

	public static void install() {
		files.clear();
		Robolectric.setupContentProvider(TestMedia.class, "testmedia");
		Robolectric.setupContentProvider(TestMedia.class, "media");
	}

	public static Uri add(File file) {
		files.add(file);
		return Uri.parse("content://testmedia/images/" + (files.size() - 1));
	}

	/** A picture file, its top half in one colour and its bottom half in another. */
	public static File picture(String name, int width, int height, int top, int bottom) throws IOException {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(top);
		// Covers rows from height / 2 down with the bottom colour; for a height of 101 the top
		// keeps rows 0 to 49 and the bottom gets 50 to 100, one row more.
		new Canvas(picture).drawRect(0, height / 2, width, height, paint(bottom));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Any name not ending in .png is written as JPEG, which is lossy even at quality 100,
			// so colours read back from it can differ slightly from top and bottom.
			picture.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	private static Paint paint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		return paint;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_data", "title", "_display_name", "_size" });
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			// With selection arguments only the first one is compared with the file name and the
			// URI is ignored; without them a URI ending in 2 matches only the third file added.
			if (selectionArgs != null ? file.getName().equals(selectionArgs[0]) : uri.getLastPathSegment().equals("" + i)) {
				// The title is built from the name, for example Title of own.jpg; the size is the
				// file's length in bytes at query time.
				cursor.addRow(new Object[] { file.getPath(), "Title of " + file.getName(), file.getName(), file.length() });
			}
		}
		return cursor;
	}

	@Override public boolean onCreate() { return true; }
	/**
	 * getType answers null for every URI, and insert, delete and update change nothing and report
	 * nothing.
	 */
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
