package com.sun.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Java Advanced Imaging codec package (com.sun.media.jai.codec), which no registry serves; only the members the program calls. Decoding is done by javax.imageio.
 * An input stream whose bytes are all kept in memory, so decoders can read it from any point.
 */
public class SeekableStream extends InputStream {

	private final byte[] data;
	private int pos;

	private SeekableStream(byte[] data) {
		this.data = data;
	}

	/** Reads the rest of <code>in</code> into memory (so it can always seek backwards). */
	public static SeekableStream wrapInputStream(InputStream in, boolean can_seek_backwards) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[65536];
		int n;
		while ((n = in.read(b)) != -1)
			buf.write(b, 0, n);
		return new SeekableStream(buf.toByteArray());
	}

	/** All bytes of the stream. */
	public byte[] getBytes() {
		return data;
	}

	public int read() {
		return (pos < data.length ? data[pos++] & 0xff : -1);
	}

	public int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		if (pos >= data.length)
			return -1;
		int n = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}
}
