package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * A rendered image held as one raster (a single tile) with an optional colour model.
 */
public abstract class PlanarImage implements RenderedImage {

	protected WritableRaster raster;
	protected ColorModel colorModel;

	protected PlanarImage(WritableRaster raster, ColorModel color_model) {
		this.raster = raster;
		this.colorModel = color_model;
	}

	/** The image as a BufferedImage; with no colour model, as a grey image of its first band. */
	public BufferedImage getAsBufferedImage() {
		if (colorModel != null)
			return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
		int type = (raster.getTransferType() == java.awt.image.DataBuffer.TYPE_BYTE ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
		BufferedImage img = new BufferedImage(getWidth(), getHeight(), type);
		img.getRaster().setRect(raster.createWritableChild(0, 0, getWidth(), getHeight(), 0, 0, new int[] { 0 }));
		return img;
	}

	public WritableRaster getRaster() {
		return raster;
	}

	public Vector<RenderedImage> getSources() { return null; }
	public Object getProperty(String name) { return java.awt.Image.UndefinedProperty; }
	public String[] getPropertyNames() { return null; }
	public ColorModel getColorModel() { return colorModel; }
	public SampleModel getSampleModel() { return raster.getSampleModel(); }
	public int getWidth() { return raster.getWidth(); }
	public int getHeight() { return raster.getHeight(); }
	public int getMinX() { return 0; }
	public int getMinY() { return 0; }
	public int getNumXTiles() { return 1; }
	public int getNumYTiles() { return 1; }
	public int getMinTileX() { return 0; }
	public int getMinTileY() { return 0; }
	public int getTileWidth() { return getWidth(); }
	public int getTileHeight() { return getHeight(); }
	public int getTileGridXOffset() { return 0; }
	public int getTileGridYOffset() { return 0; }
	public Raster getTile(int tile_x, int tile_y) { return raster; }
	public Raster getData() { return copyData(null); }
	public Raster getData(Rectangle r) { return raster.createChild(r.x, r.y, r.width, r.height, r.x, r.y, null); }
	public WritableRaster copyData(WritableRaster out) {
		if (out == null)
			out = raster.createCompatibleWritableRaster();
		out.setRect(raster);
		return out;
	}
}
