package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import javax.media.jai.RenderedOp;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Divides every sample by a constant per band (the last constant serves the remaining bands);
 * integral results are rounded and clamped to the data type.
 */
public class DivideByConstDescriptor {

	public static RenderedOp create(RenderedImage src, double[] constants, RenderingHints hints) {
		RenderedOp s = RenderedOp.wrap(src);
		Raster in = s.getRaster();
		int w = in.getWidth(), h = in.getHeight(), nb = in.getNumBands(), type = in.getTransferType();
		WritableRaster out = in.createCompatibleWritableRaster(w, h);
		double[] row = new double[w];
		for (int b = 0; b < nb; b++) {
			double c = constants[Math.min(b, constants.length - 1)];
			for (int y = 0; y < h; y++) {
				in.getSamples(in.getMinX(), in.getMinY() + y, w, 1, b, row);
				for (int x = 0; x < w; x++)
					row[x] = Samples.clamp(row[x] / c, type);
				out.setSamples(0, y, w, 1, b, row);
			}
		}
		return new RenderedOp(out, s.getColorModel());
	}
}
