package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import javax.media.jai.RenderedOp;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Casts the samples to another data type (a DataBuffer.TYPE_ constant), clamping to its range.
 * A one-band result is a grey image.
 */
public class FormatDescriptor {

	public static RenderedOp create(RenderedImage src, Integer data_type, RenderingHints hints) {
		RenderedOp s = RenderedOp.wrap(src);
		Raster in = s.getRaster();
		int w = in.getWidth(), h = in.getHeight(), nb = in.getNumBands(), type = data_type.intValue();
		WritableRaster out = Samples.raster(w, h, type, nb);
		double[] row = new double[w];
		for (int b = 0; b < nb; b++)
			for (int y = 0; y < h; y++) {
				in.getSamples(in.getMinX(), in.getMinY() + y, w, 1, b, row);
				for (int x = 0; x < w; x++)
					row[x] = Samples.clamp(row[x], type);
				out.setSamples(0, y, w, 1, b, row);
			}
		ComponentColorModel cm = (nb == 1 ? new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, type) : null);
		return new RenderedOp(out, cm);
	}
}
