/*
 * Holds one process-wide Properties object, shared by every static accessor. It starts as the
 * system properties and also stores session values such as the host name, the active applet and a
 * browser flag. Accessors that read or write it call init first when it is null, so no setup call
 * is needed. setProperties can replace it, and passing null makes the next access rebuild it.
 */
package NCTR.util;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * SessionEnv
 * Is a place holder for containing the properties object
 * Has been extended to contain a reference to the active applet if any.
 */

public final class SessionEnv {

	private static Properties prop = null;

	static final String [] appletInfo = {
		"java.version",
		"java.vendor",
		"java.vendor.url",
		"java.class.version",
		"os.name",
		"os.arch",
		"os.version",
		"file.separator",
		"path.separator",
		"line.separator"
	};

	public SessionEnv() {
		init();
	}

	/**
	 * If reading all system properties throws, for example under an applet security manager, it
	 * copies only the keys in appletInfo one at a time, skips absent ones, and marks the session
	 * as running in a browser.
	 */
	private static void init() {
		boolean inBrowser = false;
		try {
			prop = System.getProperties();
			if (prop == null) throw new Exception();
		} catch (Exception e) {
			System.out.println(" Applet security Detected... DBSession.init() is limiting calls to System.getProperty()");
			prop = new Properties();
			if (prop != null) {
				for (int i = 0; i < appletInfo.length; i++) {
					String s = System.getProperty(appletInfo[i]);
					if (s != null)
						prop.put(appletInfo[i], s);
				}
			}
			inBrowser = true;
		}
		// This relies on prop having just been assigned; while it is still null, getProperties
		// would call init again.
		setRunningInBrowser(inBrowser);
	}

	public static Properties getProperties() {
		if (prop == null) init();
		return prop;
	}

	public static void setProperties(Properties p) {
		prop = p;
	}

	public static String getProperty(String name, String defStr) {
		String s = getProperty(name);
		if (s == null) s = defStr;
		return s;
	}

	public static String getProperty(String name) {
		if (prop == null)
			init();
		String s = null;
		if (prop != null) s = (String) prop.get(name);
		return s;
	}

	public static void setProperty(String name, String value) {
		if (prop == null)
			init();
		if (prop != null)
			prop.put(name, value);
	}

	public static void setHostName(String hostName) {
		if (hostName != null && hostName.length() > 0)
			setProperty("host.name", hostName);
	}

	public static String getHostName(String hostName) {
		return getProperty("host.name", hostName);
	}

	public static void setActiveApplet(Applet applet) {
		getProperties().put("Active.Applet", applet);
	}

	public static Applet getActiveApplet() {
		return (Applet) getProperties().get("Active.Applet");
	}

	public static void setRunningInBrowser(boolean b) {
		getProperties().put("RunningInBrowser", b ? "Y" : "N");
	}

	public static boolean isRunningInBrowser() {
		String state = (String) getProperties().get("RunningInBrowser");
		// A missing flag counts as running in a browser, and any value whose first character is
		// not 'Y' gives false.
		if (state == null || state.charAt(0) == 'Y')
			return true;
		return false;
	}

	/**
	 * A relative file name is resolved first against the active applet's document base, falling
	 * back to the default toolkit. The method then blocks on a MediaTracker until loading
	 * finishes. An interrupted wait is only logged, and the image is returned anyway.
	 */
	public static Image getImage(String file, Component some_component) {
		Image im = null;

		// try to load the image relative to the applet's document base if we are running in one
		Applet applet = getActiveApplet();
		if (applet != null) {
			try {
				URL url = applet.getDocumentBase();
				if (url != null) {
					try {
						URL imgURL = new URL(url, file);
						im = applet.getImage(imgURL);
					} catch (MalformedURLException e) {
						System.out.println(
							url + " @ " + file + " Generated ->" + e);
					}
				}
			} catch (NullPointerException e) {
				System.out.println("No applet context probably JRE or JREW.");
			}
		}

		// if we didn't find it via the applet context, use the default toolkit
		if (im == null) {
			Toolkit tool = Toolkit.getDefaultToolkit();
			im = tool.getImage(file);
		}

		// now wait til all loaded before we return the image to the caller
		if (im != null) {
			MediaTracker mt = new MediaTracker(some_component);
			mt.addImage(im, 0);
			try {
				mt.waitForAll();
			} catch (InterruptedException ie) {
				System.out.println(
					"*** Error loading " + file + " ***");
			}
		}

		return im;
	}

}
