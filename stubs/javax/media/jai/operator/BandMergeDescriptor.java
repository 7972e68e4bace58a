package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import javax.media.jai.RenderedOp;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Puts the bands of the second image after those of the first, over the area both cover, in
 * the first image's data type.
 */
public class BandMergeDescriptor {

	public static RenderedOp create(RenderedImage src1, RenderedImage src2, RenderingHints hints) {
		Raster a = RenderedOp.wrap(src1).getRaster(), b = RenderedOp.wrap(src2).getRaster();
		int w = Math.min(a.getWidth(), b.getWidth()), h = Math.min(a.getHeight(), b.getHeight());
		int na = a.getNumBands(), nb = b.getNumBands();
		WritableRaster out = Samples.raster(w, h, a.getTransferType(), na + nb);
		double[] row = new double[w];
		for (int band = 0; band < na + nb; band++) {
			Raster in = (band < na ? a : b);
			for (int y = 0; y < h; y++) {
				in.getSamples(in.getMinX(), in.getMinY() + y, w, 1, band < na ? band : band - na, row);
				out.setSamples(0, y, w, 1, band, row);
			}
		}
		return new RenderedOp(out, null);
	}
}
