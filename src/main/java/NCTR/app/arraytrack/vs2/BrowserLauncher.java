package NCTR.app.arraytrack.vs2;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a web address, a mailto: address or a local file in the user's browser or mail program
 * through the desktop. Where the desktop offers no browser (or no mail program), an IOException
 * says so and the callers tell the user.
 */
public class BrowserLauncher {

    /**
     * url is a URL ("http://...", "mailto:...") or the path of an existing local file, which is
     * opened through its file: URI.
     */
    public static void openURL(String url) throws IOException {
        if (!Desktop.isDesktopSupported()) {
            throw new IOException("No desktop browser is available to open " + url);
        }
        Desktop desktop = Desktop.getDesktop();
        URI uri;
        File file = new File(url);
        if (file.isAbsolute() && file.exists()) {
            uri = file.toURI();
        } else {
            try {
                uri = new URI(url);
            } catch (URISyntaxException use) {
                throw new IOException("Bad URL: " + url, use);
            }
        }
        if ("mailto".equalsIgnoreCase(uri.getScheme())) {
            if (!desktop.isSupported(Desktop.Action.MAIL)) {
                throw new IOException("No mail program is available to open " + url);
            }
            desktop.mail(uri);
        } else {
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                throw new IOException("No web browser is available to open " + url);
            }
            desktop.browse(uri);
        }
    }
}
