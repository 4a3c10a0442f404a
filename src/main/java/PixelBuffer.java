/*
 * Holds an image as a row-major array of width*height int pixels, exposed through a PixelSource
 * built over that same array for toImage. A buffer is made blank, copied from another buffer, or
 * grabbed from an AWT Image. crop copies a clipped rectangle into a new buffer, and setOpaque sets
 * or clears the top byte of every pixel.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

/**
 * Provides memory array access to an image.
 */
public class PixelBuffer {
    public int[] pixels;
    /**
     * These stay -1 when grabbing an image fails.
     */
    public int width = -1, height = -1;
    public String label;
    public PixelSource source;
    public Toolkit toolkit;
    public MediaTracker tracker = new MediaTracker(null);

    public int[] getPixels() {
	return pixels;
    }

    public int getWidth() {
	return width;
    }

    public int getHeight() {
	return height;
    }

    /**
     * Chops a rectangular area out of this PixelBuffer.
     * The other area, pixels not in the rectangle, are discarded.
     * The rectangle is clipped to never exceed the boundaries of the source.
     * @return cropped copy of part of this image, or null if the clipped area is empty.
     */
    public PixelBuffer crop(int x,int y,int width,int height) {
	int nx = x;
	int ny = y;
	int nx2 = x+width;
	int ny2 = y+height;

	if (nx<0) nx=0;
	if (nx2<0) nx2=0;
	if (ny<0) ny=0;
	if (ny2<0) ny2=0;

	// A start at or past the right or bottom edge leaves nothing to copy.
	if (nx>=this.width) return null;
	if (ny>=this.height) return null;

	if (nx2>this.width) nx2=this.width;
	if (ny2>this.height) ny2=this.height;

	int nw = nx2-nx;
	int nh = ny2-ny;

	if (nw<=0) return null;
	if (nh<=0) return null;

	PixelBuffer result = new PixelBuffer(nw, nh);

	for (int i=0; i<nh; i++) {
	    // Result row i comes from source row ny+i, starting at column nx. For example, nx=2, ny=1
	    // and width 10 start row 0 at index 12.
	    System.arraycopy(this.pixels, nx + ((i+ny)*this.width), result.pixels, i * nw, nw);
	}

	return result;
    }

    public Image toImage() {
	Image image = toolkit.createImage(source);
	toolkit.prepareImage(image, -1, -1, null);
	return image;
    }

    public void setOpaque(boolean value) {
	if(value) {
	    // Only the top byte changes. The low 24 bits, read as RGB by the color model in
	    // initSource, are kept.
	    for(int i=pixels.length-1; i>=0; i--) pixels[i] |= 0xff000000;
	} else {
	    for(int i=pixels.length-1; i>=0; i--) pixels[i] &= 0x00ffffff;
	}
    }

    /**
     * Sequential image loader and pixel-grabber.
     */
    private int[] grabPixels(Image image, Applet applet) {
	int width=0, height=0;

	Image newImage = image;
	// On 16-bit displays, redraw the image into an applet image before grabbing.
	int samsungBugFixer = Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
	// Only on a 16-bit display, and only with an applet, is the image redrawn into an offscreen
	// image of the same size. Grabbing then reads that copy.
	if(samsungBugFixer == 16 && applet != null) {
	    Image redrawn = applet.createImage(newImage.getWidth(null), newImage.getHeight(null));
	    Graphics graphics = redrawn.getGraphics();
	    graphics.drawImage(image, 0, 0, null);
	    graphics.dispose();
	    newImage = redrawn;
	}

	String error = "Could not grab pixels: ";
	width = newImage.getWidth(null);
	height = newImage.getHeight(null);
	// AWT reports -1 while a size is still unknown, and grabbing is refused then.
	if ((width<0)||(height<0)||(newImage==null)) {
	    System.err.println(error+"Image is not valid");
	    return null;
	}

	int[] pixels = new int[width * height];

	PixelGrabber pg = new PixelGrabber(newImage.getSource(), 0, 0, width, height, pixels, 0, width);
	try {
	    // A timeout of 0 waits until grabbing finishes. A false result gets one more try before
	    // the status is checked.
	    if(!pg.grabPixels(0)) pg.grabPixels(0);
	    if((pg.status() & ImageObserver.ABORT) != 0) {
		System.err.println(error+"Grabbing aborted");
		return null;
	    }
	} catch(Exception e) {
	    System.err.println(error + e);
	    return null;
	}

	// Only the redrawn copy is flushed. The caller's image is left alone.
	if(newImage!=image) newImage.flush();

	return pixels;
    }

    // -- Constructors -----------------------------------------------------------------------------------------------

    public PixelBuffer(int w, int h) {
	pixels = new int[w*h];
	width = w;
	height = h;
	initSource();
    }

    public PixelBuffer(PixelBuffer b) {
	pixels = new int[b.pixels.length];
	System.arraycopy(b.pixels, 0, pixels, 0, pixels.length);
	width = b.getWidth();
	height = b.getHeight();
	initSource();
    }

    public PixelBuffer(Image src, Applet applet) {
	int w = src.getWidth(null);
	int h = src.getHeight(null);
	// When grabbing fails, pixels is null and width and height keep -1.
	pixels = grabPixels(src, applet);
	if(pixels!=null) {
	    width = w;
	    height = h;
	}
	initSource();
    }

    private void initSource() {
	// A scanline stride equal to width matches the row-major layout that crop relies on.
	source = new PixelSource(width, height, new DirectColorModel(32, 0xff0000, 0xff00, 0xff), pixels, 0, width);
	toolkit = Toolkit.getDefaultToolkit();
    }
}
