package NCTR.util;

import java.awt.Color;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An ImageProducer for an image given as the lines of an XPM (X PixMap) file:
 * a "width height ncolors chars_per_pixel" header, ncolors color lines ("chars c color", the
 * color being "None", a #rgb hex value or a color name) and height pixel rows.
 */
public class XImageSource implements ImageProducer {

    private final MemoryImageSource source;

    public XImageSource(String[] xpm) {
	StringTokenizer hdr = new StringTokenizer(xpm[0]);
	int width = Integer.parseInt(hdr.nextToken());
	int height = Integer.parseInt(hdr.nextToken());
	int ncolors = Integer.parseInt(hdr.nextToken());
	int cpp = Integer.parseInt(hdr.nextToken());

	Map<String,Integer> colors = new HashMap<String,Integer>();
	for (int i = 1; i <= ncolors; i++) {
	    String line = xpm[i];
	    String key = line.substring(0, cpp);
	    StringTokenizer st = new StringTokenizer(line.substring(cpp));
	    int argb = 0;
	    while (st.hasMoreTokens()) {
		String kind = st.nextToken();
		if (!st.hasMoreTokens()) break;
		String value = st.nextToken();
		if (kind.equals("c")) {
		    argb = parseColor(value);
		    break;
		}
	    }
	    colors.put(key, argb);
	}

	int[] pixels = new int[width * height];
	for (int y = 0; y < height; y++) {
	    String row = xpm[1 + ncolors + y];
	    for (int x = 0; x < width; x++) {
		Integer argb = colors.get(row.substring(x * cpp, x * cpp + cpp));
		pixels[y * width + x] = argb == null ? 0 : argb;
	    }
	}
	source = new MemoryImageSource(width, height, pixels, 0, width);
    }

    /**
     * @return the ARGB value of an XPM color; "None" is transparent.
     */
    private static int parseColor(String value) {
	if (value.equalsIgnoreCase("none"))
	    return 0;
	if (value.startsWith("#")) {
	    String hex = value.substring(1);
	    int n = hex.length() / 3; // digits per component: #rgb, #rrggbb or #rrrrggggbbbb
	    int r = Integer.parseInt(hex.substring(0, n), 16);
	    int g = Integer.parseInt(hex.substring(n, 2 * n), 16);
	    int b = Integer.parseInt(hex.substring(2 * n, 3 * n), 16);
	    if (n == 1) { r *= 17; g *= 17; b *= 17; }
	    else if (n > 2) { r >>= 4 * (n - 2); g >>= 4 * (n - 2); b >>= 4 * (n - 2); }
	    return 0xff000000 | (r << 16) | (g << 8) | b;
	}
	try {
	    // named colors: those of java.awt.Color (black, white, red, gray, ...)
	    Field f = Color.class.getField(value.toLowerCase());
	    return ((Color)f.get(null)).getRGB();
	} catch (Exception e) {
	    return 0xff000000;
	}
    }

    public void addConsumer(ImageConsumer ic) { source.addConsumer(ic); }

    public boolean isConsumer(ImageConsumer ic) { return source.isConsumer(ic); }

    public void removeConsumer(ImageConsumer ic) { source.removeConsumer(ic); }

    public void startProduction(ImageConsumer ic) { source.startProduction(ic); }

    public void requestTopDownLeftRightResend(ImageConsumer ic) { source.requestTopDownLeftRightResend(ic); }
}
