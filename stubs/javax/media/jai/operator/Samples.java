package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Helpers of the operators: clamping a value to a data type's range and reading an
 * ImageLayout hint.
 */
final class Samples {

	private Samples() {
	}

	/** A value rounded and clamped into the range of an integral data type (floating types unchanged). */
	static double clamp(double v, int data_type) {
		switch (data_type) {
		case DataBuffer.TYPE_BYTE: return Math.max(0, Math.min(255, Math.rint(v)));
		case DataBuffer.TYPE_USHORT: return Math.max(0, Math.min(65535, Math.rint(v)));
		case DataBuffer.TYPE_SHORT: return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.rint(v)));
		case DataBuffer.TYPE_INT: return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.rint(v)));
		default: return v;
		}
	}

	/** A raster of the given size, type and band count. */
	static WritableRaster raster(int w, int h, int data_type, int bands) {
		return Raster.createBandedRaster(data_type, w, h, bands, null);
	}

	static ImageLayout layout(RenderingHints hints) {
		Object v = (hints != null ? hints.get(JAI.KEY_IMAGE_LAYOUT) : null);
		return (v instanceof ImageLayout ? (ImageLayout) v : null);
	}
}
