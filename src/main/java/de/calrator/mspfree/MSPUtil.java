/*
 * Static helpers that turn URI strings into file paths, bitmaps, titles and sizes using MediaStore
 * queries, plus a routine that draws wrapped text onto a canvas. imageUriToBitmap chains
 * uriToFilePath into imageFilePathToBitmap, which decodes a downsampled bitmap. The title and size
 * lookups branch on the URI scheme: content URIs are queried directly, while other URIs are
 * matched by their last path segment against the internal media table. Each lookup gives null or 0
 * when no row matches.
 */
package de.calrator.mspfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MSPUtil {											   
	private static final String TAG = "AWMUtil";

	public static Bitmap imageUriToBitmap(Context context, String contentUri, int maxRes) {			
		String path = uriToFilePath(context, contentUri);					
		// uriToFilePath gives null for a URI it can't resolve
		if (path == null) return null;
		return imageFilePathToBitmap(context, path, maxRes);	

	}

	/**
	 * Wraps words greedily so each line fits within 80% of the canvas width, then draws every line
	 * horizontally centered, in black and again in white shifted by 1px to give a shadow. When
	 * centerWidth is true, the starting y is chosen so the block of lines is vertically centered.
	 */
	public static void drawMultiLineMessage(Canvas canvas, String message, boolean centerWidth) {
		Paint paint = new Paint();
		String build = "";
		String prev = "";
		String[] sa = message.split(" ");
		ArrayList<String> lines = new ArrayList<String>();
		for (int i = 0; i < sa.length; i++){
			if (build.length() > 0) build += " ";
			build += sa[i];
			// The limit uses integer maths: for a 500px-wide canvas it is 500*8/10 = 400px. When
			// adding a word crosses the limit, the text before that word (prev) becomes a line and
			// the word starts the next one. If the very first word is already too wide, prev is
			// still "", so an empty line is added.
			if ((int)paint.measureText(build) > (canvas.getWidth()*8/10)) {
				lines.add(prev);
				build = sa[i];
			}
			prev = build;
		}

		// An empty message splits to a single "", which leaves build empty, so nothing is added
		// and nothing is drawn.
		if (build.length() > 0) {
			lines.add(prev);
		}
		int y = 0;
		if (centerWidth)
			y = (canvas.getHeight() - lines.size() * (int)paint.getTextSize()) / 2;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			paint.setColor(0xff000000);
			int textWidth = (int)paint.measureText(line);
			canvas.drawText(line, (canvas.getWidth() - textWidth) / 2, y, paint);
			paint.setColor(0xffffffff);
			canvas.drawText(line, 1 + (canvas.getWidth() - textWidth) / 2, 1 + y, paint);
			y += paint.getTextSize();
		}
	}

	/**
	 * Decodes in two passes. The first reads only the bounds; the second decodes with a
	 * power-of-two sample size, doubled while both halved dimensions stay at or above maxRes. For
	 * example, 2000x1500 with maxRes 400 halves once to 1000x750 and stops because 375 < 400,
	 * giving inSampleSize 2. The file is opened again because the first pass has already read the
	 * stream.
	 */
	public static Bitmap imageFilePathToBitmap(Context context, String path, int maxRes) {	
		Bitmap bitmap = null;
		try {	
			BitmapFactory.Options kOptions = new BitmapFactory.Options();
			kOptions.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(path);
			BitmapFactory.decodeStream(in, null, kOptions);
			in.close();
			int width = kOptions.outWidth;
			int height = kOptions.outHeight;
			int inSampleSize = 1;											
			// If the bounds could not be read, outWidth and outHeight are -1, so the loop does not
			// run and the second pass decodes at sample size 1.
			while (width/2 >= maxRes && height/2 >= maxRes) {
				width /= 2;
				height /= 2;
				inSampleSize *= 2;
			} 
			kOptions.inJustDecodeBounds = false;
			// Bitmaps are ARGB_8888 by default
			kOptions.inSampleSize = inSampleSize;
			in = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(in, null, kOptions);
			in.close();
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		}
		return bitmap;
	}

	/**
	 * A content URI gives the DATA column of the first matching row, and a file URI gives its path
	 * part. Any other scheme, or a content query with no rows, returns null. The string must have
	 * a scheme, because getScheme() is dereferenced directly.
	 */
	public static String uriToFilePath(Context context, String contentUri) {
		String path = null;
		// Try media store		 								
		if (Uri.parse(contentUri).getScheme().equals("content")) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(Uri.parse(contentUri), proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					path = cursor.getString(column_index);
					cursor.close();
					return path;
				}																							
				cursor.close();
			}							
		}
		if (Uri.parse(contentUri).getScheme().equals("file")) {
			path = Uri.parse(contentUri).getPath();
			return path;
		}
		return path;
	}

	public static String uriTitle(Context context, String contentUri) {
		String retVal = null;
		String[] proj = { MediaStore.Audio.Media.TITLE };		
		Uri uri = Uri.parse(contentUri);
		// Non-content URIs are looked up by file name instead of being queried directly.
		if (!uri.getScheme().equals("content")) {
			return fileUriTitle(context, contentUri);
		}
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		if (cursor != null) {
			int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);	
			if (cursor.moveToFirst()) {
				retVal = cursor.getString(titleCol);
			}
			cursor.close();
		}								
		return retVal;
	}

	private static String fileUriTitle(Context context, String contentUri) {
		String retVal = null;
		String[] proj = { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE };		

		Uri uri = Uri.parse(contentUri);
		String path = uri.getPath();
		// Takes the last path segment as the file name; for example, a URI whose path ends in
		// /a/b.ogg gives "b.ogg". Only the first row with that display name is used.
		String displayName = Uri.parse(path).getLastPathSegment();

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj,												
				MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[]{ String.valueOf(displayName) }, null);
		if (cursor != null) {
			int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);														
			if (cursor.moveToFirst()) {
				retVal = cursor.getString(titleCol);
			}
			cursor.close();
		}	
		return retVal;
	}

	/**
	 * Returns 0 when the query returns no cursor or no rows, so 0 cannot be told apart from an
	 * empty file.
	 */
	public static long uriFileSize(Context context, String contentUri) {
		long retVal = 0;
		Uri uri = Uri.parse(contentUri);
		if (!uri.getScheme().equals("content")) {
			return fileUriFileSize(context, contentUri);
		} 
		String[] proj = { MediaStore.Images.Media.SIZE };		
		Cursor cursor = context.getContentResolver().query(uri, proj,												
				null, null, null);
		if (cursor != null) {
			int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);														
			if (cursor.moveToFirst()) {
				retVal = cursor.getLong(sizeCol);
			}
			cursor.close();
		}		
		return retVal;
	}

	private static long fileUriFileSize(Context context, String contentUri) {
		long retVal = 0;
		String[] proj = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE };		
		Uri uri = Uri.parse(contentUri);
		String path = uri.getPath();
		// Matches by the last path segment of the URI's path, as fileUriTitle does, and takes the
		// size from the first matching row, otherwise returning 0.
		String displayName = Uri.parse(path).getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj,												
				MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{ String.valueOf(displayName) }, null);
		if (cursor != null) {
			int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);														
			if (cursor.moveToFirst()) {
				retVal = cursor.getLong(sizeCol);
			}
			cursor.close();
		}
		return retVal;
	}
}
