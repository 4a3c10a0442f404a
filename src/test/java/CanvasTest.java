/*
 * Checks Canvas through its public calls on small buffers: flat faces are compared pixel by pixel
 * with an exact edge-distance test, a textured face is read back through a texture whose blue
 * channel holds its column, sprites are checked against sums worked by hand, and getImage is drawn
 * and grabbed after a pixel edit. Canvas.tint is static, so the texture test sets it back to 0 for
 * the tests that follow.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Rules of the software rasterizer: clipping, texturing with tint, sprite modes and the shown image.
 */
class CanvasTest {

    /**
     * Builds one Brush from each group of four values, taken as x, y, u and w; a trailing partial
     * group is dropped by the integer division.
     */
    private static Brush[] corners(float... xyuw) {
	Brush[] result = new Brush[xyuw.length / 4];
	for (int i = 0; i < result.length; i++) {
	    result[i] = new Brush();
	    result[i].x = xyuw[i * 4];
	    result[i].y = xyuw[i * 4 + 1];
	    result[i].u = xyuw[i * 4 + 2];
	    result[i].w = xyuw[i * 4 + 3];
	}
	return result;
    }

    @Test
    void facesPartlyOffScreenFillOnlyTheirVisiblePartInEitherWinding() {
	// A far corner to the left, then one to the right with the face also crossing top and bottom.
	assertFillsOnlyTriangle(new float[] { -100000, 35, 5 }, new float[] { 0, 5, 34 });
	assertFillsOnlyTriangle(new float[] { 35, 5, 100000 }, new float[] { -4, 25, 60 });
    }

