package com.sun.media.jai.codec;

/**
 * Stand-in for the Java Advanced Imaging codec package (com.sun.media.jai.codec), which no registry serves; only the members the program calls. Decoding is done by javax.imageio.
 * TIFF decoding settings: which image file directory (page) to decode, by its byte offset in
 * the file; unset means the first.
 */
public class TIFFDecodeParam implements ImageDecodeParam {

	private long ifdOffset = -1;

	public void setIFDOffset(long offset) {
		ifdOffset = offset;
	}

	/** The directory offset set, or -1 for the first directory. */
	public long getIFDOffset() {
		return ifdOffset;
	}
}
