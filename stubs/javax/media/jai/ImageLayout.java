package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Wished-for layout of an operation's result. The colour and sample models are honoured;
 * size and tiling are kept but the stand-in makes untiled images of the source's size.
 */
public class ImageLayout {

	private ColorModel colorModel;
	private SampleModel sampleModel;
	private int width = -1, height = -1, tileWidth = -1, tileHeight = -1, tileGridXOffset, tileGridYOffset;

	public ImageLayout setColorModel(ColorModel cm) { colorModel = cm; return this; }
	public ImageLayout setSampleModel(SampleModel sm) { sampleModel = sm; return this; }
	public ImageLayout setWidth(int w) { width = w; return this; }
	public ImageLayout setHeight(int h) { height = h; return this; }
	public ImageLayout setTileWidth(int w) { tileWidth = w; return this; }
	public ImageLayout setTileHeight(int h) { tileHeight = h; return this; }
	public ImageLayout setTileGridXOffset(int x) { tileGridXOffset = x; return this; }
	public ImageLayout setTileGridYOffset(int y) { tileGridYOffset = y; return this; }

	public ColorModel getColorModel() { return colorModel; }
	public SampleModel getSampleModel() { return sampleModel; }
}
