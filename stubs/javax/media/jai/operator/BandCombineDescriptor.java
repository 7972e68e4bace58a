package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.RenderedOp;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Output band i = sum over source bands j of matrix[i][j] * band j, plus matrix[i][number of
 * source bands]. The result takes the sample and colour models of an ImageLayout hint if there
 * is one, else the source's data type.
 */
public class BandCombineDescriptor {

	public static RenderedOp create(RenderedImage src, double[][] matrix, RenderingHints hints) {
		Raster in = RenderedOp.wrap(src).getRaster();
		int w = in.getWidth(), h = in.getHeight(), ns = in.getNumBands(), no = matrix.length;
		ImageLayout il = Samples.layout(hints);
		SampleModel sm = (il != null ? il.getSampleModel() : null);
		ColorModel cm = (il != null ? il.getColorModel() : null);
		WritableRaster out = (sm != null && sm.getNumBands() == no
				? Raster.createWritableRaster(sm.createCompatibleSampleModel(w, h), null)
				: Samples.raster(w, h, in.getTransferType(), no));
		int type = out.getTransferType();
		double[][] src_rows = new double[ns][w];
		double[] row = new double[w];
		for (int y = 0; y < h; y++) {
			for (int j = 0; j < ns; j++)
				in.getSamples(in.getMinX(), in.getMinY() + y, w, 1, j, src_rows[j]);
			for (int i = 0; i < no; i++) {
				for (int x = 0; x < w; x++) {
					double v = matrix[i][ns];
					for (int j = 0; j < ns; j++)
						v += matrix[i][j] * src_rows[j][x];
					row[x] = Samples.clamp(v, type);
				}
				out.setSamples(0, y, w, 1, i, row);
			}
		}
		return new RenderedOp(out, (cm != null && cm.isCompatibleRaster(out) ? cm : null));
	}
}
