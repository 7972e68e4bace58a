package com.sun.media.jai.codec;

/**
 * Stand-in for the Java Advanced Imaging codec package (com.sun.media.jai.codec), which no registry serves; only the members the program calls. Decoding is done by javax.imageio.
 * JPEG decoding settings (none are needed by the program).
 */
public class JPEGDecodeParam implements ImageDecodeParam {
}
