/*
 * Checks the physics modes of SmokeEffectGL by calling draw directly, with no GL and no bitmap,
 * and reading its mask array smallPixelArray. Each test feeds screen points frame by frame. mask
 * maps a point to its cell, filled counts non-empty cells, and isFast turning true is read
 * together with an empty mask. One test compares how the GL and canvas SmokeEffect spread a drag
 * force. The last test renders canvas frames into a small bitmap to see how cover and secret mix.
 */
package de.calrator.mspfree.effects.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The physics as the wallpapers set them up: the mask (129 x 129 cells, row-major) follows the
 * touch, on a 480 x 800 screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhysicsTest {
	static final int W = 480, H = 800;

	static SmokeEffectGL gl(String phymode) {
		SmokeEffectGL smoke = new SmokeEffectGL();
		smoke.setData("image", phymode, 0xff, "blue");
		smoke.setup(false);
		return smoke;
	}

	/** The mask byte under a screen point. */
	static int mask(byte[] cells, int x, int y) {
		// Scales x and y into 0..127 and adds one to skip the border row and column of the
		// 129-wide grid; the centre (240, 400) gives row 64, column 64, cell 64 * 129 + 64 = 8320.
		// The & 0xff turns the signed byte into 0..255.
		return cells[(y * 127 / H + 1) * 129 + x * 127 / W + 1] & 0xff;
	}

	static int filled(byte[] cells) {
		int count = 0;
		for (byte b : cells) {
			// Only zero is compared, so a byte above 127, negative in Java, still counts as
			// filled.
			if (b != 0) count++;
		}
		return count;
	}

	@Test
	public void waterRingsSpreadAndDieOut() {
		SmokeEffectGL smoke = gl("water");
		smoke.draw(null, null, W, H, 240, 400, true);
		assertTrue(mask(smoke.smallPixelArray, 240, 400) > 0);
		int first = filled(smoke.smallPixelArray);
		for (int i = 0; i < 10; i++) {
			smoke.draw(null, null, W, H, 240, 400, false);
		}
		assertTrue("rings spread", filled(smoke.smallPixelArray) > first);
		// After ten free frames the mask is non-empty 80 px right of the touch.
		assertTrue(mask(smoke.smallPixelArray, 240 + 80, 400) > 0);
		int frames = 10;
		// Stops after 3000 frames so a mask that never settles fails the assertion instead of
		// looping forever.
		while (!smoke.isFast && frames < 3000) {
			smoke.draw(null, null, W, H, 240, 400, false);
			frames++;
		}
		assertTrue(smoke.isFast);
		assertEquals(0, filled(smoke.smallPixelArray));
	}

	@Test
	public void fingerPaintShowsWhereTheFingerWent() {
		SmokeEffectGL smoke = gl("fingerpaint");
		// Fifteen pressed frames sweep along y 200 from x 100 to 380 in steps of 20.
		for (int x = 100; x <= 380; x += 20) {
			smoke.draw(null, null, W, H, x, 200, true);
		}
		for (int i = 0; i < 50; i++) {
			smoke.draw(null, null, W, H, 380, 200, false);
		}
		// After 50 released frames the path is still full, while a point 400 px below it stays
		// empty.
		assertEquals(255, mask(smoke.smallPixelArray, 100, 200));
		assertEquals(255, mask(smoke.smallPixelArray, 240, 200));
		assertEquals(0, mask(smoke.smallPixelArray, 240, 600));
		boolean soft = false;
		for (byte b : smoke.smallPixelArray) {
			soft |= (b & 0xff) > 0 && (b & 0xff) < 255;
		}
		assertTrue("soft edge", soft);
		// isFast stays false here while paint remains, unlike the water and blend tests, where it
		// turns true once the mask is empty.
		assertTrue(!smoke.isFast);
	}

	@Test
	public void smokeAppearsWhereTheFingerMovesAndFades() {
		SmokeEffectGL smoke = gl("smoke");
		smoke.draw(null, null, W, H, 0, 0, false);
		// Twenty-one pressed frames move along y 600 from x 100 to 200 in steps of 5.
		for (int x = 100; x <= 200; x += 5) {
			smoke.draw(null, null, W, H, x, 600, true);
		}
		assertTrue(mask(smoke.smallPixelArray, 200, 600) > 0);
		assertEquals(0, mask(smoke.smallPixelArray, 400, 100));
		int frames = 0;
		while (!smoke.isFast && frames < 3000) {
			smoke.draw(null, null, W, H, 200, 600, false);
			frames++;
		}
		assertTrue(smoke.isFast);
	}

	/** A drag pushes the smoke across and down as far as the velocity brush reaches, no farther. */
	@Test
	public void dragForcesReachAsFarAsTheVelocityBrush() {
		SmokeEffectGL gl = gl("smoke");
		gl.draw(null, null, W, H, 240, 400, false);
		SmokeEffect canvas = new SmokeEffect();
		canvas.setData("image", "smoke", 0, "blue");
		canvas.setup(false, new int[1], null);
		// The brush size is set alike on both effects before setForce, so their reach can be
		// compared.
		gl.smoke_velocitybrushsize = 5;
		gl.setForce(250, 410, true);
		canvas.smoke_velocitybrushsize = 5;
		canvas.setForce(250, 410, true);
		// the drag's cell is row 67, column 66 of 129
		int cell = 67 * 129 + 66;
		for (float[] field : new float[][] { gl.uPrev, gl.vPrev, canvas.uPrev, canvas.vPrev }) {
			// Two rows below the drag's cell the force is still positive, and ten rows below it is
			// exactly zero, in both arrays of both effects.
			assertTrue(field[cell + 2 * 129] > 0);
			assertEquals(0, field[cell + 10 * 129], 0);
		}
	}

	@Test
	public void blendFadesInWhilePressedAndOutAfter() {
		SmokeEffectGL smoke = gl("blend");
		smoke.blend_inspeed = 40;
		smoke.blend_outspeed = 6;
		smoke.draw(null, null, W, H, 240, 400, true);
		// One pressed frame raises even a far corner cell by blend_inspeed, to 40.
		assertEquals(40, mask(smoke.smallPixelArray, 10, 10));
		for (int i = 0; i < 10; i++) {
			smoke.draw(null, null, W, H, 240, 400, true);
		}
		// Eleven pressed frames would give 40 * 11 = 440, so 255 shows the value is capped.
		assertEquals(255, mask(smoke.smallPixelArray, 470, 790));
		smoke.draw(null, null, W, H, 240, 400, false);
		// One released frame takes off blend_outspeed: 255 - 6 = 249.
		assertEquals(249, mask(smoke.smallPixelArray, 10, 10));
		// From 249 at 6 per frame the mask empties within 42 frames (249 / 6 = 41.5), inside the
		// 50 allowed.
		for (int i = 0; i < 50 && !smoke.isFast; i++) {
			smoke.draw(null, null, W, H, 240, 400, false);
		}
		assertTrue(smoke.isFast);
		assertEquals(0, filled(smoke.smallPixelArray));
	}

	/** The canvas frame: the secret where the mask is full, the cover where it is empty, mixed between. */
	@Test
	public void canvasFrameShowsEachCoverWhereTheMaskIsEmpty() {
		int[] secret = new int[48 * 80], cover = new int[48 * 80];
		java.util.Arrays.fill(secret, 0xff2040c0);
		java.util.Arrays.fill(cover, 0xff445566);
		Bitmap frame = Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888);
		Object[][] covers = { { "image", "red", 0xff445566 }, { "color", "red", 0xffabcdef },
				{ "fixedcolor", "brightgray", 0xffcccccc }, { "fixedcolor", "darkgray", 0xff777777 } };
		// The color mode shows the number 0xabcdef given to setData, with full alpha, not the name
		// red; the fixed colours follow their names. Five pressed frames at 51 each then reach
		// 255, so only the secret shows, out to the last pixel.
		for (Object[] c : covers) {
			SmokeEffect smoke = new SmokeEffect();
			smoke.setData((String) c[0], "blend", 0xabcdef, (String) c[1]);
			smoke.setup(false, secret, cover);
			smoke.blend_inspeed = 51;
			smoke.blend_outspeed = 6;
			smoke.draw(null, frame, 48, 80, 0, 0, false);
			assertEquals(c[0] + " " + c[1], c[2], frame.getPixel(24, 40));
			for (int i = 0; i < 5; i++) {
				smoke.draw(null, frame, 48, 80, 0, 0, true);
			}
			assertEquals(0xff2040c0, frame.getPixel(47, 79));
		}
		// an unknown fixed colour is black; a fifth of the way in, a fifth of the secret shows
		SmokeEffect smoke = new SmokeEffect();
		smoke.setData("fixedcolor", "blend", 0, "red");
		smoke.fixedcolor = 9;
		smoke.setup(false, secret, null);
		smoke.blend_inspeed = 51;
		smoke.draw(null, frame, 48, 80, 0, 0, true);
		// Inspeed 51 gives a mask of 51, a fifth of 255, and each secret channel becomes channel *
		// 51 / 255 over black: 0x20 to 0x06, 0x40 to 0x0c, 0xc0 to 0x26.
		assertEquals(0xff060c26, frame.getPixel(10, 10));
	}
}
