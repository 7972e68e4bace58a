/*
 * Writes test images in memory and wraps each one the way imported image blobs are stored. It then
 * checks that ActualArrayImagePanel reads them back: a four-page 16-bit TIFF becomes a three-band
 * red-green image, and a PNG keeps its colour. Each test calls imageFormatFromFilename, then
 * imageFromBlob, then PrimaryImageDisplayPane.toRGB to read one pixel.
 */
package NCTR.app.arraytrack.vs2.viewers.imgviewer;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.Test;

public class ActualArrayImagePanelTest {

	/** A 16-bit grey page whose every pixel is <code>v</code>. */
	static BufferedImage page(int v) {
		// Every pixel gets the same value, so any position read below sees the page's value.
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++)
				img.getRaster().setSample(x, y, 0, v);
		return img;
	}

	/** The image blob as import stores it: a zip with the image file as its one entry. */
	static SerialBlob zippedBlob(String name, byte[] file) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry(name));
		zos.write(file);
		// Closing finishes the entry and writes the zip's central directory, which has to happen
		// before the bytes are taken.
		zos.close();
		return new SerialBlob(zip.toByteArray());
	}

	/** A four-page scan (two channels, two pages each) shows the last two pages as red and green, scaled down by 240. */
	@Test
	public void multiPageTiffBecomesRedGreenImage() throws Exception {
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(tiff);
		w.setOutput(ios);
		// A sequence write stores each image as its own TIFF page, in the order 100, 200, 24000,
		// 65000.
		w.prepareWriteSequence(null);
		for (int v : new int[] { 100, 200, 24000, 65000 })
			w.writeToSequence(new IIOImage(page(v), null, null), null);
		w.endWriteSequence();
		// Closing the image stream flushes the pages into the byte buffer before toByteArray reads
		// it.
		ios.close();

		ActualArrayImagePanel panel = new ActualArrayImagePanel(null);
		String fmt = panel.imageFormatFromFilename("scan.tif");
		assertEquals("TIFF", fmt);
		RenderedImage img = panel.imageFromBlob(zippedBlob("scan.tif", tiff.toByteArray()), fmt);
		assertEquals(4, img.getWidth());
		assertEquals(3, img.getHeight());
		// Three bands: red from page 3, green from page 4, and blue empty. Pages 1 and 2 do not
		// appear in the result.
		assertEquals(3, img.getSampleModel().getNumBands());
		// 24000/240 = 100 red; 65000/240 clamps to 255 green; blue 0
		int rgb = PrimaryImageDisplayPane.toRGB(img).getRGB(2, 1);
		assertEquals(100, (rgb >> 16) & 0xff);
		assertEquals(255, (rgb >> 8) & 0xff);
		assertEquals(0, rgb & 0xff);

		// The display pane has to show the same colour as the direct conversion above.
		panel.createImagePane(img);
		assertEquals(rgb, panel.primaryImagePane.getShownImage().getRGB(2, 1));
	}

	@Test
	public void pngIsShownAsIs() throws Exception {
		BufferedImage src = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
		// A single non-black pixel shows whether colours survive the round trip. The 0xffffff mask
		// below compares only the colour bytes.
		src.setRGB(3, 4, 0x123456);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(src, "png", png);
		ActualArrayImagePanel panel = new ActualArrayImagePanel(null);
		panel.jaiImageFormat = panel.imageFormatFromFilename("spots.png");
		RenderedImage img = panel.imageFromBlob(zippedBlob("spots.png", png.toByteArray()), panel.jaiImageFormat);
		assertEquals(0x123456, PrimaryImageDisplayPane.toRGB(img).getRGB(3, 4) & 0xffffff);
	}
}
