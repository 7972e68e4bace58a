package javax.media.jai.operator;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Decodes an image file (PNG, JPEG, the first page of a TIFF) from a stream.
 */
public class StreamDescriptor {

	public static RenderedOp create(SeekableStream stream, ImageDecodeParam param, RenderingHints hints) {
		try {
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(stream.getBytes()));
			if (bi == null)
				throw new IllegalArgumentException("image format not recognised");
			return RenderedOp.wrap(bi);
		} catch (IOException e) {
			throw new RuntimeException("cannot decode image: " + e.getMessage(), e);
		}
	}
}