    /**
     * Only pixels whose centres lie more than half a pixel inside or outside every edge are
     * checked, so rounding along the edges is left free; inside must count between 100 and 1000 of
     * the 1200 pixels, so the face is neither lost nor the whole buffer, and the corners drawn in
     * reverse order must give identical pixels.
     */
    private static void assertFillsOnlyTriangle(float[] x, float[] y) {
	Canvas canvas = new Canvas(40, 30);
	canvas.drawFace(null, corners(x[0], y[0], 0, 1, x[1], y[1], 0, 1, x[2], y[2], 0, 1), 0xff0000, 16);
	int[] pixels = canvas.getBuffer().getPixels();
	int inside = 0;
	// The sign of the corners' cross product makes the edge distances positive inside for either
	// winding.
	double sign = Math.signum((x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]));
	for (int py = 0; py < 30; py++)
	    for (int px = 0; px < 40; px++) {
		// Least signed distance of the pixel center to the edges, positive inside.
		double least = Double.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
		    int j = (i + 1) % 3;
		    double ex = x[j] - x[i], ey = y[j] - y[i];
		    least = Math.min(least, sign * (ex * (py + .5 - y[i]) - ey * (px + .5 - x[i])) / Math.hypot(ex, ey));
		}
		if (least > .5) {
		    assertEquals(0xff0000, pixels[py * 40 + px], px + "," + py);
		    inside++;
		} else if (least < -.5)
		    assertEquals(0, pixels[py * 40 + px], px + "," + py);
	    }
	assertTrue(inside > 100 && inside < 1000, "inside " + inside);
	Canvas reversed = new Canvas(40, 30);
	reversed.drawFace(null, corners(x[2], y[2], 0, 1, x[1], y[1], 0, 1, x[0], y[0], 0, 1), 0xff0000, 16);
	assertArrayEquals(pixels, reversed.getBuffer().getPixels());
    }

    @Test
    void texturedFaceIsPerspectiveCorrectAndTintAddsOrSubtractsBySign() {
	PixelBuffer texture = new PixelBuffer(256, 256);
	int[] texels = texture.getPixels();
	for (int i = 0; i < texels.length; i++)
	    texels[i] = 0xf00a00 | (i & 255);
	Canvas canvas = new Canvas(200, 20);
	// w falls from 1 to .25 along x, so u grows slowly at first: 51 at x = 100, not 128.
	Brush[] face = corners(0, 0, 0, 1, 200, 0, 255, .25f, 0, 200, 0, 1);
	Canvas.tint = 0;
	canvas.drawTexturedFace(texture, face, 16);
	// At the centre (100.5, 10.5), w = 1 - .75 * .5025 = .623 and u*w = 63.75 * .5025 = 32.03, so
	// u is about 51.4; the third corner has the first one's u and w, so y changes neither.
	double w = 1 - .75 * 100.5 / 200, u = 255 * .25 * 100.5 / 200 / w;
	assertEquals((int) u, canvas.getBuffer().getPixels()[10 * 200 + 100] & 255, 1);
	Canvas.tint = 0x202020;
	canvas.drawTexturedFace(texture, face, 16);
	// Pixel 0 samples u 0: red 0xf0 + 0x20 clamps to 0xff, green 0x0a + 0x20 gives 0x2a, and blue
	// 0 + 0x20 gives 0x20.
	assertEquals(0xff2a20, canvas.getBuffer().getPixels()[0] & 0xffffff);
	Canvas.tint = -0x141414;
	canvas.drawTexturedFace(texture, face, 16);
	// Subtracting 0x14 leaves red at 0xdc, while green 0x0a and blue 0 floor at 0.
	assertEquals(0xdc0000, canvas.getBuffer().getPixels()[0] & 0xffffff);
	Canvas.tint = 0;
    }

    @Test
    void spriteModesCopyAddAndAddLessTheColor() {
	PixelBuffer src = new PixelBuffer(2, 2);
	System.arraycopy(new int[] { 0x000000, 0x90a0b0, 0x102030, 0x405060 }, 0, src.getPixels(), 0, 4);
	Canvas canvas = new Canvas(4, 4);
	int[] pixels = canvas.getBuffer().getPixels();
	// Scaled twice and clipped at the left: columns 0 and 1 show source column 1.
	canvas.fill(0x111111);
	// The column step du is 0x8000, so starting at x -2 puts u at 0x10000 for screen column 0,
	// which is source column 1; screen row 3 maps to source row 1.
	canvas.drawSprite(src, -2, 0, 2, 4, 0);
	int[] row = { 0x90a0b0, 0x90a0b0, 0x111111, 0x111111 };
	assertArrayEquals(row, Arrays.copyOfRange(pixels, 4, 8));
	assertEquals(0x405060, pixels[12]);
	canvas.fill(0x803010);
	// Source 0x90a0b0 plus 0x803010 gives red 0x110, clamped to 0xff, green 0xd0 and blue 0xc0;
	// the black source pixel leaves pixel 0 unchanged.
	canvas.drawSprite(src, 0, 0, 2, 1, 2);
	assertEquals(0x803010, pixels[0]);
	assertEquals(0xffd0c0, pixels[1]);
	canvas.fill(0xf03010);
	canvas.setColor(0xff50c050);
	// The colour channels 0x50, 0xc0 and 0x50 taken from 0x90a0b0 give 0x40, 0 (floored) and 0x60,
	// which added to 0xf03010 give 0xff3070.
	canvas.drawSprite(src, 0, 0, 2, 1, 4);
	assertEquals(0xf03010, pixels[0]);
	assertEquals(0xff3070, pixels[1]);
	// With x2 left of x1 the width is negative, so nothing is drawn.
	canvas.drawSprite(src, 2, 0, 0, 1, 0);
	assertEquals(0xff3070, pixels[1]);
    }

    @Test
    void getImageShowsPixelsChangedSinceTheLastCall() throws InterruptedException {
	Canvas canvas = new Canvas(3, 2);
	canvas.fill(0x112233);
	Image image = canvas.getImage();
	BufferedImage shown = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
	shown.getGraphics().drawImage(image, 0, 0, null);
	assertEquals(0x112233, shown.getRGB(2, 1) & 0xffffff);
	// Index 5 is pixel (2, 1) in the three-wide buffer.
	canvas.getBuffer().getPixels()[5] = 0x445566;
	assertSame(image, canvas.getImage());
	shown.getGraphics().drawImage(image, 0, 0, null);
	assertEquals(0x445566, shown.getRGB(2, 1) & 0xffffff);
	int[] grabbed = new int[6];
	// PixelGrabber waits up to 1000 ms and must also see the edited pixel through the reused
	// image.
	assertTrue(new PixelGrabber(canvas.getImage(), 0, 0, 3, 2, grabbed, 0, 3).grabPixels(1000));
	assertEquals(0x445566, grabbed[5] & 0xffffff);
    }
}
