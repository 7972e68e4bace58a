package com.sun.media.jai.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Java Advanced Imaging codec package (com.sun.media.jai.codec), which no registry serves; only the members the program calls. Decoding is done by javax.imageio.
 * One image file directory (page) of a TIFF file, giving the offset of the next one (0 after
 * the last). offsets() walks a file's chain of directories.
 */
public class TIFFDirectory {

	private final long nextOffset;

	public TIFFDirectory(long next_offset) {
		this.nextOffset = next_offset;
	}

	public long getNextIFDOffset() {
		return nextOffset;
	}

	/** Offsets of all directories of a (classic, not Big) TIFF file, in file order. */
	public static List<Long> offsets(byte[] tiff) throws IOException {
		if (tiff.length < 8 || !((tiff[0] == 'I' && tiff[1] == 'I') || (tiff[0] == 'M' && tiff[1] == 'M')))
			throw new IOException("not a TIFF file");
		boolean le = (tiff[0] == 'I');
		if (unsigned(tiff, 2, 2, le) != 42)
			throw new IOException("not a classic TIFF file");
		List<Long> offsets = new ArrayList<Long>();
		long off = unsigned(tiff, 4, 4, le);
		while (off != 0) {
			if (off + 2 > tiff.length || offsets.contains(off) || offsets.size() > 10000)
				throw new IOException("damaged TIFF directory chain at offset " + off);
			offsets.add(off);
			long entries = unsigned(tiff, (int) off, 2, le);
			long next_at = off + 2 + 12 * entries;
			if (next_at + 4 > tiff.length)
				throw new IOException("damaged TIFF directory at offset " + off);
			off = unsigned(tiff, (int) next_at, 4, le);
		}
		return offsets;
	}

	private static long unsigned(byte[] b, int at, int len, boolean little_endian) {
		long v = 0;
		for (int i = 0; i < len; i++) {
			int byte_ix = (little_endian ? at + len - 1 - i : at + i);
			v = (v << 8) | (b[byte_ix] & 0xff);
		}
		return v;
	}
}
