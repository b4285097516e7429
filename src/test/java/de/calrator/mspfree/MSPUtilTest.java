/*
 * Checks MSPUtil against media that TestMedia installs before each test: a 400 x 300 two-colour
 * PNG, registered under a content URI. The tests cover turning content and file URIs into paths
 * and decoding with a sample size chosen from a resolution bound. They also cover reading titles
 * and sizes from the media store and drawing a wrapped, centred message.
 */
package de.calrator.mspfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MSPUtilTest {
	final Context context = RuntimeEnvironment.getApplication();
	File picture;
	String contentUri;

	@Before
	public void media() throws Exception {
		TestMedia.install();
		picture = TestMedia.picture("big.png", 400, 300, 0xffff0000, 0xff0000ff);
		contentUri = TestMedia.add(picture).toString();
	}

	@Test
	public void urisResolveToFilePaths() {
		assertEquals(picture.getPath(), MSPUtil.uriToFilePath(context, contentUri));
		// File URIs are decoded, so %20 comes back as a space.
		assertEquals("/sdcard/a b.jpg", MSPUtil.uriToFilePath(context, "file:///sdcard/a%20b.jpg"));
		// A content URI with no media-store row, and a scheme that is neither content nor file,
		// both give null.
		assertNull(MSPUtil.uriToFilePath(context, "content://testmedia/images/7"));
		assertNull(MSPUtil.uriToFilePath(context, "http://example.invalid/a.jpg"));
	}

	@Test
	public void picturesAreDecodedWithTheLargestSampleThatKeepsMaxRes() {
		// With 150, the 300-pixel height halves to 150, which still reaches the bound, while a
		// quarter, 75, would not; so the picture comes out 200 x 150.
		Bitmap halved = MSPUtil.imageFilePathToBitmap(context, picture.getPath(), 150);
		assertEquals(200, halved.getWidth());
		assertEquals(150, halved.getHeight());
		assertEquals(0xffff0000, halved.getPixel(100, 10));
		// A bound of 60 allows a quarter, 100 x 75, but not an eighth, 37 pixels high; 151 rules
		// out even halving, so the full 400 width comes back.
		assertEquals(100, MSPUtil.imageUriToBitmap(context, contentUri, 60).getWidth());
		assertEquals(400, MSPUtil.imageUriToBitmap(context, Uri.fromFile(picture).toString(), 151).getWidth());
		assertNull(MSPUtil.imageFilePathToBitmap(context, "/no/such.png", 100));
		assertNull(MSPUtil.imageUriToBitmap(context, "http://example.invalid/a.jpg", 100));
	}

	@Test
	public void titlesAndSizesComeFromTheMediaStore() {
		assertEquals("Title of big.png", MSPUtil.uriTitle(context, contentUri));
		assertEquals(picture.length(), MSPUtil.uriFileSize(context, contentUri));
		// file URIs are looked up by their name
		assertEquals("Title of big.png", MSPUtil.uriTitle(context, Uri.fromFile(picture).toString()));
		assertEquals(picture.length(), MSPUtil.uriFileSize(context, Uri.fromFile(picture).toString()));
		assertNull(MSPUtil.uriTitle(context, "file:///sdcard/unknown.png"));
		// An unknown file gives a null title but a size of 0.
		assertEquals(0, MSPUtil.uriFileSize(context, "file:///sdcard/unknown.png"));
	}

	@Test
	public void messagesWrapAt80PercentAndCentre() {
		Bitmap screen = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		screen.eraseColor(0xff808080);
		MSPUtil.drawMultiLineMessage(new Canvas(screen), "A message that is far too long for one line of this screen", true);
		// Each bound starts at its opposite edge, so the first changed pixel sets all four.
		int top = 300, bottom = 0, left = 200, right = 0;
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 200; x++) {
				if (screen.getPixel(x, y) != 0xff808080) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		assertTrue("several lines", bottom - top > 30);
		// The text must lie within the middle third of the 300-pixel-high screen.
		assertTrue("centred", top > 100 && bottom < 200);
		// 80 percent of 200 leaves 20 pixels on each side; the bounds allow 5 pixels of slack.
		assertTrue("wrapped", left >= 15 && right <= 185);
	}
}
