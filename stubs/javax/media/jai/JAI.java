package javax.media.jai;

import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no registry serves; only the members the program calls. Images are decoded with javax.imageio and computed at once into rasters.
 * Operations by name: "tiff" decodes one directory (page) of a TIFF file, "filestore" writes
 * an image to a file.
 */
public final class JAI {

	/** Rendering hint key whose value is an ImageLayout. */
	public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(1) {
		public boolean isCompatibleValue(Object v) {
			return v instanceof ImageLayout;
		}
	};

	private JAI() {
	}

	/**
	 * "tiff": parameters SeekableStream, TIFFDecodeParam (which directory); the result has the
	 * property "tiff_directory" (a TIFFDirectory). "filestore": source image, parameters file
	 * path, format name ("TIFF", "PNG", "JPEG"), encoding parameters (ignored).
	 */
	public static RenderedOp create(String op, ParameterBlock pb) {
		try {
			if (op.equalsIgnoreCase("tiff"))
				return decodeTiffPage((SeekableStream) pb.getObjectParameter(0), (TIFFDecodeParam) pb.getObjectParameter(1));
			if (op.equalsIgnoreCase("filestore")) {
				RenderedImage src = pb.getRenderedSource(0);
				RenderedOp img = RenderedOp.wrap(src);
				BufferedImage bi = img.getAsBufferedImage();
				String format = (String) pb.getObjectParameter(1);
				if (!ImageIO.write(bi, format, new File((String) pb.getObjectParameter(0))))
					throw new IllegalArgumentException("no writer for image format " + format);
				return img;
			}
		} catch (IOException e) {
			throw new RuntimeException(op + ": " + e.getMessage(), e);
		}
		throw new IllegalArgumentException("operation not in the JAI stand-in: " + op);
	}

	private static RenderedOp decodeTiffPage(SeekableStream ss, TIFFDecodeParam param) throws IOException {
		byte[] bytes = ss.getBytes();
		List<Long> offsets = TIFFDirectory.offsets(bytes);
		int page = (param == null || param.getIFDOffset() < 0 ? 0 : offsets.indexOf(param.getIFDOffset()));
		if (page < 0)
			throw new IOException("no TIFF directory at offset " + param.getIFDOffset());
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
		if (!readers.hasNext())
			throw new IOException("no TIFF reader in javax.imageio");
		ImageReader reader = readers.next();
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
		try {
			reader.setInput(iis);
			BufferedImage bi = reader.read(page);
			RenderedOp img = RenderedOp.wrap(bi);
			img.setProperty("tiff_directory", new TIFFDirectory(page + 1 < offsets.size() ? offsets.get(page + 1) : 0));
			return img;
		} finally {
			reader.dispose();
			iis.close();
		}
	}
}
