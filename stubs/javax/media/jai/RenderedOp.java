package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * The result of an operation, computed when the operation is created.
 */
public class RenderedOp extends PlanarImage {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public RenderedOp(WritableRaster raster, ColorModel color_model) {
		super(raster, color_model);
	}

	/** An image as a RenderedOp (the same object if it is one). */
	public static RenderedOp wrap(RenderedImage img) {
		if (img instanceof RenderedOp)
			return (RenderedOp) img;
		if (img instanceof BufferedImage)
			return new RenderedOp(((BufferedImage) img).getRaster(), img.getColorModel());
		return new RenderedOp(img.copyData(null), img.getColorModel());
	}

	/** The computed image. */
	public PlanarImage getRendering() {
		return this;
	}

	public Object getProperty(String name) {
		Object v = properties.get(name.toLowerCase());
		return (v != null ? v : super.getProperty(name));
	}

	public void setProperty(String name, Object value) {
		properties.put(name.toLowerCase(), value);
	}
}
