import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

/**
 * This class implements an image producer (in the sense of interface java.awt.image.ImageProducer)
 * and remembers the last consumer added.
 */
public class PixelSource extends MemoryImageSource {
    /**
     * Holds only the latest consumer; earlier ones stay registered with the superclass.
     */
    public ImageConsumer consumer;

    public PixelSource(int width, int height, ColorModel model, int[] pixel, int off, int scan) {
	super(width, height, model, pixel, off, scan);
    }

    public ImageConsumer getConsumer() {
	return consumer;
    }

    public synchronized void addConsumer(ImageConsumer ic) {
	// Set before super.addConsumer, which may start sending pixels right away, so getConsumer
	// already returns this consumer during that delivery.
	consumer = ic;
	super.addConsumer(ic);
    }
}
